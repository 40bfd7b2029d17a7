package com.privolor.livewallpaper.wallpaperpreview;

import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.privolor.livewallpaper.vfx.VfxParticle;

import io.reactivex.Observable;

/**
 * The wallpaper renderer that the preview nests: the LibgdxModule split's LibgdxPreviewFragment.
 */
public interface LibgdxNestableFragment {
    Fragment fragment();

    Observable<MotionEvent> getTouchEventStream();

    void loadBackgroundParticles(VfxParticle particle);

    void loadTouchParticle(VfxParticle particle);
}
