/*
 * Wraps one lazily created ProgressDialog: show builds it on first use and only changes the
 * message on later calls.
 */
package com.privolor.keyboard.theme.ui.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal progress dialog with a message, shown while content is fetched.
 */
public class LoadingDialog {
    private final Context context;
    private ProgressDialog dialog;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public void show(String message) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            // Not cancelable, so the back key cannot close it; only dismiss can.
            dialog.setCancelable(false);
        }
        dialog.setMessage(message);
        dialog.show();
    }

    public void dismiss() {
        // Does nothing when show was never called or the dialog is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
