package com.privolor.keyboard.themeeditor;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The key shapes of a custom theme: rect, rounded and circle, each plain and with a stroke.
 */
public class CustomKeyRender {

    public static String[] shapeTypes = {"rect", "rounded", "circle"};
    /**
     * Stroke width in pixels of each stroked shape.
     */
    public static int[] strokeTypes = {4, 4, 4};
    public static int[] shapeDrawables = {R.drawable.key_rect, R.drawable.key_rounded, R.drawable.key_circle};
    public static int[] strokeShapeDrawables = {R.drawable.key_rect_stroke, R.drawable.key_rounded_stroke, R.drawable.key_circle_stroke};
}
