package com.privolor.keyboard.http;

import com.privolor.keyboard.data.CallScreen;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.livewallpaper.data.AppAttrib;

import java.io.Serializable;

/**
 * A pack of one wallpaper, one keyboard theme and one call screen that go together.
 */
public class KeyboardWallpaperCallscreenPair implements Serializable {
    public AppAttrib wallpaper;
    public ThemeAttrib keyboard;
    public CallScreen callscreen;
}
