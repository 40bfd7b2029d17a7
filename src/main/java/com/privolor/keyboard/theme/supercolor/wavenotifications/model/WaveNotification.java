/*
 * Holds one notification's display data and fills in its title and subtitle lazily from the
 * translations list. getTitle and getSubtitle call findContentForDefaultLocale when their field is
 * unset. That method picks the translation whose language matches the device's default locale
 * language, or else the first one, and writes both fields so later calls reuse them. With no
 * translations, both become empty strings.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications.model;

import android.util.Log;

import com.privolor.keyboard.theme.utils.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WaveNotification implements Serializable
{
	/**
	 * Since equals isn't overridden, isDefault is true only for this exact instance, not for a
	 * copy with the same fields.
	 */
	public static final WaveNotification EMPTY = new WaveNotification();

	public static final List<String> SOURCE_KEYS = Arrays.asList("kb_theme", "app_screen", "other_app");
	public static final List<String> MORE_KEYS = Arrays.asList("more_themes");

	public String previewImg = "zerogravityanimatedkeyboard_preview_img_474_large.jpg";
	public boolean selected = false;

	public List<TextContent> translations = null;

	public String actionUrl;
	public String kind;
	public String badge;
	public String imageUrl;
	public String category;
	public String key;

	private String title;
	private String subtitle;
	private Map cache = new HashMap<>();

	public boolean isDefault()
	{
		return EMPTY.equals(this);
	}


	private void findContentForDefaultLocale()
	{
		if ( translations == null || translations.size() <= 0 )
		{
			Log.w("WaveNotification",
					"findContentForDefaultLocale - Empty translations, default to empty title, subtitle.");
			title = "";
			subtitle = "";
			return;
		}

		// Only the locale's language code is compared, so devices set to en-GB and en-US look for
		// the same translation.
		String defaultLanguage = Locale.getDefault().getLanguage();
		for (TextContent translation : translations)
		{
			if ( defaultLanguage.equals(translation.getLanguage()) )
			{
				title = translation.getTitle();
				subtitle = translation.getSubtitle();
				return;
			}
		}
		Log.w("WaveNotification",
				"findContentForDefaultLocale - No translation found for language " + defaultLanguage +
						". Using first translation as default.");
		TextContent firstTranslation = translations.get(0);
		title = firstTranslation.getTitle();
		subtitle = firstTranslation.getSubtitle();
	}

	public String getTitle()
	{
		if ( StringUtils.isEmpty(title) )
		{
			findContentForDefaultLocale();
		}
		return title;
	}

	public String getSubtitle()
	{
		// Unlike getTitle, this lookup runs only for null, so an empty subtitle found earlier is
		// returned as it is.
		if ( subtitle == null )
		{
			findContentForDefaultLocale();
		}
		return subtitle;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}


}
