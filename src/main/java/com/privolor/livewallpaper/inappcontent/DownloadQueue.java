/*
 * Keeps a list of download requests, one per package name, and saves the whole list as a single
 * JSON string in a private SharedPreferences file using Gson. Callers read a queue, look up or
 * create requests with getRequest, and update their state, payload or unzip path. They then call
 * write; until then every change exists only in memory. The SharedPreferences handle is cached in
 * a static field the first time read or write runs, and later calls reuse it whatever context they
 * pass.
 */
package com.privolor.livewallpaper.inappcontent;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privolor.keyboard.theme.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

// keeps track of all pending, success, error download of a given package + url
public class DownloadQueue {
    public static final String PREF_NAME = "download_manager_queue";
    public static final String PREF_FILE = "download_manager_queue";
    private static final String TAG = "DownloadQueue";

    /**
     * Static and public, so every queue instance shares it; once set, the context given to later
     * calls is not used.
     */
    public static SharedPreferences sharedPreferences;

    /**
     * Filled by Gson from the stored JSON. It is null for a new queue or when nothing was stored,
     * which get, getRequest and toString check for.
     */
    List<DownloadRequest> queue;

    private boolean isEmpty() {
        return queue == null || queue.size() == 0;
    }

    public static DownloadQueue read(Context context) {
        DownloadQueue result = new DownloadQueue();

        if (sharedPreferences == null) sharedPreferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String jSonHistory = sharedPreferences.getString(PREF_NAME, "");
        // With no stored string, the result is a new queue whose list is null.
        if (StringUtils.isEmpty(jSonHistory)) return result;

        Gson gson = new GsonBuilder().create();
        // Gson restores each request's fields, including its private state, by reflection. The
        // enum is stored by constant name, for example "pending_wifi".
        result = gson.fromJson(jSonHistory, DownloadQueue.class);
        Log.d(TAG, "read appHistory " + result.toString());

        return result;
    }

    /**
     * A linear scan using exact string equality that returns the first match. getRequest never
     * adds a second request for a name it already finds.
     */
    public DownloadRequest get(String packageName) {
        if (queue == null) return null;

        for (DownloadRequest r : queue) {
            if (r.packageName.equals(packageName)){
                return r;
            }
        }
        return null;
    }

    /**
     * Returns the live list, or null when nothing was ever added, so changes made through it
     * change the queue too.
     */
    public List<DownloadRequest> getAll() {
        return queue;
    }

    /**
     * An existing request is returned unchanged even if the URL differs. For example,
     * getRequest("a","u1") followed by getRequest("a","u2") returns the request holding "u1".
     */
    public DownloadRequest getRequest(String packageName, String packageBaseUrl) {
        DownloadRequest request = get(packageName);
        if (request == null) {
            request = new DownloadRequest(packageName, packageBaseUrl);
            if (queue == null) queue = new ArrayList<>();
            queue.add(request);
        }
        return request;
    }

    /**
     * Removes the request only in memory until write.
     */
    public void removeRequest(String packageName) {
        // Only the first request with that name is removed.
        DownloadRequest r = get(packageName);
        if (r != null) {
            queue.remove(r);
        } else {
            Log.e(TAG, "cannot remove request " + packageName + " not found in queue");
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        if (queue == null || queue.size() == 0) return "[empty queue]";

        for (DownloadRequest r:queue) {
            buffer.append(r.toString());
            buffer.append("\n");
        }
        return buffer.toString();
    }

    public void write(Context context) {
        write(context, this);
    }
    /**
     * Writes the provided queue to shared preferences as JSON.
     */
    public static void write(Context context, DownloadQueue newQueue) {
        Log.d(TAG, "write queue " + newQueue.toString());

        GsonBuilder gBuilder = new GsonBuilder();
        Gson gson = gBuilder.create();
        // By default Gson skips null fields, so a queue with a null list serialises to "{}", and
        // read turns that back into a queue with a null list.
        String jSonPref = gson.toJson(newQueue);

        if (sharedPreferences == null) sharedPreferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and saves to disk in the background, so
        // a read right after sees the new string.
        sharedPreferences.edit().putString(PREF_NAME, jSonPref).apply();

    }

    public static class DownloadRequest {
        public String packageBaseUrl;
        public String packageName;
        public String actionablePayload;
        public String unzipPath;

        /**
         * New requests start idle; only setState changes the state afterwards.
         */
        private State state = State.idle;

        public DownloadRequest(String packageName, String packageBaseUrl) {
            this.packageName = packageName;
            this.packageBaseUrl = packageBaseUrl;
        }

        public State getState() {
            return state;
        }

        public void setActionablePayload(String actionablePayload) {
            this.actionablePayload = actionablePayload;
        }

        public void setState(State newState) {
            Log.d(TAG, "request " + packageName + "state " + newState);
            state = newState;
        }

        public void setUnzipPath(String unzipPath) {
            this.unzipPath = unzipPath;
        }

        @Override
        public String toString() {
            return "{" +
                    packageName +
                    " state " + state +
                    '}';
        }

        public enum State {
            idle,
            pending,
            downloading,
            error,
            success,
            pending_wifi
        }
    }
}
