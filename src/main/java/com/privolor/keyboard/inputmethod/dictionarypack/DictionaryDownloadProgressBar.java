package com.privolor.keyboard.inputmethod.dictionarypack;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The progress of a word list's download: while shown and the download runs, it reads every
 * 100 ms how many bytes the download has written.
 */
public class DictionaryDownloadProgressBar extends ProgressBar {

    private static final long POLL_MILLIS = 100;

    private String clientId;
    private String wordlistId;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (WordListPreference.isDownloading(wordlistId)) {
                setProgress((int) WordListPreference.getPartialFile(getContext(), clientId, wordlistId).length());
                postDelayed(this, POLL_MILLIS);
            }
        }
    };

    public DictionaryDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIds(String clientId, String wordlistId) {
        this.clientId = clientId;
        this.wordlistId = wordlistId;
    }

    /** Public, as the list restarts the polling when it binds a row that is downloading. */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(poll);
        if (wordlistId != null && getVisibility() == VISIBLE) {
            post(poll);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(poll);
        super.onDetachedFromWindow();
    }
}
