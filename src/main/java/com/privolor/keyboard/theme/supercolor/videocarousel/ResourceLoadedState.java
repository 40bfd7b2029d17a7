package com.privolor.keyboard.theme.supercolor.videocarousel;

/**
 * Whether a carousel item's preview video started playing or failed to.
 */
public enum ResourceLoadedState {
    Loaded,
    Error
}
