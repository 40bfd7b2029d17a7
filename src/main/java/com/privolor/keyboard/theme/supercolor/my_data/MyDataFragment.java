/*
 * Builds the privacy screen in onViewCreated from GDPRHelper's stored values and sends each
 * control's action back to it. The location line shows the country and continent codes. The
 * tracking switch starts at the current tracking state and enables or disables tracking when
 * changed. The consent button appears only when GDPRHelper allows a reset. The delete row clears
 * analytics data and confirms with a toast.
 */
package com.privolor.keyboard.theme.supercolor.my_data;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.GDPRHelper;

/**
 * The privacy data that GDPRHelper keeps: the region the consent rules follow, the tracking
 * switch, the consent form (where the consent SDK offers it) and the deletion of analytics data.
 */
public class MyDataFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Context context = requireContext();
        TextView location = view.findViewById(R.id.my_data_location);
        location.setText(getString(R.string.my_data_location, GDPRHelper.getCountryCode(context),
                GDPRHelper.getContinentCode(context)));

        CompoundButton tracking = view.findViewById(R.id.my_data_tracking);
        tracking.setChecked(GDPRHelper.isDataTrackingEnabled(context));
        // Registered after setChecked, so setting the initial state here does not trigger
        // enableTracking or disableTracking.
        tracking.setOnCheckedChangeListener((button, enabled) -> setTracking(enabled));

        View resetConsent = view.findViewById(R.id.my_data_reset_consent);
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        resetConsent.setVisibility(GDPRHelper.isResetConsentEnabled(context) ? View.VISIBLE : View.GONE);
        resetConsent.setOnClickListener(v -> GDPRHelper.showPrivacyOptions(getActivity()));

        view.findViewById(R.id.my_data_delete).setOnClickListener(v -> deleteAnalyticsData());
    }

    private void setTracking(boolean enabled) {
        if (enabled) {
            GDPRHelper.enableTracking(requireContext());
        } else {
            GDPRHelper.disableTracking(requireContext());
        }
    }

    private void deleteAnalyticsData() {
        GDPRHelper.resetAnalyticsData(requireContext());
        Toast.makeText(requireContext(), R.string.my_data_deleted, Toast.LENGTH_SHORT).show();
    }
}
