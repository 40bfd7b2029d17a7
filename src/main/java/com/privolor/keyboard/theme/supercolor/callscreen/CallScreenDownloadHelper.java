/*
 * Downloads a call screen's video with OkHttp and reports its progress through an RxJava
 * Observable. download wraps fetch in Observable.create and runs it on the io scheduler. Each
 * subscription's disposable joins the shared CompositeDisposable, so release can cancel every
 * download still running. fetch streams the body into a .part file in the cache directory. It
 * moves that file to the path from getVideoFile only when the copy loop ends without disposal, so
 * a half-written video is never left at that path.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.app.Activity;
import android.content.Context;

import com.privolor.livewallpaper.data.AppDiskManagerBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Call-screen downloads started from a screen; release stops those still running when the screen
 * stops. A call screen's video goes to callerThemes/shortname/video.mp4 in the app's files; its
 * folder appears only once the whole video is there.
 */
public class CallScreenDownloadHelper {
    private static final String VIDEO_FILE = "video.mp4";

    private final Context context;
    private final CompositeDisposable downloads = new CompositeDisposable();

    public CallScreenDownloadHelper(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * The path depends only on the files directory and the shortname. PhoneCallService calls the
     * same method to find the video it plays, so the writer and the reader agree on the location.
     */
    public static File getVideoFile(Context context, String shortname) {
        return new File(new File(context.getFilesDir(), AppDiskManagerBase.CALLER_THEMES_DIR + shortname), VIDEO_FILE);
    }

    /**
     * Emits the progress in percent on an io thread and completes once the video is stored.
     */
    public Observable<Integer> download(String shortname, String url) {
        // doOnSubscribe sits below subscribeOn, so the disposable is added on the subscribing
        // thread before the io work starts.
        return Observable.<Integer>create(emitter -> {
            try {
                fetch(emitter, shortname, url);
            } catch (IOException e) {
                // tryOnError is used because the subscriber may already be disposed. In that case
                // onError would pass the exception to the global RxJava error handler, while
                // tryOnError just returns false.
                emitter.tryOnError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(downloads::add);
    }

    private void fetch(ObservableEmitter<Integer> emitter, String shortname, String url) throws IOException {
        File video = getVideoFile(context, shortname);
        // The partial file is named by shortname alone, so a new download of the same call screen
        // truncates and overwrites an earlier partial file.
        File part = new File(context.getCacheDir(), shortname + ".part");
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            ResponseBody body = response.body();
            long length = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                // The loop also stops once the subscriber is disposed, for example after release.
                // The isDisposed check after the try blocks then deletes the partial file.
                for (int n; (n = in.read(buffer)) != -1 && !emitter.isDisposed(); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0) {
                        // Percent is computed from the bytes copied so far: 4096 of 16384 bytes
                        // gives 4096*100/16384 = 25. done is a long, so done*100 stays in range
                        // for large files. With an unknown (-1) or zero length, no progress is
                        // sent until the final 100.
                        emitter.onNext((int) (done * 100 / length));
                    }
                }
            }
        }
        if (emitter.isDisposed()) {
            part.delete();
            return;
        }
        video.getParentFile().mkdirs();
        // When the move fails, the download ends with an IOException instead of emitting 100 and
        // completing.
        if (!part.renameTo(video)) {
            throw new IOException("Cannot store " + video);
        }
        emitter.onNext(100);
        emitter.onComplete();
    }

    public void release() {
        // clear disposes every tracked download, which makes isDisposed true inside fetch. It
        // leaves the container usable for downloads started later.
        downloads.clear();
    }
}
