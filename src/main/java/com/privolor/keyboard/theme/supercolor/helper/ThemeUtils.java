package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.Constants;

/**
 * What this theme app is: its theme's short name, its package, the kind of content it asks the
 * server for, and the premium app it promotes.
 */
public class ThemeUtils {
    private static final String SHORT_NAME = "supercolor";
    private static final String CONTENT_TYPE = "kb";

    public static String getShortName() {
        return SHORT_NAME;
    }

    public static String getAppPackageName() {
        return R.class.getPackage().getName();
    }

    /**
     * The content type the server filters its catalogues by.
     */
    public static String getContentType() {
        return CONTENT_TYPE;
    }

    public static String getPremiumAppPackage(Context context) {
        return context.getString(R.string.premium_app_package);
    }

    /**
     * The store page of the premium app, ending with its "?id=" query.
     */
    public static String getPremiumAppStoreUrl(Context context) {
        return Constants.KEYBOARD_STORE_URL_PREFIX + getPremiumAppPackage(context);
    }
}
