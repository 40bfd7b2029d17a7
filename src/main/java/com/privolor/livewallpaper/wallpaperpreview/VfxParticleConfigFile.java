package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.privolor.livewallpaper.vfx.VfxParticle;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The config.json of a downloaded effect (files/vfx/&lt;type&gt;/&lt;title&gt;/), e.g.
 * {"name":"snow","particleFile":"snow.p"}; the effect file is named relative to that directory.
 */
public class VfxParticleConfigFile {
    private static final String TAG = "VfxParticleConfigFile";

    /**
     * VfxParticle.EMPTY when the effect has no readable config.
     */
    public static VfxParticle readVfxParticleConfig(Context context, String title, String type) {
        File dir = new File(context.getFilesDir(), "vfx" + File.separator + type + File.separator + title);
        try (FileReader reader = new FileReader(new File(dir, "config.json"))) {
            VfxParticle particle = new Gson().fromJson(reader, VfxParticle.class);
            if (particle != null) {
                particle.particleFile = new File(dir, particle.particleFile).getAbsolutePath();
                return particle;
            }
        } catch (IOException e) {
            Log.e(TAG, "readVfxParticleConfig " + dir, e);
        }
        return VfxParticle.EMPTY;
    }
}
