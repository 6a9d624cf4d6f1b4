/*
 * Appends middle and end to the given builder itself, then returns the combined text.
 */
package strings;

/** prefix + middle + end. */
public final class TextJoin {
    private TextJoin() {}

    public static String join(StringBuilder prefix, String middle, String end) {
        return prefix.append(middle).append(end).toString();
    }
}
