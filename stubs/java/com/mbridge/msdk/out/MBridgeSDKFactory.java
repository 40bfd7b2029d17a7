// Stand-in for Mintegral's MBridgeSDKFactory (the ad network is not rebuilt): its SDK logs what it is given.
package com.mbridge.msdk.out;

import android.content.Context;
import android.util.Log;

public class MBridgeSDKFactory {
    private static final MBridgeSDK SDK = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return SDK;
    }

    public static class MBridgeSDK {
        public void setConsentStatus(Context context) {
            Log.i("Mintegral", "consent status set");
        }
    }
}
