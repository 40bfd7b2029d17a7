/*
 * An integer preference edited in a dialog that holds a seek bar and a value label. Seek bar
 * progress runs from 0 to max minus min. Progress becomes a value by adding the minimum and then
 * snapping to the step. A ValueProxy set by the caller formats every value for the label and
 * receives the value to store, so it must be set before the dialog is bound. The nested fragment
 * shows the dialog and passes its view to bindDialogView.
 */
package com.privolor.keyboard.inputmethod.latin.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.utils.TypeFaceManager;

public final class SeekBarDialogPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener {
    private final int maxValue;
    private final int minValue;
    private final int step;

    /**
     * Both methods receive values that are already clamped and snapped. formatValue runs on every
     * progress change and commitValue runs when a drag ends.
     */
    public interface ValueProxy {
        public String formatValue(int value);
        public void commitValue(int value);
    }

    private ValueProxy valueProxy;
    private SeekBar seekBar;
    private TextView valueText;

    public SeekBarDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SeekBarDialogPreference, 0, 0);
        // A missing attribute gives 0.
        maxValue = a.getInt(R.styleable.SeekBarDialogPreference_maxValue, 0);
        minValue = a.getInt(R.styleable.SeekBarDialogPreference_minValue, 0);
        step = a.getInt(R.styleable.SeekBarDialogPreference_stepValue, 0);
        a.recycle();

        setDialogLayoutResource(R.layout.seek_bar_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    public void setValueProxy(final ValueProxy valueProxy) {
        this.valueProxy = valueProxy;
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        // Reads the preference's XML default, or 0 when that attribute holds no integer.
        return a.getInt(index, 0);
    }

    /** Stores the default value while none is stored, so the dialog opens on it. */
    @Override
    protected void onSetInitialValue(final Object defaultValue) {
        if (defaultValue != null) {
            persistInt((Integer) defaultValue);
        }
    }

    /** Binds the dialog's seek bar and label, showing the stored value. */
    private void bindDialogView(final View view) {
        seekBar = view.findViewById(R.id.seek_bar_dialog_bar);
        valueText = view.findViewById(R.id.seek_bar_dialog_value);
        // Falls back to minValue when nothing is stored. Snapping keeps a stored value that lies
        // outside the range inside the bar.
        final int value = snapToStep(getPersistedInt(minValue));
        // Progress is offset by the minimum, so with min 10 and max 50 the bar runs from 0 to 40.
        seekBar.setMax(valueToProgress(maxValue));
        seekBar.setProgress(valueToProgress(value));
        valueText.setText(valueProxy.formatValue(value));
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Clamps, then rounds down to a multiple of step, but not below the minimum. A step of 0 or 1
     * leaves the value as is. With min 0, max 100 and step 5, 103 becomes 100 and 47 becomes 45.
     */
    private int snapToStep(int value) {
        value = Math.min(maxValue, Math.max(minValue, value));
        if (step > 1) {
            value = Math.max(minValue, value - value % step);
        }
        return value;
    }

    private int progressToValue(final int progress) {
        // With min 10, max 50 and step 5, progress 37 gives 47, which snaps down to 45.
        return snapToStep(addMinValue(progress));
    }

    private int valueToProgress(final int value) {
        return value - minValue;
    }

    private int addMinValue(final int progress) {
        return progress + minValue;
    }

    /**
     * Restyles the list row's title and summary with the shared typeface, app colours, and sizes
     * of 16 and 14 sp.
     */
    private void applyTextStyles(View view) {
        TextView title = view.findViewById(android.R.id.title);
        title.setAllCaps(false);
        title.setTypeface(TypeFaceManager.getTypeface());
        title.setTextColor(getContext().getResources().getColor(
                R.color.activate_custom));
        title.setTextSize(16);

        TextView summary = view.findViewById(android.R.id.summary);
        summary.setTypeface(TypeFaceManager.getTypeface());
        summary.setTextColor(getContext().getResources()
                .getColor(R.color.checkboxSummary));
        summary.setTextSize(14);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Runs after super, so these styles override the ones the base binding applied.
        applyTextStyles(holder.itemView);
    }

    
    @Override
    public void onProgressChanged(final SeekBar seek, final int newProgress, 
                                  final boolean fromUser) {
        // The label always shows the snapped value, even while the bar itself sits between steps
        // during a drag.
        final int newValue = progressToValue(newProgress);
        valueText.setText(valueProxy.formatValue(newValue));
        
        // Progress set in code is moved onto the snapped position. A user drag is left under the
        // finger and snapped only when it is committed.
        if (!fromUser) { // We came here programmatically
            seekBar.setProgress(valueToProgress(newValue));
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seek) { // Do nothing
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seek) {
        // Stores a value at each drag release, through the same progress-to-value mapping the
        // label uses.
        valueProxy.commitValue(progressToValue(seek.getProgress()));
    }

    /**
     * The dialog of a SeekBarDialogPreference; its host fragment shows it from
     * onDisplayPreferenceDialog.
     */
    public static class SeekBarDialogFragment extends PreferenceDialogFragmentCompat {

        /**
         * The base fragment finds the preference under ARG_KEY, and getPreference returns it.
         */
        public static SeekBarDialogFragment newInstance(final String key) {
            final SeekBarDialogFragment fragment = new SeekBarDialogFragment();
            final Bundle args = new Bundle(1);
            args.putString(ARG_KEY, key);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected void onBindDialogView(final View view) {
            // The cast requires that the key names a SeekBarDialogPreference.
            super.onBindDialogView(view);
            ((SeekBarDialogPreference) getPreference()).bindDialogView(view);
        }

        @Override
        public void onDialogClosed(final boolean positiveResult) {
            // The value is committed when a drag ends, whichever button closes the dialog.
        }
    }
}
