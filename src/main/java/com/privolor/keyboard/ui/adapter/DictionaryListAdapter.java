package com.privolor.keyboard.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.Preference;

import com.privolor.keyboard.inputmethod.dictionarypack.ButtonSwitcher;
import com.privolor.keyboard.inputmethod.dictionarypack.CommonPreferences;
import com.privolor.keyboard.inputmethod.dictionarypack.DictionaryDownloadProgressBar;
import com.privolor.keyboard.inputmethod.dictionarypack.WordListPreference;
import com.privolor.keyboard.theme.supercolor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for the dictionary list. Each row shows either a WordListPreference entry or a plain
 * Preference header. Row views are reused, so getView sets the visibility of every widget on each
 * bind.
 */
public class DictionaryListAdapter extends BaseAdapter {

    private static final String logTag = "DictionaryListAdapter";
    private final EnableButtonClick enableButtonListener = new EnableButtonClick();
    private final OnWordListPreferenceClick itemClickListener = new OnWordListPreferenceClick();
    private final OnActionButtonClick actionButtonListener = new OnActionButtonClick();
    private List items;
    private LayoutInflater inflater;
    private Context context;
    private WordListPreference selectedPreference;

    private SharedPreferences preferences;

    private ArrayList languagesWithoutDict;
    private String clientId;

