/*
 * Hosts the theme editor: a ButtonsChooserView added at runtime and a preview view whose
 * background mirrors the button style stored in CustomThemeWrapper. The activity listens on
 * GlobalEventBus only between onStart and onStop. An EditorEvents of type 1 schedules
 * showButtonStyle. That method maps the stored shape name to its index in
 * CustomKeyRender.shapeTypes, picks the plain or stroked drawable by stroke width, and colors a
 * mutated copy with the stored colors.
 */
package com.privolor.keyboard.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.themeeditor.ButtonsChooserView;
import com.privolor.keyboard.themeeditor.CustomKeyRender;
import com.privolor.keyboard.themeeditor.CustomThemeWrapper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Theme editor: the key button panel (ButtonsChooserView) under a preview key in the stored button style.
 */
public class ThemeEditorActivity extends AppCompatActivity {

    /**
     * Swatches as "#AARRGGBB". White and black first: the panel's default stroke and fill.
     */
    public static ArrayList<String> colors = new ArrayList<>(Arrays.asList(
            "#FFFFFFFF", "#FF000000", "#FF9E9E9E", "#FFF44336", "#FFE91E63", "#FF9C27B0",
            "#FF3F51B5", "#FF2196F3", "#FF009688", "#FF4CAF50", "#FFFFEB3B", "#FFFF9800"));

    /**
     * Event posted on GlobalEventBus for the editor; this activity acts only on type 1.
     */
    public static class EditorEvents {
        /**
         * 1: the button style changed.
         */
        public final int type;

        public EditorEvents(int type) {
            this.type = type;
        }
    }

    /**
     * Its background is replaced by showButtonStyle each time the stored style is reread.
     */
    View keyPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_editor_layout);
        keyPreview = findViewById(R.id.key_preview);
        ((ViewGroup) findViewById(R.id.editor_container)).addView(new ButtonsChooserView(this));
        // Shows any style stored earlier; with none stored the preview keeps its layout
        // background.
        showButtonStyle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is limited to the visible period, so events are ignored while the activity
        // is stopped.
        GlobalEventBus.register(this);
    }

    @Override
    protected void onStop() {
        GlobalEventBus.unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onEditorEvent(EditorEvents event) {
        // Posted before the new style is stored: read it back once the change is done.
        if (event.type == 1) keyPreview.post(this::showButtonStyle);
    }

    void showButtonStyle() {
        CustomThemeWrapper theme = CustomThemeWrapper.getInstance();
        // A missing shape (null) or an unknown name gives -1. For example, "rounded" gives 1.
        int shape = Arrays.asList(CustomKeyRender.shapeTypes).indexOf(theme.getButtonShape(this));
        if (shape < 0) return;
        int strokeWidth = theme.getButtonStrokeWidth(this);
        // For example, shape 1 with stroke 4 uses key_rounded_stroke, and with stroke 0 uses
        // key_rounded.
        int res = strokeWidth > 0 ? CustomKeyRender.strokeShapeDrawables[shape] : CustomKeyRender.shapeDrawables[shape];
        // mutate gives this copy its own state, so coloring it does not change other uses of the
        // same resource. The cast requires the resource to be a GradientDrawable.
        GradientDrawable key = (GradientDrawable) ContextCompat.getDrawable(this, res).mutate();
        // Color.parseColor reads "#AARRGGBB", for example "#FF2196F3" for an opaque blue.
        key.setColor(Color.parseColor(theme.getButtonFillColor(this)));
        // The stroke width is passed as raw pixels, and the stroke color is read only when a
        // stroke is drawn.
        if (strokeWidth > 0) key.setStroke(strokeWidth, Color.parseColor(theme.getButtonStrokeColor(this)));
        keyPreview.setBackground(key);
    }
}
