package com.privolor.keyboard.ui;

/**
 * Posted on GlobalEventBus when a setting changed, asking the keyboard to reload its settings.
 */
public class ReinitEvent {

    public enum Type {
        /** Everything the keyboard reads from the settings. */
        global
    }

    public final Type type;

    public ReinitEvent(Type type) {
        this.type = type;
    }
}
