package q;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class AmapWidgetState {
    public static boolean running;
}
