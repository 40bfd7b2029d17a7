package com.privolor.livewallpaper.events;

/**
 * Asks the call screen carousel to apply its selected call screen.
 */
public class OnApplyCallscreen {
}
