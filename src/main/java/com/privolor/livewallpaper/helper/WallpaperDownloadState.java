package com.privolor.livewallpaper.helper;

/**
 * One step of a resource download: its progress in percent while it runs, then success or error.
 */
public class WallpaperDownloadState {
    public final int progress;
    public final boolean success;
    private final boolean error;

    public WallpaperDownloadState(int progress, boolean success, boolean error) {
        this.progress = progress;
        this.success = success;
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isDownloading() {
        return !success && !error;
    }
}
