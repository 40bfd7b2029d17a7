/*
 * At construction, each preference works out its status from disk and the shared download table.
 * An installed .dict file comes first, then a running download, otherwise the dictionary is
 * available. startDownload submits a job to a shared cached thread pool. The job writes into a
 * partial file in the cache folder and renames it into the files folder once complete.
 * cancelDownload interrupts that job. The static maps outlive any one preference, so a new
 * preference for the same locale picks up a running download. DictionaryDownloadProgressBar polls
 * isDownloading and the partial file's length.
 */
package com.privolor.keyboard.inputmethod.dictionarypack;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.Preference;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A language's dictionary in the language list: its word list "&lt;locale&gt;__main", stored as
 * files/&lt;locale&gt;__main.dict once downloaded from the resource server's dicts/ folder. A dictionary is
 * plain UTF-8 text, a word a line. Each status change is handed to the preference's
 * change listener, on the main thread.
 */
public class WordListPreference extends Preference {

    private static final String TAG = "WordListPreference";

    public static final int STATUS_AVAILABLE = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_INSTALLED = 3;

    public static final int ACTION_CANCEL = 1;
    public static final int ACTION_DOWNLOAD = 2;
    public static final int ACTION_DELETE = 3;

    public static final String DICTIONARY_SUFFIX = ".dict";
    /** Where the dictionaries are, on the resource server. */
    private static final String DICTIONARIES_FOLDER = "dicts/";

    /** Running downloads by word list id: they go on after the list is closed. */
    private static final Map<String, Future<?>> downloads = new ConcurrentHashMap<>();
    /** Their sizes, once known. */
    private static final Map<String, Integer> downloadSizes = new ConcurrentHashMap<>();
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public final String wordlistId;
    public final String locale;
    public final WordListRowState rowState;
    public volatile int status;
    /** The download's size in bytes, once the download has started. */
    public volatile int fileSize;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WordListPreference(Context context, WordListRowState rowState, String locale) {
        super(context);
        this.rowState = rowState;
        this.locale = locale;
        // For example, locale "en_US" gives the id "en_US__main" and the file en_US__main.dict.
        this.wordlistId = locale + "__main";
        String[] parts = locale.split("_");
        // The language part and the optional country part build the title, in the default locale's
        // language. "en_US" names English with its country, and "fr" only the language.
        setTitle(new Locale(parts[0], parts.length > 1 ? parts[1] : "").getDisplayName());
        if (getDictionaryFile(context).isFile()) {
            status = STATUS_INSTALLED;
        } else if (isDownloading(wordlistId)) {
            status = STATUS_DOWNLOADING;
            // The size is known only once the running job has read the response headers; until
            // then this is 0.
            fileSize = downloadSizes.getOrDefault(wordlistId, 0);
        } else {
            status = STATUS_AVAILABLE;
        }
    }

    public static boolean isDownloading(String wordlistId) {
        // A null id counts as not downloading.
        return wordlistId != null && downloads.containsKey(wordlistId);
    }

    public static File getPartialFile(Context context, String clientId, String wordlistId) {
        // The client id is part of the file name. startDownload passes the
        // dictionary_pack_client_id string, so the progress bar must be given the same value to
        // find the file.
        return new File(context.getCacheDir(), clientId + "." + wordlistId + ".part");
    }

    private File getDictionaryFile(Context context) {
        return new File(context.getFilesDir(), wordlistId + DICTIONARY_SUFFIX);
    }

    /** The list deletes the dictionary's files; this marks it as to download again. */
    public void markDeleted() {
        setStatus(STATUS_AVAILABLE);
    }

    public void startDownload() {
        final Context context = getContext().getApplicationContext();
        // For example, resources base URL + "dicts/" + "en_US__main" + ".dict".
        final String url = AppSettings.getResourcesBaseUrl(context) + DICTIONARIES_FOLDER + wordlistId + DICTIONARY_SUFFIX;
        final File partial = getPartialFile(context, context.getString(R.string.dictionary_pack_client_id), wordlistId);
        // Reset so a row drawn before the new size arrives does not show an older size.
        fileSize = 0;
        // Registered before setStatus, so the change listener already sees isDownloading as true.
        downloads.put(wordlistId, executor.submit(() -> download(url, partial, getDictionaryFile(context))));
        setStatus(STATUS_DOWNLOADING);
    }

