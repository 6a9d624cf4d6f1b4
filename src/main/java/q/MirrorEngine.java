/*
 * Owns the single virtual display that mirrored apps open on. It is created from the
 * MediaProjection token and drawn into the Surface registered in output slot 2. Callers register
 * outputs by slot through setOutput, and startSession sizes the display from slot 2, or from the
 * screen when that slot has no size. Every method locks the class, and CaptureState,
 * ProjectionCallback and SessionCleaner take the same lock before touching session.
 */
package q;

import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.fenrilor.evsoundbyd.nav.AppMirrorActivity;

import l.TouchSink;

/**
 * A sessão única do espelho: um display virtual, feito com o token de captura, onde os apps
 * espelhados abrem. A saída 2 é o TextureView do {@link AppMirrorActivity}.
 */
public final class MirrorEngine {
    public static volatile MediaProjection projection;
    public static volatile VirtualDisplay session;
    /**
     * Created on first use by handler(); its thread is never quit in this code.
     */
    private static Handler handler;
    private static int dpi;
    /**
     * Three output slots, all stored by setOutput; only slot 2 is ever wired to the display.
     */
    private static final Surface[] surfaces = new Surface[3];
    private static final int[] widths = new int[3];
    private static final int[] heights = new int[3];

    private MirrorEngine() {}

    /** A thread "EvsMirror", onde chegam os avisos do token. */
    public static synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("EvsMirror");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /** Cria o display do espelho com o token, do tamanho da saída 2 ou da tela. */
    public static synchronized void startSession() {
        if (projection == null) return;
        DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
        int w = widths[2] > 0 ? widths[2] : m.widthPixels;
        int h = heights[2] > 0 ? heights[2] : m.heightPixels;
        // The density is kept so that later resizes in setOutput reuse the density the display was
        // created with.
        dpi = m.densityDpi;
        // The display is public so other apps can open on it, and OWN_CONTENT_ONLY keeps it from
        // mirroring other displays. Slot 2's surface may still be null here, which leaves the
        // display without output until setOutput supplies one.
        session = projection.createVirtualDisplay("EvsAppDisplay", w, h, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                surfaces[2], null, null);
        // The touch target is created once and kept across later sessions.
        if (AppMirrorActivity.touchTarget == null) AppMirrorActivity.touchTarget = new TouchSink();
        Log.i("EvsAppScreen", "display do espelho " + displayId() + " " + w + "x" + h + "/" + dpi);
    }

    public static synchronized int displayId() {
        // Returns -1 without a session, which CaptureState.displayInfo uses to fall back to the
        // panel display.
        return session == null ? -1 : session.getDisplay().getDisplayId();
    }

    /** Liga (ou, com s null, solta) a saída slot; a saída 2 recebe o display, do tamanho dela. */
    public static synchronized void setOutput(int slot, Surface s, int w, int h) {
        surfaces[slot] = s;
        widths[slot] = w;
        heights[slot] = h;
        if (slot != 2 || session == null) return;
        // The display takes the view's size, so a touch on the view lands on the same pixel.
        if (s != null) session.resize(w, h, dpi);
        // A null surface detaches the output but keeps the session and its apps alive.
        session.setSurface(s);
        if (s != null) Log.i("EvsAppScreen", "display do espelho " + displayId() + " na tela: " + w + "x" + h);
    }
}
