/*
 * Holds one fixed public array of twelve int values, shared as a static constant.
 */
package com.privolor.keyboard.theme.utils;

public class Funnies {
    public static final int[] texts = {2131952419, 2131952423, 2131952424, 2131952425, 2131952426, 2131952427,
            2131952428, 2131952429, 2131952430, 2131952420, 2131952421, 2131952422};
}
