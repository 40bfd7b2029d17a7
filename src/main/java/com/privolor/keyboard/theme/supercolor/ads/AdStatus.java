package com.privolor.keyboard.theme.supercolor.ads;

/**
 * The state of a full-screen ad, as its loader reports it.
 */
public enum AdStatus {
    LOADING, READY, ERROR, SHOWING, CLOSED
}
