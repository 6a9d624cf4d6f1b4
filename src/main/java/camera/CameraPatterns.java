package camera;

import java.util.regex.Pattern;

/** Patterns read from the head unit's dumps. */
public final class CameraPatterns {
    /** "Number of camera devices: N" of dumpsys media.camera; group 1 is the count. */
    // Compile-only declarations (issue D), so that CarPowerTestReceiver compiles: filled by issue E.
    public static void setAvmCamera(android.content.Context ctx, int id) {}
    public static int getAvmCamera(android.content.Context ctx) { return -1; }

    public static final Pattern CAMERA_COUNT = Pattern.compile("(?i)Number of camera devices\\s*:?\\s*(\\d+)");
}
