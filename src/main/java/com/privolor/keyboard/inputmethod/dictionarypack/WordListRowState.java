package com.privolor.keyboard.inputmethod.dictionarypack;

import java.util.HashMap;
import java.util.Map;

/**
 * The open row of the dictionary list, shared by all its word lists: a tap opens a row and shows
 * its action button; the status that button was shown for is kept with it.
 */
public class WordListRowState {

    private final Map<String, Integer> openRows = new HashMap<>();

    public void closeAll() {
        openRows.clear();
    }

    /** The status the open row's button was shown for. */
    public int getStatus(String wordlistId) {
        Integer status = openRows.get(wordlistId);
        return status == null ? 0 : status;
    }

    public boolean isOpen(String wordlistId) {
        return openRows.containsKey(wordlistId);
    }

    public void setOpen(String wordlistId, int status) {
        openRows.put(wordlistId, status);
    }
}
