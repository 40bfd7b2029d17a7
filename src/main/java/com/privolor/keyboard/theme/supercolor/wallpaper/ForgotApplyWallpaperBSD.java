package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.os.Bundle;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The sheet that reminds the user to set or apply the paired live wallpaper. Its content comes
 * with a later issue; the arguments it is made with are kept.
 */
public class ForgotApplyWallpaperBSD extends BottomSheetDialogFragment {

    public enum NextScreen {
        WALLPAPER_DETAIL, WALLPAPER_APPLY
    }

    public static ForgotApplyWallpaperBSD newInstance(String pairedLwShortname, NextScreen nextScreen, boolean exit,
                                                      String caseId) {
        Bundle args = new Bundle();
        args.putString("shortname", pairedLwShortname);
        args.putSerializable("next_screen", nextScreen);
        args.putBoolean("exit", exit);
        args.putString("case_id", caseId);
        ForgotApplyWallpaperBSD sheet = new ForgotApplyWallpaperBSD();
        sheet.setArguments(args);
        return sheet;
    }
}
