package l;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class CarPlayState {
    public static Boolean forced;
    public static String status = "";
}
