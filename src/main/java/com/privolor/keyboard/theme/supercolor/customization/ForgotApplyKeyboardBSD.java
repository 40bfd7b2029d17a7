/*
 * Builds a reminder sheet from the arguments that newInstance packs. next_screen picks the title
 * and the first button's text and action, show_unlock_message swaps the body text, and apply is
 * passed on to the keyboards screen. The first button either opens CustomizationActivity or
 * records the get-keyboard click and opens the download page, then closes the sheet in both cases.
 * bindLeave is static and takes any BottomSheetDialogFragment: it wires the second button to
 * dismiss that sheet and, when exit is set, to post ExitAppEvent.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

/**
 * The sheet that reminds the user of the keyboard step left: set the keyboard theme
 * (KEYBOARD_DETAIL, the keyboards screen) or get the Wave keyboard (KEYBOARD_DOWNLOAD, its store
 * page). Shown on the way out ("exit"), its other button leaves the app.
 */
public class ForgotApplyKeyboardBSD extends BottomSheetDialogFragment {

    public enum NextScreen {
        KEYBOARD_DOWNLOAD, KEYBOARD_DETAIL
    }

    public static ForgotApplyKeyboardBSD newInstance(NextScreen nextScreen, String caseId, boolean exit) {
        // The short form fills in apply false, an empty uuid and shortname, and no unlock message.
        return newInstance(nextScreen, caseId, exit, false, "", "", false);
    }

    public static ForgotApplyKeyboardBSD newInstance(NextScreen nextScreen, String caseId, boolean exit,
                                                     boolean apply, String shortName) {
        // uuid stays empty here; only the shortname is passed.
        return newInstance(nextScreen, caseId, exit, apply, "", shortName, false);
    }

    public static ForgotApplyKeyboardBSD newInstance(NextScreen nextScreen, String caseId, boolean exit,
                                                     boolean apply, String uuid, String shortName,
                                                     boolean showUnlockMessage) {
        Bundle args = new Bundle();
        // The enum is stored as Serializable. Enum constants deserialize to the same instances, so
        // the == comparison in onViewCreated still holds after a round trip.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bsd_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Anything other than KEYBOARD_DETAIL, including a missing next_screen, is treated as the
        // download case.
        boolean detail = args.getSerializable("next_screen") == NextScreen.KEYBOARD_DETAIL;
        ((TextView) view.findViewById(R.id.message_title))
                .setText(detail ? R.string.forgot_keyboard_detail : R.string.forgot_keyboard_download);
        if (args.getBoolean("show_unlock_message")) {
            ((TextView) view.findViewById(R.id.message_text)).setText(R.string.forgot_keyboard_unlocked);
        }
        TextView next = view.findViewById(R.id.message_ok);
        next.setText(detail ? R.string.set_keyboard : R.string.download);
        // apply is read when the view is created and sent on as extra_apply_keyboard, which
        // CustomizationActivity hands to the carousel.
        next.setOnClickListener(v -> onNextClick(detail, args.getBoolean("apply")));
        bindLeave(this, view.findViewById(R.id.message_cancel), args.getBoolean("exit"));
    }

    private void onNextClick(boolean detail, boolean apply) {
        if (detail) {
            startActivity(new Intent(requireContext(), CustomizationActivity.class)
                    .putExtra("extra_apply_keyboard", apply));
        } else {
            // The get-keyboard click is recorded before the download page opens.
            ThemeSettings.setClickGetKeyboard(requireContext());
            Main.openKeyboardDownloadPage(requireContext());
        }
        dismiss();
    }

    /**
     * The reminder's second button: on the way out it leaves the app (ExitAppEvent), else it
     * only closes the sheet.
     */
    public static void bindLeave(BottomSheetDialogFragment sheet, TextView button, boolean exit) {
        // With exit true the button reads text_exit and leaves the app; with exit false it reads
        // later and only closes the sheet.
        button.setText(exit ? R.string.text_exit : R.string.later);
        button.setOnClickListener(v -> {
            // The sheet is dismissed in both cases; exit only adds the event.
            sheet.dismiss();
            if (exit) {
                GlobalEventBus.getInstance().post(new Main.ExitAppEvent());
            }
        });
    }
}
