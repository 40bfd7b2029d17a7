package com.privolor.keyboard.theme.supercolor.customization;

import android.os.Bundle;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The sheet that reminds the user to get or apply the keyboard. Its content comes with a later
 * issue; the arguments it is made with are kept.
 */
public class ForgotApplyKeyboardBSD extends BottomSheetDialogFragment {

    public enum NextScreen {
        KEYBOARD_DOWNLOAD, KEYBOARD_DETAIL
    }

    public static ForgotApplyKeyboardBSD newInstance(NextScreen nextScreen, String caseId, boolean exit) {
        return newInstance(nextScreen, caseId, exit, false, "", "", false);
    }

    public static ForgotApplyKeyboardBSD newInstance(NextScreen nextScreen, String caseId, boolean exit,
                                                     boolean apply, String shortName) {
        return newInstance(nextScreen, caseId, exit, apply, "", shortName, false);
    }

    public static ForgotApplyKeyboardBSD newInstance(NextScreen nextScreen, String caseId, boolean exit,
                                                     boolean apply, String uuid, String shortName,
                                                     boolean showUnlockMessage) {
        Bundle args = new Bundle();
        args.putSerializable("next_screen", nextScreen);
        args.putString("case_id", caseId);
        args.putBoolean("exit", exit);
        args.putBoolean("apply", apply);
        args.putString("uuid", uuid);
        args.putString("shortname", shortName);
        args.putBoolean("show_unlock_message", showUnlockMessage);
        ForgotApplyKeyboardBSD sheet = new ForgotApplyKeyboardBSD();
        sheet.setArguments(args);
        return sheet;
    }
}
