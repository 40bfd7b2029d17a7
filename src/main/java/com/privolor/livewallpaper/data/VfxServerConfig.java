package com.privolor.livewallpaper.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's catalogue of wallpaper effects: the overlay effects played over the wallpaper and
 * the touch effects played where the screen is touched.
 */
public class VfxServerConfig {
    @SerializedName("overlay")
    private List<VfxServerEffect> overlay;
    @SerializedName("touch")
    private List<VfxServerEffect> touch;

    public List<VfxServerEffect> getOverlayVfxEffects() {
        return overlay;
    }

    public List<VfxServerEffect> getTouchVfxEffects() {
        return touch;
    }
}
