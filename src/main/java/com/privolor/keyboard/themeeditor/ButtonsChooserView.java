/*
 * Builds the button-style panel of the theme editor: fill and stroke color swatch rows, six shape
 * choices and two opacity seek bars. Every choice the user makes updates a field on this view
 * (fillColor, strokeColor, selectedShape or one of the opacities). applyTheme then rewrites the
 * alpha byte of both colors from the opacities, posts an editor event and passes the shape, stroke
 * and colors to CustomThemeWrapper. Swatches are built only after colorLayout has been laid out,
 * because their size comes from its width.
 */
package com.privolor.keyboard.themeeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.ui.ThemeEditorActivity;
import com.privolor.keyboard.utils.LayoutUtil;

import java.util.ArrayList;

import com.privolor.keyboard.theme.supercolor.R;

public class ButtonsChooserView extends RelativeLayout {

    LinearLayout colorLayout;
    LinearLayout strokeColorsLayout;
    RelativeLayout strokeLayout;
    LinearLayout shapesLayout;
    SeekBar buttonOpacitySeekBar;
    SeekBar strokeOpacitySeekBar;
    /**
     * Margin in pixels on each side of a swatch; it is also subtracted twice from the swatch size.
     */
    int spacing = 2;
    /**
     * Colors are kept as "#AARRGGBB" strings; updateColors depends on the first three characters
     * being '#' plus two alpha digits.
     */
    String fillColor = "#80000000";
    String strokeColor = "#80FFFFFF";
    /**
     * Index 0-5 into the shape list; applyTheme maps 4 to shapeTypes[1] with strokeTypes[1].
     */
    int selectedShape = 4;
    /**
     * Treated as percentages by formatAlpha and written into the alpha byte of each color on every
     * applyTheme.
     */
    int buttonOpacity = 10;
    int strokeOpacity = 50;

    public ButtonsChooserView(Context context) {
        super(context);
        init();
    }

    protected void init() {
        // Inflation must come first, because bindViews looks up children of the inflated layout.
        inflate(getContext(), R.layout.button_chooser_layout, this);
        bindViews();
    }


    protected void bindViews() {
        colorLayout = findViewById(R.id.color_layout_button);
        strokeColorsLayout = findViewById(R.id.button_stroke_colors);
        shapesLayout = findViewById(R.id.shapes_layout);
        strokeLayout = findViewById(R.id.button_stroke_layout);

        // The width is zero until layout, so swatch creation waits. A twelfth of the width becomes
        // the swatch height: a 720 px row gives 60, minus 2×spacing, so 56 px squares.
        LayoutUtil.runAfterLayout(colorLayout, new Runnable() {
            @Override
            public void run() {
                populateColorSwatches(colorLayout.getWidth() / 12);
            }
        });

        populateShapes();
        setupSeekBars();
    }

