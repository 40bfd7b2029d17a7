// Stand-in for the discrete-scrollview library's Pivot: where an item is scaled from, as a fraction of its size.
package com.yarolegovich.discretescrollview.transform;

public class Pivot {
    public enum X {
        LEFT(0f), CENTER(0.5f), RIGHT(1f);

        final float fraction;

        X(float fraction) {
            this.fraction = fraction;
        }
    }

    public enum Y {
        TOP(0f), CENTER(0.5f), BOTTOM(1f);

        final float fraction;

        Y(float fraction) {
            this.fraction = fraction;
        }
    }
}
