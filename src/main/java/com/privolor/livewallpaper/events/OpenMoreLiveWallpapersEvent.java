package com.privolor.livewallpaper.events;

/**
 * Asks the wallpaper screen to open the live wallpaper app, or offer to install it.
 */
public class OpenMoreLiveWallpapersEvent {
}