    protected void setupSeekBars() {
        buttonOpacitySeekBar = findViewById(R.id.seekBar1);
        strokeOpacitySeekBar = findViewById(R.id.seekBar2);

        TextView buttonPercentage = findViewById(R.id.button_percentage);
        TextView strokePercentage = findViewById(R.id.button_percentage_stroke);

        int primaryColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        // Tints only the progress track with the accent color, leaving the thumb as is.
        buttonOpacitySeekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));
        strokeOpacitySeekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));

        buttonOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int val, boolean fromUser) {
                // The label follows the thumb live, but the opacity is stored and applied only
                // when the drag ends, so the theme is rebuilt once per gesture.
                buttonPercentage.setText(String.valueOf(val) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                buttonOpacity = seek.getProgress();
                applyTheme();
            }
        });

        strokeOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int val, boolean fromUser) {
                strokePercentage.setText(String.valueOf(val) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                strokeOpacity = seek.getProgress();
                applyTheme();
            }
        });
    }

    /**
     * Maps a percentage to a two-digit uppercase hex alpha, truncating the fraction: 50 gives
     * 127.5, stored as 127 and written "7F"; 10 gives 25, written "19"; 100 gives "FF".
     */
    protected String formatAlpha(int val) {
        int alpha = (int) (255f * val / 100f);
        return String.format("%1$02X", alpha);
    }

    /**
     * Keeps the RRGGBB part after "#AA" and prefixes the new alpha. For example, fillColor
     * "#80000000" with buttonOpacity 10 becomes "#19000000". Because this runs on every
     * applyTheme, the alpha follows the seek bars, not the alpha of the chosen swatch.
     */
    protected void updateColors() {
        String alpha = formatAlpha(buttonOpacity);
        fillColor = fillColor.substring(3);
        fillColor = "#" + alpha + fillColor;

        String strokeAlpha = formatAlpha(strokeOpacity);
        strokeColor = strokeColor.substring(3);
        strokeColor = "#" + strokeAlpha + strokeColor;
    }

    /**
     * Inflates one fill swatch and one stroke swatch for each entry of ThemeEditorActivity.colors.
     * Each pair shares the same layout params and color filter, and list positions match color
     * indexes for the click handlers.
     */
    protected void populateColorSwatches(int height) {
        int swatchSize = height - (spacing * 2);
        ArrayList<View> fillSwatchViews = new ArrayList<View>();
        ArrayList<View> strokeSwatchViews = new ArrayList<View>();

        ArrayList<String> swatches = ThemeEditorActivity.colors;

        for (int i = 0; i < swatches.size(); i++) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.color_holder, colorLayout, false);
            View strokeView = inflater.inflate(R.layout.color_holder, strokeColorsLayout, false);

            View v = view.findViewById(R.id.color_view);
            View sv = strokeView.findViewById(R.id.color_view);

            // The first swatch gets a grey outline background, all the others a plain circle.
            v.setBackgroundResource(i == 0 ? R.drawable.circle_editor_outline_grey : R.drawable.circle_editor);
            sv.setBackgroundResource(i == 0 ? R.drawable.circle_editor_outline_grey : R.drawable.circle_editor);

            ImageView check = view.findViewById(R.id.checked);
            ImageView checkStroke = strokeView.findViewById(R.id.checked);
            Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_outline_5729bd);
            check.setImageDrawable(d);
            checkStroke.setImageDrawable(d);


            //first stroke swatch selected by default
            if (i == 0) checkStroke.setVisibility(View.VISIBLE);
            //second fill swatch selected by default
            if (i == 1) check.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            // Dropping the two alpha digits draws each swatch opaque: "#80FF0000" is shown as
            // "#FF0000".
            String colorCode = "#" + swatches.get(i).substring(3);

            // MULTIPLY tints the circle background toward the swatch color.
            PorterDuffColorFilter f = new PorterDuffColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.MULTIPLY);

            v.getBackground().setColorFilter(f);
            sv.getBackground().setColorFilter(f);

            lp.setMargins(spacing, 0, spacing, 0);
            colorLayout.addView(view, lp);
            strokeColorsLayout.addView(strokeView, lp);

            fillSwatchViews.add(view);
            strokeSwatchViews.add(strokeView);
        }

        for (int i = 0; i < fillSwatchViews.size(); i++) {
            final int index = i;
            fillSwatchViews.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the full list entry, alpha included; updateColors replaces that alpha
                    // inside applyTheme.
                    fillColor = ThemeEditorActivity.colors.get(index);
                    v.findViewById(R.id.checked).setVisibility(View.VISIBLE);
                    hideOtherCheckmarks(index, fillSwatchViews);
                    applyTheme();
                }
            });
        }

        for (int i = 0; i < strokeSwatchViews.size(); i++) {
            final int index = i;
            strokeSwatchViews.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    strokeColor = ThemeEditorActivity.colors.get(index);
                    v.findViewById(R.id.checked).setVisibility(View.VISIBLE);
                    hideOtherCheckmarks(index, strokeSwatchViews);
                    applyTheme();
                }
            });
        }
    }

    /**
     * Shape indexes 3-5 are the stroked variants, so only they show the stroke color and opacity
     * controls.
     */
    protected void updateStrokeVisibility(int shape) {
        if (shape >= 3) strokeLayout.setVisibility(View.VISIBLE);
        else strokeLayout.setVisibility(View.GONE);
    }

    /**
     * Colors are refreshed first, so the call below receives the current alphas. Shapes 0-2 pass
     * stroke type 0 and an empty stroke color. Shapes 3-5 reuse shapeTypes 0-2 paired with the
     * matching strokeTypes entry and strokeColor. Any other selectedShape applies nothing after
     * the event is posted.
     */
    protected void applyTheme() {
        updateColors();

        GlobalEventBus.getInstance().post(new ThemeEditorActivity.EditorEvents(1));

        switch (selectedShape) {
            case 0:
                CustomThemeWrapper.getInstance().applyButtonStyle(getContext(), CustomKeyRender.shapeTypes[0], 0, fillColor, "", true);
                break;
            case 1:
                CustomThemeWrapper.getInstance().applyButtonStyle(getContext(), CustomKeyRender.shapeTypes[1], 0, fillColor, "", true);
                break;
            case 2:
                CustomThemeWrapper.getInstance().applyButtonStyle(getContext(), CustomKeyRender.shapeTypes[2], 0, fillColor, "", true);
                break;
            case 3:
                CustomThemeWrapper.getInstance().applyButtonStyle(getContext(), CustomKeyRender.shapeTypes[0], CustomKeyRender.strokeTypes[0], fillColor, strokeColor, true);
                break;
            case 4:
                CustomThemeWrapper.getInstance().applyButtonStyle(getContext(), CustomKeyRender.shapeTypes[1], CustomKeyRender.strokeTypes[1], fillColor, strokeColor, true);
                break;
            case 5:
                CustomThemeWrapper.getInstance().applyButtonStyle(getContext(), CustomKeyRender.shapeTypes[2], CustomKeyRender.strokeTypes[2], fillColor, strokeColor, true);
                break;
        }
    }

    protected void populateShapes() {

        LayoutInflater inflater = LayoutInflater.from(getContext());

        ArrayList<View> shapeViews = new ArrayList<View>();

        //rect, rounded, circle
        shapeViews.add(inflater.inflate(R.layout.shape_holder, shapesLayout, false));
        shapeViews.add(inflater.inflate(R.layout.shape_holder, shapesLayout, false));
        shapeViews.add(inflater.inflate(R.layout.shape_holder, shapesLayout, false));

        //with stroke
        shapeViews.add(inflater.inflate(R.layout.shape_holder, shapesLayout, false));
        shapeViews.add(inflater.inflate(R.layout.shape_holder, shapesLayout, false));
        shapeViews.add(inflater.inflate(R.layout.shape_holder, shapesLayout, false));


        for (int i = 0; i < shapeViews.size(); i++) {
            View v = shapeViews.get(i);
            int res;
            // Indexes at or past strokeTypes.length map into strokeShapeDrawables, offset by
            // shapeTypes.length. With three of each, index 4 reads strokeShapeDrawables[1].
            if (i >= CustomKeyRender.strokeTypes.length) res = CustomKeyRender.strokeShapeDrawables[i - CustomKeyRender.shapeTypes.length];
            else res = CustomKeyRender.shapeDrawables[i];
            v.findViewById(R.id.shape_view).setBackgroundResource(res);

            shapesLayout.addView(v);

            //default shape marked as selected
            if (i == CustomKeyRender.strokeShapeDrawables.length + 1)
                v.findViewById(R.id.checked).setVisibility(View.VISIBLE);

            final int index = i;
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View vi) {
                    // The stored index uses the same 0-5 numbering as the switch in applyTheme.
                    selectedShape = index;

                    v.findViewById(R.id.checked).setVisibility(View.VISIBLE);
                    hideOtherShapeCheckmarks(index, shapeViews);
                    applyTheme();
                    // Runs after applyTheme, using the same index to show or hide the stroke
                    // controls.
                    updateStrokeVisibility(index);
                }
            });
        }
    }


    //hide checkmarks for all the items except the one specified by "index" in the given list
    private void hideOtherCheckmarks(int index, ArrayList<View> views) {
        for (int i = 0; i < views.size(); i++) {
            if (i != index) views.get(i).findViewById(R.id.checked).setVisibility(View.GONE);
        }
    }

    private void hideOtherShapeCheckmarks(int index, ArrayList<View> views) {
        for (int i = 0; i < views.size(); i++) {
            if (i != index) views.get(i).findViewById(R.id.checked).setVisibility(View.GONE);
        }
    }
}
