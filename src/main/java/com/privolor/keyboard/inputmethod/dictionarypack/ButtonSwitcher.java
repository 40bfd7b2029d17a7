/*
 * Holds a single Button in a FrameLayout and restyles it per status code.
 * setStatusAndUpdateVisuals picks the label and background colour, or hides the button.
 * WordListPreference.getButtonStatusForStatus maps a dictionary status to these codes. The
 * listener from setInternalOnClickListener is set straight on the inner button.
 */
package com.privolor.keyboard.inputmethod.dictionarypack;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The action button of a dictionary row: Download, Cancel or Delete, or none.
 */
public class ButtonSwitcher extends FrameLayout {

    public static final int STATUS_NO_BUTTON = 0;
    public static final int STATUS_DOWNLOAD = 1;
    public static final int STATUS_CANCEL = 2;
    public static final int STATUS_DELETE = 3;

    private final Button button;
    private WordListRowState rowState;

    public ButtonSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new Button(context);
        button.setTextColor(getResources().getColor(R.color.white));
        addView(button);
        // Starts hidden, so a row shows no button until a status is set.
        setStatusAndUpdateVisuals(STATUS_NO_BUTTON);
    }

    /** The row state of the list this switcher's row belongs to. */
    public void setRowState(WordListRowState rowState) {
        this.rowState = rowState;
    }

    public void setStatusAndUpdateVisuals(int status) {
        switch (status) {
            case STATUS_DOWNLOAD:
                showButton(R.string.dictionary_download, R.color.button_download);
                break;
            case STATUS_CANCEL:
                showButton(R.string.dictionary_cancel, R.color.button_cancel);
                break;
            case STATUS_DELETE:
                showButton(R.string.dictionary_delete, R.color.button_delete);
                break;
            // Any other value, STATUS_NO_BUTTON included, hides the button with GONE, so it takes
            // no room in the row. Its last text and colour are kept.
            default:
                button.setVisibility(GONE);
        }
    }

    private void showButton(int textResId, int colorResId) {
        button.setText(textResId);
        button.setBackgroundColor(getResources().getColor(colorResId));
        button.setVisibility(VISIBLE);
    }

    public void setInternalOnClickListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
