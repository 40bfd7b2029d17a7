/*
 * Restyles a checkbox preference row each time it is bound: title and summary get Roboto Light and
 * colors from resources, at 16 and 14 scaled pixels, and the title drops all caps.
 */
package com.privolor.keyboard.ui.overrides;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.utils.TypeFaceManager;

public class CheckBoxPreferenceRobotoLight extends CheckBoxPreference {

    /**
     * The three constructors mirror the base class so the preference can be inflated from XML or
     * built in code.
     */
    public CheckBoxPreferenceRobotoLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreferenceRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreferenceRobotoLight(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Styling comes after the base bind so it overrides what the base class applied, and
        // recycled rows get it again.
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

}
