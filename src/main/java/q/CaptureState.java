/*
 * Captures frames from the mirror's virtual display. displayInfo starts a MirrorEngine session
 * when a token exists. When that session has no output surface, it points the session at an
 * ImageReader. The reader's callback runs on the MirrorEngine handler thread and copies each frame
 * into a Bitmap kept in frame. clear empties the frame, detaches the reader's surface and closes
 * the reader. Inside clear the CaptureState lock is taken first and the MirrorEngine lock nested
 * in it.
 */
package q;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.view.Display;

import l.PanelMapper;

/**
 * O estado da captura de tela: o token dado pelo sistema (o mesmo do {@link MirrorEngine}) e os
 * quadros do display dos apps, lidos por um ImageReader enquanto nenhuma tela mostra o espelho.
 */
public final class CaptureState {
    /**
     * ProjectionCallback sets this to null only while it still holds the token that was stopped.
     */
    public static volatile MediaProjection projection;
    /** O último quadro e quantos chegaram; sob o lock da classe. */
    public static Bitmap frame;
    public static int frameCount;
    /**
     * Non-null only while capture is on; it is created in displayInfo and closed and nulled in
     * clear.
     */
    private static ImageReader reader;

    private CaptureState() {}

    /**
     * O display dos apps: o do espelho (criado com o token, se ainda não existe), com a captura ligada;
     * sem token, o display do painel.
     */
    public static String displayInfo(Context ctx) {
        synchronized (MirrorEngine.class) {
            // Builds the display on demand, so holding a token is enough for capture to start
            // here.
            if (MirrorEngine.session == null && MirrorEngine.projection != null) MirrorEngine.startSession();
        }
        int id = MirrorEngine.displayId();
        // displayId returns -1 when there is no session, so the panel display is described
        // instead.
        if (id < 0) {
            Display panel = PanelMapper.panelDisplay(ctx);
            return (panel == null ? "nenhum" : "do painel " + describe(panel)) + " (sem token de captura)";
        }
        Display d = ((DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(id);
        synchronized (CaptureState.class) {
            VirtualDisplay session = MirrorEngine.session;
            // The reader is attached only while the session has no surface, so it never replaces
            // the mirror's on-screen output. It is attached at most once until clear.
            if (reader == null && d != null && session != null && session.getSurface() == null) {
                // Two buffers let acquireLatestImage skip stale frames when the callback falls
                // behind.
                reader = ImageReader.newInstance(d.getWidth(), d.getHeight(), PixelFormat.RGBA_8888, 2);
                reader.setOnImageAvailableListener(CaptureState::onImage, MirrorEngine.handler());
                session.setSurface(reader.getSurface());
            }
            return (d == null ? id : describe(d)) + " captura " + (reader != null ? "ligada" : "desligada")
                    + " (quadros: " + frameCount + ")";
        }
    }

    public static String describe(Display d) {
        return d.getDisplayId() + " \"" + d.getName() + "\" " + d.getWidth() + "x" + d.getHeight();
    }

    private static void onImage(ImageReader r) {
        try (Image image = r.acquireLatestImage()) {
            if (image == null) return;
            Image.Plane plane = image.getPlanes()[0];
            int w = image.getWidth(), h = image.getHeight();
            // Rows may carry padding, so the bitmap is as wide as the row stride in pixels for the
            // whole buffer to fit. For example, a 2816-byte stride divided by 4 bytes per pixel
            // gives 704 px for a 700 px image. The copy below then crops it back to w by h.
            Bitmap b = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), h, Bitmap.Config.ARGB_8888);
            b.copyPixelsFromBuffer(plane.getBuffer());
            synchronized (CaptureState.class) {
                // A cropped copy is published, so frame is always exactly the image size.
                frame = Bitmap.createBitmap(b, 0, 0, w, h);
                frameCount++;
            }
        } catch (RuntimeException e) {
            // The reader was closed by clear() while a frame was on its way.
        }
    }

    /** Desliga a captura e solta o quadro. */
    public static void clear() {
        synchronized (CaptureState.class) {
            frame = null;
            frameCount = 0;
            // The frame and count are reset even when capture was never on.
            if (reader == null) return;
            synchronized (MirrorEngine.class) {
                VirtualDisplay session = MirrorEngine.session;
                // The surface is detached only if the session still shows this reader's surface,
                // so an on-screen output set since then is left untouched.
                if (session != null && session.getSurface() == reader.getSurface()) session.setSurface(null);
            }
            reader.close();
            reader = null;
        }
    }
}
