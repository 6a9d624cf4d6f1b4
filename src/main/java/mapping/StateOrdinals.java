/*
 * Maps a state code 1 through 6 to a zero-based index by subtracting one, and every other code,
 * including 0, to -1.
 */
package mapping;

/**
 * The Now card's kinds in the order its text switch takes them (0 driving, 1 charging, 2 plugged in, 3 suggestion,
 * 4 trip ended, 5 low battery) from NowCard.stateOf's codes (1 … 6); -1 otherwise (0 = nothing special).
 */
public final class StateOrdinals {
    private StateOrdinals() {}

    public static int indexOf(int state) {
        return state >= 1 && state <= 6 ? state - 1 : -1;
    }
}
