package com.privolor.livewallpaper.data;

/**
 * Where the downloaded live wallpapers and caller themes of this app live on disk.
 */
public class WallpaperDiskManager extends AppDiskManagerBase {
}
