package l;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class SkinPanel {
    public static final SkinPanel INSTANCE = new SkinPanel();
    public static void evaluate(String js) {}
    public static boolean hasSkin() { return false; }
    public static void dumpPerf() {}
}
