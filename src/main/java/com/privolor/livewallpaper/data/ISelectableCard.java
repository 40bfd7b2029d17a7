package com.privolor.livewallpaper.data;

import android.content.Context;

/**
 * Something that can be the one currently applied.
 */
public interface ISelectableCard {
    boolean isSelected(Context context);
}
