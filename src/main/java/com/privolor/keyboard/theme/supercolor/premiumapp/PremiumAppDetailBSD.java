/*
 * Fills the message sheet layout with the premium app's title, text and two buttons. "Get it"
 * opens the premium app through Main and then dismisses the sheet, while "later" only dismisses
 * it.
 */
package com.privolor.keyboard.theme.supercolor.premiumapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * The premium app's detail sheet: what it is, and its store page.
 */
public class PremiumAppDetailBSD extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's own texts are replaced in onViewCreated, so all four labels come from this
        // class.
        return inflater.inflate(R.layout.bsd_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.message_title)).setText(R.string.best_app_text);
        ((TextView) view.findViewById(R.id.message_text)).setText(R.string.premium_app_text);
        TextView getIt = view.findViewById(R.id.message_ok);
        getIt.setText(R.string.get_it);
        getIt.setOnClickListener(v -> {
            // Runs before dismiss, so requireContext still returns the fragment's context.
            Main.openPremiumApp(requireContext());
            dismiss();
        });
        TextView later = view.findViewById(R.id.message_cancel);
        later.setText(R.string.later);
        later.setOnClickListener(v -> dismiss());
    }
}