    public void cancelDownload() {
        // Removed first, so isDownloading turns false at once and the progress bar stops polling.
        Future<?> download = downloads.remove(wordlistId);
        if (download != null) {
            // cancel(true) interrupts the worker thread. The copy loop checks the flag after each
            // read and stops.
            download.cancel(true);
        }
        // The status goes back to available at once. The cancelled job later posts the same status
        // from its own ending.
        setStatus(STATUS_AVAILABLE);
    }

    /**
     * Writes the word list to the partial file, then moves it into place. A failed or cancelled
     * download leaves no file and the dictionary available.
     */
    private void download(String url, File partial, File dictionary) {
        boolean installed = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any code other than 200 becomes an IOException. The catch below logs it, and the
                // dictionary ends up available.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // getContentLength gives -1 when the server sends no length, and that value is
                // stored as it is.
                fileSize = connection.getContentLength();
                downloadSizes.put(wordlistId, fileSize);
                // Posted to the main thread so the listener can update the row with the size just
                // learned.
                mainHandler.post(this::notifyStatusChanged);
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked only between reads: a cancel while read is blocking takes effect
                        // once that read returns.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Cancelled");
                        }
                        out.write(buffer, 0, read);
                    }
                }
                // installed is true only when the rename succeeds. A failed rename leaves the
                // partial file for the finally block to delete.
                installed = partial.renameTo(dictionary);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "Download of " + wordlistId + " failed", e);
        } finally {
            // Runs on every path; after a successful rename the partial file no longer exists and
            // delete does nothing.
            partial.delete();
            // Cleared here or by cancelDownload, so a new preference built afterwards reads the
            // file or the available state.
            downloads.remove(wordlistId);
            downloadSizes.remove(wordlistId);
        }
        final int newStatus = installed ? STATUS_INSTALLED : STATUS_AVAILABLE;
        // Posted so the change listener is called on the main thread, not on the worker.
        mainHandler.post(() -> setStatus(newStatus));
    }

    private void setStatus(int status) {
        this.status = status;
        notifyStatusChanged();
    }

    private void notifyStatusChanged() {
        // The status is the value passed. The listener's boolean result is ignored, so the status
        // stays set either way.
        callChangeListener(status);
    }

    /** The row action for a status: download, cancel or delete. */
    public int getActionForStatus(int status) {
        // An unknown status gives 0, which matches none of the ACTION constants.
        switch (status) {
            case STATUS_AVAILABLE:
                return ACTION_DOWNLOAD;
            case STATUS_DOWNLOADING:
                return ACTION_CANCEL;
            case STATUS_INSTALLED:
                return ACTION_DELETE;
            default:
                return 0;
        }
    }

    /** The ButtonSwitcher status that offers the row action for a status. */
    public int getButtonStatusForStatus(int status) {
        switch (status) {
            case STATUS_AVAILABLE:
                return ButtonSwitcher.STATUS_DOWNLOAD;
            case STATUS_DOWNLOADING:
                return ButtonSwitcher.STATUS_CANCEL;
            case STATUS_INSTALLED:
                return ButtonSwitcher.STATUS_DELETE;
            default:
                return ButtonSwitcher.STATUS_NO_BUTTON;
        }
    }

    /**
     * Any status other than downloading or installed reads as available.
     */
    public CharSequence getStatusDescription(int status) {
        switch (status) {
            case STATUS_DOWNLOADING:
                return getContext().getString(R.string.dictionary_downloading);
            case STATUS_INSTALLED:
                return getContext().getString(R.string.dictionary_installed);
            default:
                return getContext().getString(R.string.dictionary_available);
        }
    }
}
