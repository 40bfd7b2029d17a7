/*
 * Builds a three-tab customization screen whose TabLayout and ViewPager stay in step in both
 * directions. onCreateView inflates the layout, adds the fonts, colors and effects tabs, and sizes
 * the pager adapter from the tab count. It then links pager swipes to the tabs and tab taps to the
 * pager, and opens on the first page. onDestroyView removes the tab selection listeners before the
 * view is torn down.
 */
package com.privolor.keyboard.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.ITitleProvider;
import com.privolor.keyboard.ui.adapter.PagerAdapterCustomize;

public class SettingsViewPagerFragment extends BaseFragment implements ITitleProvider
{

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private PagerAdapterCustomize pagerAdapter;

    public SettingsViewPagerFragment()
    {
    }

    public static SettingsViewPagerFragment newInstance()
    {
        SettingsViewPagerFragment fragment = new SettingsViewPagerFragment();
        return fragment;
    }

    /*********************
     * LIFECYCLE
     ***********************/

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pager_slidding_fragment_customize, container, false);

        viewPager = view.findViewById(R.id.viewPagerFragmentShowCustomize);

        tabLayout = view.findViewById(R.id.tab_layoutCustomize);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.fonts_tab)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.colors_tab)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.effects_tab)));

        // The page count comes from getTabCount, so the tabs must be added first; with the three
        // tabs above the adapter gets 3.
        pagerAdapter = new PagerAdapterCustomize
                (getChildFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(pagerAdapter);

        // This direction moves the tab indicator when the user swipes; the listener below handles
        // the reverse, tab tap to page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // A limit of 3 covers every other page of this three-page pager, so no page is destroyed
        // and rebuilt while switching tabs.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting the page fires the page change listener above, which selects a tab
                // that is already selected; that only reaches the empty onTabReselected, so the
                // two listeners do not loop.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        viewPager.setCurrentItem(0);
        return view;
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.pager_slidding_fragment_customize;
    }

    @Override
    public void onDestroyView()
    {

        // The anonymous listener holds a reference to viewPager, so it is removed here before the
        // view it belongs to is released.
        tabLayout.clearOnTabSelectedListeners();

        super.onDestroyView();
    }

}
