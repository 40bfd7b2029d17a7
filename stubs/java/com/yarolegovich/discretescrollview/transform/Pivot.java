// Stand-in for the discrete-scrollview library's Pivot: where an item is scaled from, as a fraction of its size.
package com.yarolegovich.discretescrollview.transform;

public class Pivot {
    public enum X {
        CENTER(0.5f);

        final float fraction;

        X(float fraction) {
            this.fraction = fraction;
        }
    }

    public enum Y {
        CENTER(0.5f);

        final float fraction;

        Y(float fraction) {
            this.fraction = fraction;
        }
    }
}
