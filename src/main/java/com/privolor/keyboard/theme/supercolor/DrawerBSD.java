package com.privolor.keyboard.theme.supercolor;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The home screen's menu sheet. Its content comes with a later issue.
 */
public class DrawerBSD extends BottomSheetDialogFragment {
}
