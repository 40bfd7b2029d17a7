/*
 * Gives a list preference the same row styling as the checkbox variant: after the base bind, title
 * and summary get Roboto Light, resource colors and sizes of 16 and 14 sp, with the title's all
 * caps turned off.
 */
package com.privolor.keyboard.ui.overrides;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.utils.TypeFaceManager;

public class ListPreferenceRobotoLight extends ListPreference {
    /**
     * This two-argument form is the one used when the preference is inflated from XML.
     */
    public ListPreferenceRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs on every bind, so recycled rows are restyled each time.
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        TextView title = view.findViewById(android.R.id.title);
        title.setAllCaps(false);
        title.setTypeface(TypeFaceManager.getRobotoLight());
        title.setTextColor(getContext().getResources().getColor(R.color.activate_custom));
        title.setTextSize(16);

        TextView summary = view.findViewById(android.R.id.summary);
        summary.setTypeface(TypeFaceManager.getRobotoLight());
        summary.setTextColor(getContext().getResources().getColor(R.color.checkboxSummary));
        summary.setTextSize(14);
    }

    /**
     * Used when the preference is built in code.
     */
    public ListPreferenceRobotoLight(Context context) {
        super(context);
    }

}
