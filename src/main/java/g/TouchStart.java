/*
 * Runs one mirror-touch job picked by code on whatever thread executes it. Code 7 starts the touch
 * sink on the stored display, and any other code throws, so a wrong code fails loudly.
 */
package g;

import android.util.Log;

import com.fenrilor.evsoundbyd.nav.AppMirrorActivity;

import l.TouchSink;

/** Tarefas do toque do espelho; code 7: prepara o injetor no display (na thread "EvsTouchStart"). */
public final class TouchStart implements Runnable {
    private final int displayId;
    private final TouchSink sink;
    private final int code;

    public TouchStart(AppMirrorActivity activity, int displayId, TouchSink sink, int code) {
        this.displayId = displayId;
        this.sink = sink;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 7:
                // A negative id means there is no display to target, so nothing starts.
                if (displayId < 0) return;
                // A failing start is only logged, and the mirror keeps running without touch.
                try {
                    sink.start(displayId);
                } catch (Exception e) {
                    Log.w("EvsAppScreen", "toque indisponível no display " + displayId + ": " + e);
                }
                break;
            default:
                throw new IllegalArgumentException("code " + code);
        }
    }
}
