/*
 * Holds the image and video URLs of one carousel entry. Each value comes from a keyboard theme, a
 * live wallpaper or a call screen through the matching from() factory. The private constructor
 * makes these factories the only way to build one. Either URL may be empty or null: the adapter
 * then skips the image load or reports a video error.
 */
package com.privolor.keyboard.theme.supercolor.videocarousel;

import android.content.Context;

import com.privolor.keyboard.data.CallScreen;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.livewallpaper.data.AppAttrib;

/**
 * One item of a video carousel: a preview image, shown until its preview video plays.
 */
public class VideoCarouselItem {
    /**
     * Both URLs are set once in the constructor and only read afterwards.
     */
    private final String previewImageUrl;
    private final String previewVideoUrl;

    /**
     * Private, so instances come only from the three from() factories below.
     */
    private VideoCarouselItem(String previewImageUrl, String previewVideoUrl) {
        this.previewImageUrl = previewImageUrl;
        this.previewVideoUrl = previewVideoUrl;
    }

    public static VideoCarouselItem from(Context context, ThemeAttrib theme) {
        return new VideoCarouselItem(theme.previewImage, theme.previewVideo);
    }

    public static VideoCarouselItem from(Context context, AppAttrib wallpaper) {
        return new VideoCarouselItem(wallpaper.preview_img, wallpaper.preview_video);
    }

    public static VideoCarouselItem from(Context context, CallScreen callScreen) {
        return new VideoCarouselItem(callScreen.getPreview(), callScreen.getPreviewVideo());
    }

    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    public String getPreviewVideoUrl() {
        return previewVideoUrl;
    }
}
