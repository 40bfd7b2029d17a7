package com.privolor.keyboard.theme.supercolor.videocarousel;

/**
 * Told by VideoCarouselAdapter how the item at an adapter position loaded.
 */
public interface ResourceLoadedListener {
    void onResourceLoaded(int position, ResourceLoadedState state);
}
