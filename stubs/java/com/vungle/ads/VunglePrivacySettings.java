// Stand-in for Vungle's VunglePrivacySettings (the ad network is not rebuilt): logs what it is given.
package com.vungle.ads;

import android.util.Log;

public class VunglePrivacySettings {
    public static void setGDPRStatus(boolean optIn, String consentMessageVersion) {
        Log.i("Vungle", "GDPR consent " + optIn + " (" + consentMessageVersion + ")");
    }
}
