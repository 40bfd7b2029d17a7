/*
 * Pairs the pack shown on one page with whether that page's part is applied, a flag the picker
 * updates in place.
 */
package com.privolor.keyboard.theme.ui.combo;

import com.privolor.keyboard.http.KeyboardWallpaperCallscreenPair;

public class ComboListItem
{
	public KeyboardWallpaperCallscreenPair pair;
	public boolean applied;


	ComboListItem(KeyboardWallpaperCallscreenPair pair, boolean applied)
	{
		this.pair = pair;
		this.applied = applied;
	}
}
