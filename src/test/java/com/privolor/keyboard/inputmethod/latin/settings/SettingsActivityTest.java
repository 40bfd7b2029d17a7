/*
 * Drives the keyboard settings screens as a user would: it finds preference rows by their title
 * text, clicks them, and then checks the stored default preferences, the row styling and the seek
 * bar dialog. row idles the main looper first, so the preference RecyclerView has laid out its
 * children. It then searches the decor view depth first for the first RecyclerView. The h1000dp
 * qualifier gives a tall screen, so the rows the tests look for are among the laid-out children.
 */
package com.privolor.keyboard.inputmethod.latin.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.utils.TypeFaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The preference screens of SettingsActivity and DebugSettingsActivity, and the seek bar dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SettingsActivityTest {

    /** The row of the preference titled so, on a settings screen. */
    public static View row(Activity activity, String title) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = findList(activity.getWindow().getDecorView());
        // Only attached children are searched, so a row that is scrolled out of view is reported
        // as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(android.R.id.title);
            // contentEquals compares against any CharSequence, so a styled title still matches on
            // its text alone.
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + title);
    }

    /**
     * Depth first in child order; returns the first RecyclerView found, or null when the subtree
     * has none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static void drag(SeekBar seekBar, float fraction) {
        long now = SystemClock.uptimeMillis();
        // x lies the given fraction of the way across the track between the paddings; a fraction
        // of 1 lands on the right end of the track, the bar's maximum.
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        float y = seekBar.getHeight() / 2f;
        // Down, move and up at one point, 10 ms apart, make a whole drag, so the bar sees tracking
        // start and then stop.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void checkBoxRowsAreRobotoLightAndStoreTheirValue() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        View popup = row(activity, "Popup on key press");
        TextView title = popup.findViewById(android.R.id.title);
        // assertSame requires the very Typeface instance that TypeFaceManager hands out, not just
        // an equal one.
        assertSame(TypeFaceManager.getRobotoLight(), title.getTypeface());
        assertNotNull(title.getTypeface());
        assertEquals(activity.getColor(R.color.activate_custom), title.getCurrentTextColor());

        popup.performClick();
        // The fallback true would come back only if nothing were stored, so false shows that the
        // click wrote the unchecked state.
        assertFalse(prefs.getBoolean("popup_on", true));
    }

    @Test
    public void seekBarDialogSnapsToTheStepAndCommitsWhenTheDragEnds() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The fallback is 0, so 20 is the default the screen stores before any change.
        assertEquals(20, prefs.getInt("vibration_duration", 0));
        row(activity, "Vibrate on key press").performClick();
        row(activity, "Key press vibration duration").performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.seek_bar_dialog_bar);
        TextView value = dialog.findViewById(R.id.seek_bar_dialog_value);
        // min 5, max 100, step 5: the bar runs 0..95 and opens on the stored 20
        assertEquals(95, seekBar.getMax());
        // Progress is the value minus the minimum: 20 - 5 = 15.
        assertEquals(15, seekBar.getProgress());
        assertEquals("20 ms", value.getText().toString());

        // a programmatic change snaps back onto the step; nothing is stored yet
        seekBar.setProgress(42);
        // 42 snaps to 40, a multiple of the step 5, and the label shows 40 + 5 = 45 ms.
        assertEquals(40, seekBar.getProgress());
        assertEquals("45 ms", value.getText().toString());
        // The preference still holds 20, because only the end of a drag commits.
        assertEquals(20, prefs.getInt("vibration_duration", 0));

        drag(seekBar, 1f);
        // A drag to the far end commits the maximum of 100, and the label follows.
        assertEquals(100, prefs.getInt("vibration_duration", 0));
        assertEquals("100 ms", value.getText().toString());
        // The row's summary on the settings screen is updated to the committed value as well.
        assertEquals("100 ms", ((TextView) row(activity, "Key press vibration duration")
                .findViewById(android.R.id.summary)).getText().toString());
    }

    @Test
    public void debugSettingsShowTheirTitleAndSwitches() {
        Activity activity = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        assertEquals("Debug settings", activity.getTitle().toString());
        // Log key events stays disabled until Debug mode is switched on.
        assertFalse(row(activity, "Log key events").isEnabled());

        row(activity, "Debug mode").performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("debug_mode", false));
        assertTrue(row(activity, "Log key events").isEnabled());
    }
}
