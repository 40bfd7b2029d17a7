/*
 * Static factory for a java.util.StringJoiner built from a delimiter, prefix and suffix.
 */
package app.text;

import java.util.StringJoiner;

public abstract class StringJoiners {
    public static StringJoiner newJoiner(
            CharSequence delimiter,
            CharSequence prefix,
            CharSequence suffix) {
        // A null argument makes StringJoiner throw NullPointerException.
        return new StringJoiner(delimiter, prefix, suffix);
    }
}
