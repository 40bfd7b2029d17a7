/*
 * Read-only value with getters only; it is Serializable so it can be carried inside a serialized
 * object such as a Bundle argument.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications.model;

import java.io.Serializable;

/**
 * A notification's title and subtitle in one language.
 */
public class TextContent implements Serializable {
    private String language;
    private String title;
    private String subtitle;

    public String getLanguage() {
        return language;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
