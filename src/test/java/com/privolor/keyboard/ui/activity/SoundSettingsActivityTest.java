/*
 * Drives the sound settings screen and observes three effects of each choice: the sound tag and
 * on/off switch in the app preferences, sounds played by the SoundPoolManager's pool, and
 * ReinitEvents posted on the global event bus. The test object registers itself on the bus in
 * setUp and unregisters in tearDown, collecting each event through onReinit. The pool is private,
 * so reflection reaches it and Robolectric's shadow records loads and plays. A play happens only
 * after the test reports its load as finished, as a real pool would. One test writes a theme sound
 * file and selects that theme to reveal its extra option.
 */
package com.privolor.keyboard.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.privolor.keyboard.AppManager;
import com.privolor.keyboard.SoundPoolManager;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.ReinitEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sound settings screen: the on/off switch, the choice of key sound, the theme's own sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsActivityTest {
    /**
     * Every ReinitEvent received while this object is registered, in arrival order.
     */
    private final List<ReinitEvent> events = new ArrayList<>();
    private Context app;
    private SharedPreferences prefs;
    private ShadowSoundPool sounds;

    /**
     * Called by the Otto bus for each posted ReinitEvent because of the Subscribe annotation.
     */
    @Subscribe
    public void onReinit(ReinitEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = AppManager.getInstance(app).getPreferences();
        GlobalEventBus.getInstance().register(this);
        // soundPool is a private field of the singleton, read by reflection to get its shadow;
        // clearPlayed drops any earlier plays so each test sees only its own.
        Field pool = SoundPoolManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        sounds = shadowOf((SoundPool) pool.get(SoundPoolManager.getInstance()));
        sounds.clearPlayed();
    }

    @After
    public void tearDown() {
        GlobalEventBus.getInstance().unregister(this);
    }

    @Test
    public void choosingASoundStoresItPlaysItAndAsksTheKeyboardToReload() {
        // The decor view is searched so every view in the window can be found.
        View screen = Robolectric.buildActivity(SoundSettingsActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(((RadioButton) screen.findViewById(R.id.soundClassic)).isChecked());
        // With no theme sound file the theme option stays hidden and the name shown is "Default".
        assertEquals(View.GONE, screen.findViewById(R.id.defaultThemeSound).getVisibility());
        assertEquals("Default", ((TextView) screen.findViewById(R.id.txtThemeName)).getText().toString());

        screen.findViewById(R.id.soundTypewriter).performClick();
        // The shadow pool plays only after a load completes, so the test reports the typewriter
        // resource as loaded.
        sounds.notifyResourceLoaded(R.raw.sound_typewriter, true);
        assertEquals("TYPEWRITER", prefs.getString("sound_tag", null));
        assertTrue(sounds.wasResourcePlayed(R.raw.sound_typewriter));
        // One choice posts exactly one reload event, of the global type.
        assertEquals(1, events.size());
        assertEquals(ReinitEvent.Type.global, events.get(0).type);
    }

    @Test
    public void soundOffDisablesTheChoiceAndPlaysNothing() {
        View screen = Robolectric.buildActivity(SoundSettingsActivity.class).setup().get().getWindow().getDecorView();
        ((SwitchMaterial) screen.findViewById(R.id.checkBoxSoundEnabled)).setChecked(false);
        assertFalse(prefs.getBoolean("sound_on", true));
        assertEquals(1, events.size());
        RadioButton bubble = screen.findViewById(R.id.soundBubble);
        assertFalse(bubble.isEnabled());
        assertEquals(app.getColor(R.color.activate_custom_notselected), bubble.getCurrentTextColor());

        // A disabled option changes nothing: the stored tag is absent or still "CLASSIC", and
        // neither the new nor the old sound plays.
        bubble.setChecked(true);
        assertEquals("CLASSIC", prefs.getString("sound_tag", "CLASSIC"));
        assertFalse(sounds.wasResourcePlayed(R.raw.sound_bubble));
        assertFalse(sounds.wasResourcePlayed(R.raw.sound_classic));
    }

    @Test
    public void aThemeWithItsOwnSoundOffersAndPlaysIt() throws Exception {
        // The theme sound lives at themes/<theme>/sounds/key.wav; a four-byte header is enough
        // because the shadowed pool never decodes it.
        File sound = new File(app.getFilesDir(), "themes/neon/sounds/key.wav");
        sound.getParentFile().mkdirs();
        Files.write(sound.toPath(), new byte[]{'R', 'I', 'F', 'F'});
        // apply updates the in-memory preferences at once, so the activity sees "neon" as the
        // current theme.
        prefs.edit().putString(AppManager.PREF_CURRENT_THEME, "neon").apply();
        View screen = Robolectric.buildActivity(SoundSettingsActivity.class).setup().get().getWindow().getDecorView();
        assertEquals("neon", ((TextView) screen.findViewById(R.id.txtThemeName)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.defaultThemeSound).getVisibility());

        screen.findViewById(R.id.defaultThemeSound).performClick();
        // Reporting the path as loaded lets the pending play of the theme sound go ahead.
        sounds.notifyPathLoaded(sound.getPath(), true);
        assertEquals("THEME", prefs.getString("sound_tag", null));
        assertTrue(sounds.wasPathPlayed(sound.getPath()));
    }
}
