package com.privolor.keyboard.data;

import com.privolor.keyboard.theme.utils.StringUtils;

import java.io.Serializable;

/**
 * A keyboard theme of the server's catalogue.
 */
public class ThemeAttrib implements Serializable {
    public String shortname;
    public String packageName;
    public String previewImage;
    public String previewVideo;
    /**
     * Set by the app for the theme that the server config pairs with it.
     */
    public boolean isPaired;

    /**
     * Themes that come without a package name live under the theme package prefix.
     */
    public String getPackageName() {
        return StringUtils.isNotEmpty(packageName) ? packageName
                : ConfigManager.THEME_WAVE_PACKAGE_SUFFIX + "." + shortname;
    }
}
