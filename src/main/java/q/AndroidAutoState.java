package q;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class AndroidAutoState {
    public static String summary() { return ""; }
}
