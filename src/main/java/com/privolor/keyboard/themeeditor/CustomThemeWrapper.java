package com.privolor.keyboard.themeeditor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The custom theme made in the theme editor, kept in SharedPreferences.
 */
public class CustomThemeWrapper {

    static final String PREFS = "custom_theme";
    static final String BUTTON_SHAPE = "button_shape";
    static final String BUTTON_STROKE_WIDTH = "button_stroke_width";
    static final String BUTTON_FILL_COLOR = "button_fill_color";
    static final String BUTTON_STROKE_COLOR = "button_stroke_color";

    private static final CustomThemeWrapper instance = new CustomThemeWrapper();

    public static CustomThemeWrapper getInstance() {
        return instance;
    }

    /**
     * Stores the key button style: one of CustomKeyRender.shapeTypes, the stroke width (0 for none) and the
     * "#AARRGGBB" colors. With commit the write is finished on return, else it is done in the background.
     */
    public void applyButtonStyle(Context context, String shapeType, int strokeWidth, String fillColor, String strokeColor, boolean commit) {
        SharedPreferences.Editor editor = prefs(context).edit()
                .putString(BUTTON_SHAPE, shapeType)
                .putInt(BUTTON_STROKE_WIDTH, strokeWidth)
                .putString(BUTTON_FILL_COLOR, fillColor)
                .putString(BUTTON_STROKE_COLOR, strokeColor);
        if (commit) editor.commit();
        else editor.apply();
    }

    /**
     * Null until a style is applied.
     */
    public String getButtonShape(Context context) {
        return prefs(context).getString(BUTTON_SHAPE, null);
    }

    public int getButtonStrokeWidth(Context context) {
        return prefs(context).getInt(BUTTON_STROKE_WIDTH, 0);
    }

    public String getButtonFillColor(Context context) {
        return prefs(context).getString(BUTTON_FILL_COLOR, null);
    }

    public String getButtonStrokeColor(Context context) {
        return prefs(context).getString(BUTTON_STROKE_COLOR, null);
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
