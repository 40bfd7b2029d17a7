/*
 * Fills a generic message layout with premium wording; its single call-to-action opens the premium
 * app through Main and then closes.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * Premium wallpapers come with the premium app: this dialog offers it in the store.
 */
public class PremiumWallpaperDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout has no text of its own for this case; title, text and button label are all
        // set below.
        View view = inflater.inflate(R.layout.dialog_wallpaper_message, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.premium_wallpaper_title);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.premium_wallpaper_text);
        // The button label and its click handler are set together so the button always opens the
        // premium app.
        TextView cta = view.findViewById(R.id.cta);
        cta.setText(R.string.get_premium);
        cta.setOnClickListener(this::onGetPremiumClicked);
        return view;
    }

    private void onGetPremiumClicked(View view) {
        Main.openPremiumApp(requireContext());
        // Closed after the launch so the dialog is gone when the user comes back.
        dismiss();
    }
}
