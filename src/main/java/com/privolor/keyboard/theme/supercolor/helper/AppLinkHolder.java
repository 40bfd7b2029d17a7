package com.privolor.keyboard.theme.supercolor.helper;

import android.net.Uri;

import com.facebook.applinks.AppLinkData;

/**
 * The target link of a Facebook app link, as handed on to the screens that wait for it.
 */
public class AppLinkHolder {
    public final Uri targetUri;

    private AppLinkHolder(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public static AppLinkHolder from(AppLinkData appLinkData) {
        return new AppLinkHolder(appLinkData.getTargetUri());
    }
}
