package com.privolor.livewallpaper.data;

import android.widget.ImageView;

import com.privolor.keyboard.IOnResult;

/**
 * Something that shows its preview image in a view and tells whether it loaded.
 */
public interface IPreviewLoader {
    void loadPreviewInto(ImageView view, IOnResult<Boolean> onFinishedLoading);
}
