package com.privolor.keyboard.theme.supercolor.callscreen;

import androidx.lifecycle.ViewModel;

/**
 * The call screen carousel's view model; the screen creates it and keeps no state in it yet.
 */
public class CallerThemesViewModel extends ViewModel {
}
