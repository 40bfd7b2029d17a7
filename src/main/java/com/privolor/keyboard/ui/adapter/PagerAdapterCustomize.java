/*
 * Feeds the customization ViewPager one CustomizePageFragment per tab, each built from the
 * preference XML at the same index of PAGES.
 */
package com.privolor.keyboard.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.fragment.CustomizePageFragment;

/**
 * The pages of the customization tabs, in tab order: fonts, colors, effects.
 */
public class PagerAdapterCustomize extends FragmentStatePagerAdapter {

    private static final int[] PAGES = {
            R.xml.customize_fonts, R.xml.customize_colors, R.xml.customize_effects};

    private final int numTabs;

    public PagerAdapterCustomize(FragmentManager fm, int numTabs) {
        // Only the page on screen reaches the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.numTabs = numTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // position indexes PAGES, so numTabs must not exceed its three entries; a position of 3 or
        // more throws ArrayIndexOutOfBoundsException.
        return CustomizePageFragment.newInstance(PAGES[position]);
    }

    @Override
    public int getCount() {
        return numTabs;
    }
}
