package camera;

import android.content.Context;

import java.util.regex.Pattern;

import l.PrefsHelper;

/** Patterns read from the head unit's dumps, and the AVM camera id chosen in the settings. */
public final class CameraPatterns {
    /** "Number of camera devices: N" of dumpsys media.camera; group 1 is the count. */
    public static final Pattern CAMERA_COUNT = Pattern.compile("(?i)Number of camera devices\\s*:?\\s*(\\d+)");

    /** O id da câmera AVM ("avm_camera"; -1 = o padrão, 0); vale na próxima abertura. */
    public static void setAvmCamera(Context ctx, int id) {
        PrefsHelper.get(ctx).edit().putInt("avm_camera", id).apply();
    }

    public static int getAvmCamera(Context ctx) {
        return Math.max(0, PrefsHelper.get(ctx).getInt("avm_camera", -1));
    }
}
