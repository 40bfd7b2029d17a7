/*
 * Opens the customization and advanced settings activities under Robolectric and checks the
 * fragment each hosts and the preference rows it shows. Rows are found by title through the row
 * helper imported from SettingsActivityTest. The customization test follows the tab layout and the
 * view pager in both directions, then picks an entry in the key-font dialog and checks the stored
 * value and the row summary. The advanced test reads one summary and checks that the home menu
 * item finishes the activity.
 */
package com.privolor.keyboard.ui.activity;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.fragment.SettingsFragmentSupport;
import com.privolor.keyboard.ui.fragment.SettingsViewPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.privolor.keyboard.inputmethod.latin.settings.SettingsActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The customization tabs and the advanced settings, each in its activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizationSettingsActivityTest {

    @Test
    public void tabsAndPagesFollowEachOtherAndAPageStoresItsChoice() {
        AppCompatActivity activity = Robolectric.buildActivity(CustomizationSettingsActivity.class).setup().get();
        assertEquals("Customization", activity.getSupportActionBar().getTitle().toString());
        // The pager fragment is looked up by its tag string, so the activity must add it under
        // exactly that tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SettingsViewPagerFragment")
                instanceof SettingsViewPagerFragment);
        TabLayout tabs = activity.findViewById(R.id.tab_layoutCustomize);
        ViewPager pager = activity.findViewById(R.id.viewPagerFragmentShowCustomize);
        // Three pages back the three tabs; index 2 is the last one, "Effects".
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Effects", tabs.getTabAt(2).getText().toString());

        // Selecting a tab moves the pager, and moving the pager selects the tab, so the two are
        // linked in both directions.
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getSelectedTabPosition());

        // Returns to the first page so that the "Key font" row is among the laid-out views the row
        // helper searches.
        pager.setCurrentItem(0);
        row(activity, "Key font").performClick();
        // Idling lets the click open the choice dialog, which the next line takes as the latest
        // one shown.
        ShadowLooper.idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the third choice with position 2 and id 2; its stored value "serif" differs from
        // the label "Serif" shown as the summary.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("serif", PreferenceManager.getDefaultSharedPreferences(activity).getString("keyboard_font", null));
        assertEquals("Serif", row(activity, "Key font").<android.widget.TextView>findViewById(android.R.id.summary)
                .getText().toString());
    }

    @Test
    public void advancedSettingsShowTheirScreenAndUpCloses() {
        // The activity is built as a plain Activity and cast for the fragment lookup; the settings
        // fragment must be in the simple content container.
        Activity activity = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        assertTrue(((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.activity_simple_content) instanceof SettingsFragmentSupport);
        assertEquals("300 ms", row(activity, "Key long press delay")
                .<android.widget.TextView>findViewById(android.R.id.summary).getText().toString());

        // Clicking the home item, the action bar's up arrow, must finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
