/*
 * Runs package downloads as an intent service. The two static starters pack the package name,
 * URLs, unzip path and payload into an intent. onHandleIntent then marks the matching
 * DownloadQueue request as downloading, fetches the zip into the cache, unpacks it and records
 * success or error. The queue is written back after each state change, so the stored state follows
 * the broadcasts. WallpaperUtils reuses download and unzip for effect zips, without the queue or
 * broadcasts. Local broadcasts are not sticky, so a DownloadStateHandler created after a status
 * was sent never sees that status.
 */
package com.privolor.livewallpaper.inappcontent;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privolor.keyboard.IOnResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a content package (a zip) and unpacks it into unzipPath/packageName, one package at a
 * time, keeping each request in the DownloadQueue. Its progress goes out as local broadcasts that
 * a DownloadStateHandler receives: "package_status" is download_started, download_progress (with
 * "package_progress" in percent), download_success, then zip_success, or download_error.
 */
public class DownloadPackageService extends IntentService {
    private static final String TAG = "DownloadPackageService";
    private static final String ACTION_PACKAGE_STATUS = "com.privolor.livewallpaper.inappcontent.PACKAGE_STATUS";
    private static final String EXTRA_PACKAGE_NAME = "package_name";
    private static final String EXTRA_STATUS = "package_status";
    private static final String EXTRA_PROGRESS = "package_progress";
    /**
     * The base URL is passed with the package name to look up the queue request. For full-URL
     * starts it is the full URL itself.
     */
    private static final String EXTRA_BASE_URL = "package_base_url";
    private static final String EXTRA_URL = "package_url";
    private static final String EXTRA_UNZIP_PATH = "unzip_path";
    private static final String EXTRA_ACTIONABLE_PAYLOAD = "actionable_payload";

    public DownloadPackageService() {
        super(TAG);
    }

    /**
     * Downloads packageBaseUrl + packageName + ".zip".
     */
    public static void doStartDownload(Context context, String packageName, String packageBaseUrl,
            String unzipPath, String actionablePayload) {
        // The base is joined as is, so it needs its trailing slash: package rain with a base
        // ending in /pkgs/ gives /pkgs/rain.zip.
        start(context, packageName, packageBaseUrl, packageBaseUrl + packageName + ".zip", unzipPath, actionablePayload);
    }

    public static void doStartDownloadWithFullUrl(Context context, String packageName, String url,
            String unzipPath, String actionablePayload) {
        start(context, packageName, url, url, unzipPath, actionablePayload);
    }

    private static void start(Context context, String packageName, String packageBaseUrl, String url,
            String unzipPath, String actionablePayload) {
        // startService only queues the intent. IntentService handles intents one after another on
        // a single worker thread, which keeps downloads from overlapping.
        context.startService(new Intent(context, DownloadPackageService.class)
                .putExtra(EXTRA_PACKAGE_NAME, packageName)
                .putExtra(EXTRA_BASE_URL, packageBaseUrl)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_UNZIP_PATH, unzipPath)
                .putExtra(EXTRA_ACTIONABLE_PAYLOAD, actionablePayload));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        String unzipPath = intent.getStringExtra(EXTRA_UNZIP_PATH);
        // The queue is read fresh for each intent and written after every state change. A reader
        // of the stored queue therefore sees downloading while the transfer runs.
        DownloadQueue queue = DownloadQueue.read(this);
        DownloadQueue.DownloadRequest request = queue.getRequest(packageName, intent.getStringExtra(EXTRA_BASE_URL));
        request.setUnzipPath(unzipPath);
        request.setActionablePayload(intent.getStringExtra(EXTRA_ACTIONABLE_PAYLOAD));
        request.setState(DownloadQueue.DownloadRequest.State.downloading);
        queue.write(this);
        sendStatus(packageName, "download_started", 0);

        // The zip is named by package in the cache directory. Two intents for the same package run
        // one after the other, so they never use the file at the same time.
        File zipFile = new File(getCacheDir(), packageName + ".zip");
        try {
            download(intent.getStringExtra(EXTRA_URL), zipFile, percent -> sendStatus(packageName, "download_progress", percent));
            // download_success is sent before unpacking. Only zip_success means the files are in
            // place.
            sendStatus(packageName, "download_success", 100);
            // An unzip failure is an IOException and takes the same error path as a failed
            // transfer, after download_success was already sent.
            unzip(zipFile, new File(unzipPath, packageName));
            request.setState(DownloadQueue.DownloadRequest.State.success);
            queue.write(this);
            sendStatus(packageName, "zip_success", 100);
        } catch (IOException e) {
            Log.e(TAG, "download " + packageName, e);
            request.setState(DownloadQueue.DownloadRequest.State.error);
            queue.write(this);
            sendStatus(packageName, "download_error", 0);
        } finally {
            // The cached zip is deleted after success and failure alike; only the unpacked files
            // remain.
            zipFile.delete();
        }
    }

    /**
     * Downloads url into zipFile, handing on each new whole percent.
     */
    public static void download(String url, File zipFile, IOnResult<Integer> onProgress) throws IOException {
        // The response is closed by try-with-resources. Any non-2xx status becomes an IOException,
        // so callers handle it the same way as a network failure.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            ResponseBody body = response.body();
            // contentLength is -1 when the server sends no length. In that case the length check
            // below skips every progress report.
            long length = body.contentLength();
            long done = 0;
            int percent = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(zipFile)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // A report is made only when the whole percent rises. With length 200000, 8192
                    // bytes give 819200/200000 = 4, and the next read gives 8, so 5 to 7 are
                    // skipped. Multiplying before dividing keeps small steps from rounding down to
                    // 0.
                    if (length > 0 && done * 100 / length > percent) {
                        percent = (int) (done * 100 / length);
                        onProgress.finish(percent);
                    }
                }
            }
        }
    }

    /**
     * Entries are streamed one at a time through a single buffer, each written under dir by its
     * entry name.
     */
    public static void unzip(File zipFile, File dir) throws IOException {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent directories are made here as well, since a zip need not list its
                // directories as entries.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /**
     * Every status carries the package name, so each DownloadStateHandler can keep only its own
     * package. Statuses other than download_progress carry a fixed 0 or 100.
     */
    private void sendStatus(String packageName, String status, int progress) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_PACKAGE_STATUS)
                .putExtra(EXTRA_PACKAGE_NAME, packageName)
                .putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_PROGRESS, progress));
    }

    /**
     * Hands the status bundles of one package's downloads to a callback, on the main thread, from
     * its creation until unregister.
     */
    public static class DownloadStateHandler extends BroadcastReceiver {
        private final String packageName;
        private final IOnResult<Bundle> onResult;

        public DownloadStateHandler(Context context, String packageName, IOnResult<Bundle> onResult) {
            this.packageName = packageName;
            this.onResult = onResult;
            // The filter matches every package's statuses; onReceive narrows them to this
            // handler's package.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_PACKAGE_STATUS));
        }

        public void unregister(Context context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Calling equals on the handler's own name means a broadcast without the extra just
            // fails the match. The callback gets the whole extras bundle and reads package_status
            // and package_progress from it.
            if (packageName.equals(intent.getStringExtra(EXTRA_PACKAGE_NAME))) {
                onResult.finish(intent.getExtras());
            }
        }
    }
}
