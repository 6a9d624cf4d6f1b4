package n;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class CameraVideo {
    public static float sharpness;
    public static String status = "";
}
