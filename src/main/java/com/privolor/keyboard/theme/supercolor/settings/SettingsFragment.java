/*
 * Shows the settings screen and logs a Firebase Analytics event each time its view is created.
 * Tapping the my-data row asks the host activity to show the my-data screen.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.my_data.MyDataFragment;
import com.privolor.keyboard.theme.utils.FirebaseHelper;

public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.my_data)
                .setOnClickListener(v -> openMyData(v));

        sendFirebaseEvent("screen_settings", "show");
    }

    private void openMyData(View v) {
        // The cast requires the fragment to be hosted by ThemeSettingsActivity; any other host
        // throws ClassCastException here.
        ThemeSettingsActivity act = (ThemeSettingsActivity) getActivity();
        act.showFragment(new MyDataFragment(), "MyDataFragment");
    }

    //region ------------- helper methods for Firebase events ----------------------

    private void sendFirebaseEvent(String event, String params) {
        // The params string is sent under the "action" key, so the call from onViewCreated logs
        // event "screen_settings" with action "show". Any exception is logged locally and through
        // FirebaseHelper, then swallowed so that view setup goes on.
        try {
            Bundle bl = new Bundle();
            bl.putString("action", params);
            FirebaseAnalytics.getInstance(getContext()).logEvent(event, bl);

        } catch (Exception e) {
            Log.e("SettingsFragment", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    //endregion
}
