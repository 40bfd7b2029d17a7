/*
 * A two-button bottom sheet. newInstance stores the paired wallpaper's short name, the NextScreen,
 * the exit flag and a case id in the arguments. onViewCreated picks the title and button text from
 * NextScreen and hands the cancel button, with the exit flag, to ForgotApplyKeyboardBSD.bindLeave.
 * The next button records an apply click in ThemeSettings when NextScreen is WALLPAPER_APPLY,
 * opens WallpaperActivity at the paired wallpaper taken from ThemeSettings, and dismisses.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.customization.ForgotApplyKeyboardBSD;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

/**
 * The sheet that reminds the user to set (WALLPAPER_DETAIL) or apply (WALLPAPER_APPLY) the paired
 * live wallpaper: both open the wallpapers at the paired one. Shown on the way out ("exit"), its
 * other button leaves the app.
 */
public class ForgotApplyWallpaperBSD extends BottomSheetDialogFragment {

    /**
     * Changes only the title, the button label, and whether the click is recorded in
     * ThemeSettings.
     */
    public enum NextScreen {
        WALLPAPER_DETAIL, WALLPAPER_APPLY
    }

    public static ForgotApplyWallpaperBSD newInstance(String pairedLwShortname, NextScreen nextScreen, boolean exit,
                                                      String caseId) {
        Bundle args = new Bundle();
        args.putString("shortname", pairedLwShortname);
        // Stored as a Serializable. Java keeps enum constants unique through serialization, which
        // the == comparison in onViewCreated relies on.
        args.putSerializable("next_screen", nextScreen);
        args.putBoolean("exit", exit);
        args.putString("case_id", caseId);
        ForgotApplyWallpaperBSD sheet = new ForgotApplyWallpaperBSD();
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bsd_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Anything other than WALLPAPER_APPLY, including a missing value, takes the detail texts.
        boolean apply = args.getSerializable("next_screen") == NextScreen.WALLPAPER_APPLY;
        ((TextView) view.findViewById(R.id.message_title)).setText(apply
                ? getString(R.string.forgot_wallpaper_apply, args.getString("shortname"))
                : getString(R.string.forgot_wallpaper_detail));
        // The apply label goes with the apply title, and set_wallpaper goes with the detail title.
        TextView next = view.findViewById(R.id.message_ok);
        next.setText(apply ? R.string.apply : R.string.set_wallpaper);
        next.setOnClickListener(v -> onNextClick(apply));
        // The cancel button is wired by ForgotApplyKeyboardBSD.bindLeave, given this sheet and the
        // exit flag from the arguments.
        ForgotApplyKeyboardBSD.bindLeave(this, view.findViewById(R.id.message_cancel), args.getBoolean("exit"));
    }

    private void onNextClick(boolean apply) {
        if (apply) {
            // Only the apply path is recorded. The detail path records nothing.
            ThemeSettings.setClickPopupExitApplyLw(requireContext());
        }
        // The scroll target is read from ThemeSettings at click time, not from the shortname
        // argument, which only feeds the title.
        startActivity(new Intent(requireContext(), WallpaperActivity.class)
                .putExtra("extra_scroll_to_item", ThemeSettings.getPairedLw(requireContext())));
        // The activity starts first, then the sheet dismisses.
        dismiss();
    }
}
