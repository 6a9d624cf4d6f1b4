package n;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class CameraConfig {
    public static int frontW, frontH;
    public static double frontScaleX, frontScaleY;
    public static boolean setFit(String fit) { return false; }
}
