package com.privolor.keyboard;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.privolor.keyboard.theme.supercolor.R;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the key sounds. Each sound is loaded into the SoundPool on its first play and played as
 * soon as it has loaded; later plays start at once.
 */
public final class SoundPoolManager implements SoundPool.OnLoadCompleteListener {

    /** The key sounds to choose from, each with its radio button on the sound settings screen. */
    public enum SoundDef {
        /** The current theme's own sound, from its folder. */
        THEME(R.id.defaultThemeSound, 0),
        CLASSIC(R.id.soundClassic, R.raw.sound_classic),
        TYPEWRITER(R.id.soundTypewriter, R.raw.sound_typewriter),
        BUBBLE(R.id.soundBubble, R.raw.sound_bubble);

        private final int radioButtonId;
        private final int rawResId;

        SoundDef(int radioButtonId, int rawResId) {
            this.radioButtonId = radioButtonId;
            this.rawResId = rawResId;
        }

        public int getRadioButtonId() {
            return radioButtonId;
        }
    }

    private static SoundPoolManager instance;

    private final SoundPool soundPool;
    /** Sample ids by their source: the SoundDef name or the theme's file path. */
    private final Map<String, Integer> sampleIds = new HashMap<>();
    private final Set<Integer> loadedSamples = new HashSet<>();
    /** Volume of the play each loading sample waits to make. */
    private final Map<Integer, Float> pendingPlays = new HashMap<>();

    private SoundPoolManager() {
        soundPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        soundPool.setOnLoadCompleteListener(this);
    }

    public static synchronized SoundPoolManager getInstance() {
        if (instance == null) {
            instance = new SoundPoolManager();
        }
        return instance;
    }

    /**
     * Plays the sound named by a SoundDef once. The key code is the pressed key's, or -1 for none
     * (a preview); every key gets the same sound.
     */
    public void playSound(Context context, String soundDefName, int code, float volume) {
        SoundDef sound = SoundDef.valueOf(soundDefName);
        Integer sampleId;
        if (sound.rawResId != 0) {
            String source = sound.name();
            sampleId = sampleIds.get(source);
            if (sampleId == null) {
                sampleId = soundPool.load(context, sound.rawResId, 1);
                sampleIds.put(source, sampleId);
            }
        } else {
            File file = AppManager.getInstance(context).getCurrentTheme().getKeySound(context);
            if (file == null) {
                return;
            }
            sampleId = sampleIds.get(file.getPath());
            if (sampleId == null) {
                sampleId = soundPool.load(file.getPath(), 1);
                sampleIds.put(file.getPath(), sampleId);
            }
        }
        if (loadedSamples.contains(sampleId)) {
            soundPool.play(sampleId, volume, volume, 1, 0, 1f);
        } else {
            pendingPlays.put(sampleId, volume);
        }
    }

    @Override
    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        loadedSamples.add(sampleId);
        Float volume = pendingPlays.remove(sampleId);
        if (volume != null) {
            pool.play(sampleId, volume, volume, 1, 0, 1f);
        }
    }
}
