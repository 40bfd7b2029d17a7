package com.privolor.keyboard.utils;

import android.view.View;
import android.view.ViewTreeObserver;

public class LayoutUtil {

    /**
     * Runs the action once, after the view's first layout, when its size is known.
     */
    public static void runAfterLayout(View view, Runnable action) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.run();
            }
        });
    }
}
