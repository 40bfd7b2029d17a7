/*
 * Drives the theme editor through clicks on its color, stroke-color and shape pickers and a call
 * to the opacity seek bar's listener, then checks what the shared CustomThemeWrapper stored and
 * what the key preview draws. setUp builds a fresh activity for each test and idles the main
 * looper so that its posted UI work runs before any click. The wrapper instance is shared and read
 * with the activity as context, so a second editor opened in the same test is expected to show the
 * style the first one stored.
 */
package com.privolor.keyboard.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.themeeditor.CustomKeyRender;
import com.privolor.keyboard.themeeditor.CustomThemeWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeEditorActivityTest {
    /**
     * One wrapper instance serves every test; each getter takes a context, here the current
     * activity.
     */
    private final CustomThemeWrapper theme = CustomThemeWrapper.getInstance();
    private ThemeEditorActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ThemeEditorActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the index-th child of the picker container with the given id, so the id must name a
     * ViewGroup; the index counts the picker's options from zero.
     */
    private View item(int layoutId, int index) {
        return ((ViewGroup) activity.findViewById(layoutId)).getChildAt(index);
    }

    @Test
    public void pickedColorsOpacityAndShapeAreStoredAndPreviewed() {
        item(R.id.color_layout_button, 3).performClick();
        // The default 10% opacity truncates to alpha 0x19.
        assertEquals("#19F44336", theme.getButtonFillColor(activity));
        // Picks the second stroke color, before the opacity is raised, so the later checks show
        // that the opacity reaches only the fill.
        item(R.id.button_stroke_colors, 1).performClick();
        SeekBar opacity = activity.findViewById(R.id.seekBar1);
        // setProgress alone is not a user touch and does not fire the stop-tracking callback, so
        // the test calls the listener itself to commit the value.
        opacity.setProgress(100);
        shadowOf(opacity).getOnSeekBarChangeListener().onStopTrackingTouch(opacity);
        // Shape option 5 is expected to store "circle" and the third stroke width.
        item(R.id.shapes_layout, 5).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("circle", theme.getButtonShape(activity));
        assertEquals(CustomKeyRender.strokeTypes[2], theme.getButtonStrokeWidth(activity));
        // With the opacity at 100, the fill alpha is 255, or FF, instead of the 0x19 it had at the
        // default 10%.
        assertEquals("#FFF44336", theme.getButtonFillColor(activity));
        // The stroke color keeps alpha 7F after the opacity change, so the seek bar is expected to
        // act on the fill color only.
        assertEquals("#7F000000", theme.getButtonStrokeColor(activity));
        // Only the picked option in each picker shows its check mark; the previously checked
        // defaults are expected to be hidden.
        assertEquals(View.VISIBLE, item(R.id.color_layout_button, 3).findViewById(R.id.checked).getVisibility());
        assertEquals(View.GONE, item(R.id.color_layout_button, 1).findViewById(R.id.checked).getVisibility());
        assertEquals(View.GONE, item(R.id.shapes_layout, 4).findViewById(R.id.checked).getVisibility());
        assertPreviewFill(activity, "#FFF44336");
        // Opened again, the editor shows the stored style.
        assertPreviewFill(Robolectric.buildActivity(ThemeEditorActivity.class).setup().get(), "#FFF44336");
    }

    @Test
    public void plainShapesStoreNoStrokeAndHideTheStrokeControls() {
        View strokeControls = activity.findViewById(R.id.button_stroke_layout);
        item(R.id.shapes_layout, 1).performClick();
        assertEquals("rounded", theme.getButtonShape(activity));
        assertEquals(0, theme.getButtonStrokeWidth(activity));
        assertEquals("", theme.getButtonStrokeColor(activity));
        assertEquals(View.GONE, strokeControls.getVisibility());

        item(R.id.shapes_layout, 3).performClick();
        assertEquals("rect", theme.getButtonShape(activity));
        assertEquals("#7FFFFFFF", theme.getButtonStrokeColor(activity));
        assertEquals(View.VISIBLE, strokeControls.getVisibility());
    }

    /**
     * Idles the looper first so that any pending preview redraw is applied, then compares the
     * default color of the GradientDrawable behind the key preview with the parsed ARGB string.
     */
    private static void assertPreviewFill(ThemeEditorActivity editor, String color) {
        ShadowLooper.idleMainLooper();
        GradientDrawable key = (GradientDrawable) editor.findViewById(R.id.key_preview).getBackground();
        assertEquals(Color.parseColor(color), key.getColor().getDefaultColor());
    }
}
