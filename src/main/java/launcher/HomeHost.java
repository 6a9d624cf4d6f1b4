/*
 * Gives panels and cards one way back to the home: run keyed actions, pick localized text, show
 * notices, refuse while moving.
 */
package launcher;

/** The home as its panels and cards see it: actions by key, texts in the app's language, short notices. */
public interface HomeHost {
    void handleAction(String action, int step);

    String pickLocalized(String pt, String es, String en);

    void showToast(String message);

    boolean rejectIfMoving();
}
