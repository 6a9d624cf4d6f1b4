/*
 * Keeps the latest JPEG per key in a concurrent map. put compresses a Bitmap at quality 80 and
 * replaces the previous bytes, and get returns them or the caller's fallback when the key was
 * never stored.
 */
package q;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Os últimos quadros em JPEG, por nome ("home": o mapa do home). */
public final class JpegCache {
    private static final Map<String, byte[]> jpegs = new ConcurrentHashMap<>();
    /**
     * True only while put is compressing; isBusy lets callers see an encode in progress.
     */
    private static volatile boolean busy;

    private JpegCache() {}

    /** um quadro está sendo codificado */
    public static boolean isBusy() { return busy; }

    /** O último JPEG de key, ou fallback. */
    public static byte[] get(String key, byte[] fallback) {
        byte[] b = jpegs.get(key);
        return b != null ? b : fallback;
    }

    /** Codifica o quadro em JPEG e o guarda em key. */
    public static void put(String key, Bitmap frame) {
        busy = true;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            jpegs.put(key, out.toByteArray());
        } finally {
            busy = false;
        }
    }
}
