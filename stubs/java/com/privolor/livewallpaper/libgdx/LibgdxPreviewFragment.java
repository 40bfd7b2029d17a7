// Stand-in for the LibGDX wallpaper renderer of the "LibgdxModule" split, which can't be had here: instead of
// rendering the wallpaper it shows the wallpaper's preview image, hands on the touches on it, and keeps the particle
// effects it is told to play.
package com.privolor.livewallpaper.libgdx;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.privolor.livewallpaper.data.AppManagerWallpapers;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.vfx.VfxParticle;
import com.privolor.livewallpaper.wallpaperpreview.LibgdxNestableFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class LibgdxPreviewFragment extends Fragment implements LibgdxNestableFragment {
    private final PublishSubject<MotionEvent> touches = PublishSubject.create();
    private VfxParticle backgroundParticles = VfxParticle.EMPTY;
    private VfxParticle touchParticle = VfxParticle.EMPTY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(requireContext());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LiveWallpaper wallpaper = AppManagerWallpapers.getInstance(requireContext())
                .getAppByPackageName(requireArguments().getString("arg_wallpaper_packagename"));
        File preview = wallpaper == null ? null : wallpaper.getPreviewImageFile();
        if (preview != null) {
            try (InputStream in = new FileInputStream(preview)) {
                view.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                // no picture: the renderer shows nothing, as on a broken package
            }
        }
        view.setOnTouchListener((v, event) -> {
            touches.onNext(event);
            return true;
        });
        return view;
    }

    @Override
    public Fragment fragment() {
        return this;
    }

    @Override
    public Observable<MotionEvent> getTouchEventStream() {
        return touches;
    }

    @Override
    public void loadBackgroundParticles(VfxParticle particle) {
        backgroundParticles = particle;
    }

    @Override
    public void loadTouchParticle(VfxParticle particle) {
        touchParticle = particle;
    }

    public VfxParticle getBackgroundParticles() {
        return backgroundParticles;
    }

    public VfxParticle getTouchParticle() {
        return touchParticle;
    }
}
