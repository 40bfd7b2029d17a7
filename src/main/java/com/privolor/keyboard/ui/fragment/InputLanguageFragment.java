/*
 * BaseFragment inflates the layout, and this fragment fills a DictionaryListAdapter with a plain
 * header Preference followed by one WordListPreference per locale in the dictionary_locales array.
 * Every row shares one WordListRowState. A change in any row redraws the whole list.
 */
package com.privolor.keyboard.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.Preference;

import com.privolor.keyboard.inputmethod.dictionarypack.CommonPreferences;
import com.privolor.keyboard.inputmethod.dictionarypack.WordListPreference;
import com.privolor.keyboard.inputmethod.dictionarypack.WordListRowState;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.ITitleProvider;
import com.privolor.keyboard.ui.adapter.DictionaryListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboard's languages, each with its dictionary to download, select or delete.
 */
public class InputLanguageFragment extends BaseFragment implements ITitleProvider {

    public static final String TAG = "InputLanguageFragment";

    /**
     * Shared by every word list row that buildItems creates; it lives as long as the fragment.
     */
    private final WordListRowState rowState = new WordListRowState();
    private DictionaryListAdapter adapter;

    public static InputLanguageFragment newInstance() {
        return new InputLanguageFragment();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_input_language;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast needs the root view of the layout to be a ListView.
        ListView listView = (ListView) super.onCreateView(inflater, container, savedInstanceState);
        adapter = new DictionaryListAdapter(getContext(), buildItems(getContext()));
        listView.setAdapter(adapter);
        return listView;
    }

    /**
     * A header, then a word list for each of the keyboard's languages. The rows collect the
     * installed ones afresh.
     */
    private List<Preference> buildItems(Context context) {
        // A static list, emptied here before any row of this build exists.
        CommonPreferences.installedWordLists.clear();
        List<Preference> items = new ArrayList<>();
        Preference header = new Preference(context);
        header.setTitle(R.string.dictionaries_header);
        items.add(header);
        // Rows follow the order of the dictionary_locales array, after the header at index 0.
        for (String locale : context.getResources().getStringArray(R.array.dictionary_locales)) {
            WordListPreference wordList = new WordListPreference(context, rowState, locale);
            // The lambda reads the adapter field only when it fires, which is after onCreateView
            // has assigned it. Returning true accepts the change.
            wordList.setOnPreferenceChangeListener((preference, status) -> {
                adapter.notifyDataSetChanged();
                return true;
            });
            items.add(wordList);
        }
        return items;
    }
}
