/*
 * Steps through a list of texts as a ring, found by linear search.
 */
package t;

/** Escolhe o próximo texto de uma lista, em volta. */
public final class TextPicker {

    private TextPicker() {}

    /** O item depois de current (depois do último vem o primeiro); o primeiro quando current não está na lista. */
    public static String next(String[] list, String current) {
        for (int i = 0; i < list.length; i++) {
            // With {"a","b","c"} and "c", i is 2, and (2 + 1) % 3 is 0, so "a" comes back.
            if (list[i].equals(current)) return list[(i + 1) % list.length];
        }
        return list[0];
    }
}
