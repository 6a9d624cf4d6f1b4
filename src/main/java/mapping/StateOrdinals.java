package mapping;

/** The Now card's kinds in the order its text switch takes them: 0 driving … 5 low battery; -1 otherwise. */
public final class StateOrdinals {
    private StateOrdinals() {}

    public static int indexOf(int state) {
        return state >= 0 && state <= 5 ? state : -1;
    }
}
