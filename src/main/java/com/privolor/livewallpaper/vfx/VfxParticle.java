package com.privolor.livewallpaper.vfx;

/**
 * A particle effect as the renderer loads it: its name ("" for none) and its effect file.
 */
public class VfxParticle {
    public static final VfxParticle EMPTY = new VfxParticle();

    public String name = "";
    public String particleFile = "";
}
