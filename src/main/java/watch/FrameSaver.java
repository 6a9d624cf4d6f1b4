/*
 * Writes one frame dump as a Runnable, so the write can run away from the frame path. It keeps the
 * plane and stride arrays it was given, without copying them, and writes whatever they hold when
 * it runs.
 */
package watch;

import com.fenrilor.evsoundbyd.cam.CamStreamHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps a sample of a frame of an unexpected size for a look later: a text line "width height pixel strides row
 * strides" and then the Y, U and V planes as they came, in $TMPDIR (the shell's /data/local/tmp).
 */
public final class FrameSaver implements Runnable {
    private final int width;
    private final int height;
    private final int[] pixelStride;
    private final byte[][] planes;
    private final int[] rowStride;

    public FrameSaver(int width, int height, int[] pixelStride, byte[][] planes, int[] rowStride) {
        this.width = width;
        this.height = height;
        this.pixelStride = pixelStride;
        this.planes = planes;
        this.rowStride = rowStride;
    }

    @Override
    public void run() {
        String dir = System.getenv("TMPDIR");
        // The file is named by size only, so a later frame of the same size overwrites it.
        File file = new File(dir == null ? "/data/local/tmp" : dir, "evscam_" + width + "x" + height + ".yuv");
        try (OutputStream out = new FileOutputStream(file)) {
            // The header reads entries 0 to 2 of both stride arrays, so each array needs at least
            // three entries.
            out.write((width + " " + height + " " + pixelStride[0] + " " + pixelStride[1] + " " + pixelStride[2] + " "
                    + rowStride[0] + " " + rowStride[1] + " " + rowStride[2] + "\n").getBytes(StandardCharsets.UTF_8));
            for (byte[] plane : planes) {
                // The planes follow the header back to back, in array order and with no lengths
                // between them.
                out.write(plane);
            }
            CamStreamHelper.logToApp("# quadro guardado em " + file + " (" + file.length() + " bytes)");
        } catch (Throwable error) {
            CamStreamHelper.logToApp("# quadro não guardado: " + error);
        }
    }
}
