package l;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class WifiDirect {
    public static String status = "";
}
