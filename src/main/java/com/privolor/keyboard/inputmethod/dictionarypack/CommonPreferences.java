package com.privolor.keyboard.inputmethod.dictionarypack;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The dictionary settings the keyboard reads: the selected language, by name and by locale code,
 * and the word list being downloaded.
 */
public final class CommonPreferences {

    /** The code of no language: the keyboard types without a dictionary. */
    public static final String NO_LANGUAGE = "zz";

    private static final String PREFERENCES_NAME = "dictionary_settings";
    private static final String SELECTED_LANGUAGE_NAME = "selected_language_name";
    private static final String SELECTED_LANGUAGE_CODE = "selected_language_code";
    private static final String DOWNLOADING_WORDLIST_ID = "downloading_wordlist_id";

    /**
     * The installed word lists of the language list, as its rows show them; deleting the selected
     * language selects the first of the others.
     */
    public static final List<WordListPreference> installedWordLists = new ArrayList<>();

    private CommonPreferences() {
    }

    public static SharedPreferences getCommonPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getSelectedLanguageName(SharedPreferences prefs) {
        return prefs.getString(SELECTED_LANGUAGE_NAME, "");
    }

    public static String getSelectedLanguageCode(SharedPreferences prefs) {
        return prefs.getString(SELECTED_LANGUAGE_CODE, NO_LANGUAGE);
    }

    public static void setSelectedLanguageName(SharedPreferences prefs, String name) {
        prefs.edit().putString(SELECTED_LANGUAGE_NAME, name).apply();
    }

    public static void setSelectedLanguageCode(SharedPreferences prefs, String code) {
        prefs.edit().putString(SELECTED_LANGUAGE_CODE, code).apply();
    }

    public static void setDownloadingWordListId(SharedPreferences prefs, String wordlistId) {
        prefs.edit().putString(DOWNLOADING_WORDLIST_ID, wordlistId).apply();
    }
}
