package com.privolor.keyboard.theme;

import com.squareup.otto.Bus;

/**
 * The app-wide Otto bus. Events are posted and received on the main thread.
 */
public final class GlobalEventBus {
    private static final Bus BUS = new Bus();

    private GlobalEventBus() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    public static void register(Object subscriber) {
        BUS.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        BUS.unregister(subscriber);
    }
}
