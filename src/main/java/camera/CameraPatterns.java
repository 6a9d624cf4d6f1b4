package camera;

import android.content.Context;

import java.util.regex.Pattern;

/** Patterns read from the head unit's dumps, and the AVM camera id chosen in the settings. */
public final class CameraPatterns {
    /** "Number of camera devices: N" of dumpsys media.camera; group 1 is the count. */
    public static final Pattern CAMERA_COUNT = Pattern.compile("(?i)Number of camera devices\\s*:?\\s*(\\d+)");

    /** O id da câmera AVM ("avm_camera"; -1 = o padrão, 0); vale na próxima abertura. */
    public static void setAvmCamera(Context ctx, int id) {
        ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE).edit().putInt("avm_camera", id).apply();
    }

    public static int getAvmCamera(Context ctx) {
        return Math.max(0, ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE).getInt("avm_camera", -1));
    }
}
