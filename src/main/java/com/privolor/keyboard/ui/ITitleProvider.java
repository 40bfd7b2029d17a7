package com.privolor.keyboard.ui;

/**
 * Marks a screen fragment that names itself: its host shows the screen's title, not the fragment.
 */
public interface ITitleProvider {
}
