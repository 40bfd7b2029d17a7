package com.privolor.keyboard.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft keyboard for the keyboard previews. init keeps only the application context;
 * reset forgets it, so show does nothing until the next init.
 */
public class SoftKeyboardManager {
    private static final SoftKeyboardManager INSTANCE = new SoftKeyboardManager();

    private Context context;

    public static SoftKeyboardManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void reset() {
        context = null;
    }

    public void show() {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
