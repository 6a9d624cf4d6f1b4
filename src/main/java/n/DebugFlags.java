package n;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class DebugFlags {
    public static int changeCount, frontPadX, frontPadY;
    public static void apply() {}
}
