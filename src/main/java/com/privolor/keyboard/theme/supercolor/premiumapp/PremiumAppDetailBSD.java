package com.privolor.keyboard.theme.supercolor.premiumapp;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The premium app's detail sheet. Its content comes with a later issue.
 */
public class PremiumAppDetailBSD extends BottomSheetDialogFragment {
}