    public DictionaryListAdapter(final Context context, List arrayList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Languages in this array show the no-dictionaries message instead of the status text.
        languagesWithoutDict = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.languagesNoDict)));
        clientId = context.getString(R.string.dictionary_pack_client_id);
        preferences = CommonPreferences.getCommonPreferences(context);
        updateItems(arrayList);
    }

    /**
     * Needs selectedPreference to be set. Deletes files in the app files directory whose name
     * starts with the language plus "__", ignoring case, e.g. "en_US__main.dict" for "en_US".
     */
    private void removeSelectedDictionary() {
        selectedPreference.markDeleted();
        File[] listFiles = context.getFilesDir().listFiles();
        String language = selectedPreference.locale.toString();
        for (File file : listFiles) {
            String name = file.getName();
            if (name.toLowerCase().startsWith(language.toLowerCase() + "__")) {
                context.deleteFile(file.getName());
            }
            if (name.equalsIgnoreCase("dicts")) {
                File[] listFiles1 = file.listFiles();
                for (File file1 : listFiles1) {
                    String name1 = file1.getName();
                    if (name1.equalsIgnoreCase(language)) {
                        file1.delete();
                    }
                }
            }
        }
        SharedPreferences pref = CommonPreferences.getCommonPreferences(context);
        String oldLang = CommonPreferences.getSelectedLanguageCode(pref);
        // The removed language leaves installedWordLists. Only when it is the stored one, "zz" is
        // stored and, if installedWordLists still has entries, the title and locale of its first one.
        CommonPreferences.installedWordLists.remove(selectedPreference);
        if (oldLang.equalsIgnoreCase(language)) {
            CommonPreferences.setSelectedLanguageCode(pref, "zz");
            if (CommonPreferences.installedWordLists.size() > 0) {
                String l = CommonPreferences.installedWordLists.get(0).getTitle().toString();
                CommonPreferences.setSelectedLanguageName(preferences, l);
                CommonPreferences.setSelectedLanguageCode(pref, CommonPreferences.installedWordLists.get(0).locale);
            }
        }
    }

    private void startSelectedDownload() {
        selectedPreference.startDownload();
    }

    private void cancelSelectedDownload() {
        selectedPreference.cancelDownload();
    }

    private int resolveAction(int i) {
        return selectedPreference.getActionForStatus(i);
    }

    /**
     * Counts only WordListPreference entries whose status is 3. It returns true for exactly one, so
     * zero or several give false.
     */
    private boolean isSingleActiveEntry(List<Preference> list) {
        int activeDictionaries = 0;
        for (Preference pref : list) {
            if (pref instanceof WordListPreference)
                if (((WordListPreference) pref).status == WordListPreference.STATUS_INSTALLED) {
                    activeDictionaries++;
                }
        }
        return activeDictionaries == 1;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Keeps every plain Preference, but only those WordListPreference entries whose status is 1, 2
     * or 3. A null list leaves items untouched.
     */
    public void updateItems(List list) {
        if (list == null) {
            return;
        }
        // Filtering into a temporary list first means items is cleared only after the input has
        // been fully read. The same items instance is then refilled.
        List arrayList = new ArrayList();
        for (int i = 0; i < list.size(); ++i) {
            Preference pref = (Preference) list.get(i);
            if (pref instanceof WordListPreference) {
                int status = ((WordListPreference) pref).status;
                if (status == WordListPreference.STATUS_AVAILABLE || status == WordListPreference.STATUS_DOWNLOADING
                        || status == WordListPreference.STATUS_INSTALLED) {
                    arrayList.add(pref);
                }
            } else {
                arrayList.add(pref);
            }
        }
        if (items == null) {
            items = new ArrayList();
        }
        items.clear();
        items.addAll(arrayList);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View inflateView = view;
        if (view == null) {
            inflateView = inflater.inflate(R.layout.dictionaryitemavailable, viewGroup, false);
        }
        TextView title = inflateView.findViewById(R.id.title);
        TextView desc = inflateView.findViewById(R.id.summary);
        RadioButton enableButton = inflateView.findViewById(R.id.buttonLanguages);
        ImageButton deleteButton = inflateView.findViewById(R.id.delete_dict);
        DictionaryDownloadProgressBar mDictionaryDownloadProgressBar =
                inflateView.findViewById(R.id.dictionary_line_progress_bar);
        ButtonSwitcher buttonSwitcher = inflateView.findViewById(R.id.wordlist_button_switcher);
        Preference item = (Preference) items.get(position);
        boolean isWordListPref = item instanceof WordListPreference;
        if (isWordListPref) {
            WordListPreference wlistPref = (WordListPreference) item;
            title.setText(wlistPref.getTitle());
            if (languagesWithoutDict.contains(wlistPref.getTitle().toString()))
                desc.setText(context.getResources().getString(R.string.no_dictionaries_available));
            else
                desc.setText(wlistPref.getStatusDescription(wlistPref.status));

            // The progress bar shows only while status is 2. In that state the description is hidden
            // and setDownloadingWordListId gets the word list id on every bind.
            mDictionaryDownloadProgressBar.setIds(clientId, wlistPref.wordlistId);
            mDictionaryDownloadProgressBar.setMax(wlistPref.fileSize);
            mDictionaryDownloadProgressBar.setVisibility(
                    (WordListPreference.STATUS_DOWNLOADING == wlistPref.status) ? View.VISIBLE : View.GONE);

            if (wlistPref.status == WordListPreference.STATUS_DOWNLOADING) {
                desc.setVisibility(View.GONE);
                mDictionaryDownloadProgressBar.onAttachedToWindow();
                CommonPreferences.setDownloadingWordListId(preferences,
                        wlistPref.wordlistId);
            } else {
                desc.setVisibility(View.VISIBLE);
            }

            buttonSwitcher.setRowState(wlistPref.rowState);

            // When rowState holds a code for wordlistId that differs from status, the switcher and
            // rowState are both reset to status, so later binds agree. With no code the switcher
            // shows 0.
            if (wlistPref.rowState.isOpen(wlistPref.wordlistId)) {
                final int swCode = wlistPref.rowState.getStatus(wlistPref.wordlistId);
                buttonSwitcher.setStatusAndUpdateVisuals(wlistPref.getButtonStatusForStatus(swCode));
                if (swCode != wlistPref.status) {
                    buttonSwitcher.setStatusAndUpdateVisuals(wlistPref.getButtonStatusForStatus(wlistPref.status));
                    wlistPref.rowState.setOpen(wlistPref.wordlistId, wlistPref.status);
                }
            } else {
                buttonSwitcher.setStatusAndUpdateVisuals(ButtonSwitcher.STATUS_NO_BUTTON);
            }

            buttonSwitcher.setInternalOnClickListener(actionButtonListener);

            // For status of 3, the radio and delete buttons replace the title, description and
            // switcher. The radio text must be getTitle(), because EnableButtonClick matches entries by
            // that text.
            if (wlistPref.status == WordListPreference.STATUS_INSTALLED) {
                enableButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                buttonSwitcher.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
                desc.setVisibility(View.GONE);
                enableButton.setText(wlistPref.getTitle());
                enableButton.setOnClickListener(enableButtonListener);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The button's grandparent is the row, and the row's parent must be the
                        // ListView. Adding the first visible position turns a child index into an
                        // adapter index, e.g. child 2 with first visible 5 gives item 7.
                        ViewParent view_parent = view.getParent().getParent().getParent();
                        if (!(view_parent instanceof ListView)) {
                            return;
                        }

                        ListView listView = (ListView) view_parent;
                        int clickedViewPosition = listView.indexOfChild((ViewGroup) view.getParent().getParent());
                        int itemPosition = listView.getFirstVisiblePosition() + clickedViewPosition;
                        Preference pref = (Preference) items.get(itemPosition);

                        if (!(pref instanceof WordListPreference)) {
                            return;
                        }
                        selectedPreference = (WordListPreference) pref;
                        removeSelectedDictionary();
                        Iterator<Preference> it = items.iterator();
                        while (it.hasNext()) {
                            Preference object = it.next();
                            if (!(object instanceof WordListPreference)) {
                                continue;
                            }
                            WordListPreference pref2 = (WordListPreference) object;
                            if (pref2.rowState.isOpen(pref2.wordlistId)) {
                                pref2.rowState.closeAll();
                            }
                        }
                        notifyDataSetChanged();
                    }
                });
                // The radio is checked when getTitle() equals the stored value or this is the only entry
                // with status of 3. In the second case both stored values are rewritten on every bind.
                boolean isSingleActiveEntry = isSingleActiveEntry(items);
                if (wlistPref.getTitle().equals(CommonPreferences.getSelectedLanguageName(preferences)) || isSingleActiveEntry) {
                    //Set preferences
                    if (isSingleActiveEntry) {
                        CommonPreferences.setSelectedLanguageName(preferences,
                                wlistPref.getTitle().toString());
                        CommonPreferences.setSelectedLanguageCode(preferences,
                                wlistPref.locale.toString());
                    }
                    enableButton.setChecked(true);
                } else {
                    enableButton.setChecked(false);
                }

                // Collects each bound entry with status of 3 once. removeSelectedDictionary picks the
                // replacement language from this list.
                if (CommonPreferences.installedWordLists.contains(wlistPref) == false) {
                    CommonPreferences.installedWordLists.add(wlistPref);
                }
            } else {
                enableButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                buttonSwitcher.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);
            }

            inflateView.setOnClickListener(itemClickListener);
        } else {
            // Header rows hide every control and show only the title.
            mDictionaryDownloadProgressBar.setVisibility(View.GONE);
            enableButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            buttonSwitcher.setVisibility(View.GONE);
            desc.setVisibility(View.GONE);
            title.setText(item.getTitle());
            title.setVisibility(View.VISIBLE);
        }

        return inflateView;
    }

    /**
     * Selects the entry whose getTitle() equals the radio text. Storing the text and notifyDataSetChanged
     * run once per WordListPreference, not once overall. With no match, selectedPreference keeps
     * its earlier value.
     */
    private class EnableButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            RadioButton rb = (RadioButton) view;
            String langName = rb.getText().toString();
            Iterator<Preference> it = items.iterator();
            while (it.hasNext()) {
                Preference item = it.next();
                if (item instanceof WordListPreference) {
                    WordListPreference wordListItem = (WordListPreference) item;
                    //Set preferences
                    if (wordListItem.getTitle().equals(langName)) {
                        selectedPreference = wordListItem;
                    }
                    CommonPreferences.setSelectedLanguageName(preferences,
                            langName);

                    notifyDataSetChanged();
                }
            }
            if (selectedPreference.locale != null)
                CommonPreferences.setSelectedLanguageCode(preferences,
                        selectedPreference.locale.toString());
        }
    }

    /**
     * Acts on the selectedPreference last set by a row or radio click. getActionForStatus(status)
     * picks the action: 1 cancels and rebinds, 2 starts a download, 3 removes. Only 1 calls
     * notifyDataSetChanged, and unknown values are only logged.
     */
    private class OnActionButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final int action = resolveAction(selectedPreference.status);
            switch (action) {
                case WordListPreference.ACTION_CANCEL:
                    cancelSelectedDownload();
                    notifyDataSetChanged();
                    break;
                case WordListPreference.ACTION_DOWNLOAD:
                    startSelectedDownload();
                    break;
                case WordListPreference.ACTION_DELETE:
                    removeSelectedDictionary();
                    break;
                default:
                    Log.e(logTag, "Unknown menu item pressed");
            }
        }
    }

    /**
     * Selects the clicked row's entry and records wordlistId with status in rowState. It then
     * updates the visible switchers directly instead of rebinding: the clicked row gets
     * getButtonStatusForStatus(status) and every other row gets 0.
     */
    private class OnWordListPreferenceClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ViewParent view_parent = view.getParent();
            if (!(view_parent instanceof ListView)) {
                return;
            }

            ListView listView = (ListView) view_parent;
            int clickedViewPosition = listView.indexOfChild(view);
            int itemPosition = listView.getFirstVisiblePosition() + clickedViewPosition;

            Preference pref = (Preference) items.get(itemPosition);
            if (!(pref instanceof WordListPreference)) {
                return;
            }

            selectedPreference = (WordListPreference) pref;
            selectedPreference.rowState.closeAll();

            selectedPreference.rowState.setOpen(selectedPreference.wordlistId, selectedPreference.status);

            int startIndex = 0;
            // endIndex is the number of visible rows minus one and the loop includes it. For
            // example, first visible 4 and last 9 visit children 0 to 5.
            int endIndex = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
            while (true) {
                if (startIndex > endIndex) {
                    return;
                }

                View childView = listView.getChildAt(startIndex);
                ButtonSwitcher buttonSwitcher =
                        childView.findViewById(R.id.wordlist_button_switcher);
                if (startIndex == clickedViewPosition) {
                    buttonSwitcher.setStatusAndUpdateVisuals(selectedPreference.getButtonStatusForStatus(selectedPreference.status));
                } else {
                    if (buttonSwitcher != null) {
                        buttonSwitcher.setStatusAndUpdateVisuals(ButtonSwitcher.STATUS_NO_BUTTON);
                    }
                }
                startIndex += 1;
            }
        }
    }
}
