package com.privolor.livewallpaper.data;

import java.io.Serializable;

/**
 * A live wallpaper of the server's catalogue. resource is its package path under the resource CDN.
 */
public class AppAttrib implements Serializable {
    public static final AppAttrib EMPTY = new AppAttrib();

    public int uuid;
    public String shortname;
    public String resource;
    public String preview_img;
    public String preview_video;
    public int isPremium;
}
