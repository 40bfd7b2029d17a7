/*
 * Posts a new ActivationStep.InputMethodChanged event on each broadcast it gets. Neither the
 * intent nor the context is read, so any broadcast delivered here counts as an input method
 * change.
 */
package com.privolor.keyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.utils.ActivationStep;

/**
 * Receives ACTION_INPUT_METHOD_CHANGED and posts it on GlobalEventBus.
 */
public class InputMethodChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GlobalEventBus.getInstance().post(new ActivationStep.InputMethodChanged());
    }
}
