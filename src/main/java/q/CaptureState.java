package q;

import android.media.projection.MediaProjection;

/** O estado da captura de tela: o token dado pelo sistema (o mesmo do {@link MirrorEngine}). */
public final class CaptureState {
    public static volatile MediaProjection projection;

    private CaptureState() {}

    // Compile-only declarations (issue D), so that CarPowerTestReceiver compiles: filled by issue E.
    public static android.graphics.Bitmap frame;
    public static int frameCount;
    public static String displayInfo(android.content.Context ctx) { return ""; }
    public static void clear() {}
}
