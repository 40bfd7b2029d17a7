package com.privolor.livewallpaper.vfx;

import com.privolor.livewallpaper.data.VfxServerEffect;

import java.util.List;

public class VfxLibrary {

    /**
     * The position of the effect with that title; 0 (the NONE entry) when there is none.
     */
    public static int indexOfEffect(List<VfxServerEffect> effects, String title) {
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        return 0;
    }
}
