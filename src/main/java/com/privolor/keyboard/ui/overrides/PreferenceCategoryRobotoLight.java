/*
 * Restyles a preference category header after the base bind: its title gets Roboto Light, the
 * accent color, 16 sp and no all caps, while the summary keeps the base styling.
 */
package com.privolor.keyboard.ui.overrides;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.utils.TypeFaceManager;

public class PreferenceCategoryRobotoLight extends PreferenceCategory {

    /**
     * The constructors mirror the base class so XML inflation and construction in code both work.
     */
    public PreferenceCategoryRobotoLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceCategoryRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategoryRobotoLight(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Reapplied on every bind, since rows can be recycled.
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        TextView title = view.findViewById(android.R.id.title);
        title.setAllCaps(false);
        title.setTypeface(TypeFaceManager.getRobotoLight());
        title.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
        title.setTextSize(16);
    }

}
