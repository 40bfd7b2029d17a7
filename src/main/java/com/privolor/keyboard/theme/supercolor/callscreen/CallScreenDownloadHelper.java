package com.privolor.keyboard.theme.supercolor.callscreen;

import android.app.Activity;

/**
 * Call-screen downloads started from a screen; release stops those still running when the screen
 * stops. Main only creates and releases it: the downloads come with the call-screen screens.
 */
public class CallScreenDownloadHelper {

    public CallScreenDownloadHelper(Activity activity) {
    }

    public void release() {
    }
}
