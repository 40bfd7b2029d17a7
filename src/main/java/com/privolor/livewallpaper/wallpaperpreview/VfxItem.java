/*
 * A plain mutable holder for one cell's display flags and the server effect it shows.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import com.privolor.livewallpaper.data.VfxServerEffect;

/**
 * One cell of an effects grid.
 */
public class VfxItem {
    public boolean selected;
    public boolean locked;
    public boolean isNone;
    public boolean loading;
    public String iconUrl;
    public VfxServerEffect effect;
}
