package com.privolor.keyboard.ui;

/**
 * Posted on GlobalEventBus by the keyboard about its window: "window.visible", "window.hiding",
 * "window.hidden".
 */
public class KeyboardEvent {
    public final String type;

    public KeyboardEvent(String type) {
        this.type = type;
    }
}
