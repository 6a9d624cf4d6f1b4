/*
 * Builds text around a formatted number by appending to a StringBuilder; appendFormatted changes
 * the prefix builder it is given in place, so reusing that builder repeats the earlier text, and
 * builderOf makes a fresh builder to pass in.
 */
package format;

import java.text.NumberFormat;

/** Text built around a formatted number. */
public final class NumberText {
    private NumberText() {}

    /** prefix + the value in that format + suffix. */
    public static String appendFormatted(NumberFormat format, double value, StringBuilder prefix, String suffix) {
        return prefix.append(format.format(value)).append(suffix).toString();
    }

    public static StringBuilder builderOf(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
