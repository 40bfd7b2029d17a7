package com.privolor.keyboard.data;

/**
 * The body of the best-wallpapers request: the uuid of the paired wallpaper, or "".
 */
public class WallpapersListRequest {
    private final String pairedLwUuid;

    public WallpapersListRequest(String pairedLwUuid) {
        this.pairedLwUuid = pairedLwUuid;
    }
}
