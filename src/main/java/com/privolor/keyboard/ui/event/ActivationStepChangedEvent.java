package com.privolor.keyboard.ui.event;

/**
 * Posted on GlobalEventBus when the keyboard has just been enabled, so the next step (choosing it
 * as the default) can follow.
 */
public class ActivationStepChangedEvent {
}
