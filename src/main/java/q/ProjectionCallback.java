/*
 * Is registered for one token; onStop clears that token from MirrorEngine and CaptureState. The
 * mirror display is released only when MirrorEngine still held this token.
 */
package q;

import android.media.projection.MediaProjection;
import android.util.Log;

/** Quando o sistema encerra o token, o solta dos dois donos e fecha o espelho. */
public final class ProjectionCallback extends MediaProjection.Callback {
    private final MediaProjection projection;

    public ProjectionCallback(MediaProjection projection) {
        this.projection = projection;
    }

    @Override
    public void onStop() {
        Log.w("EvsAppScreen", "token de captura encerrado");
        // Only this token is dropped: a later grant may already have replaced it.
        synchronized (MirrorEngine.class) {
            if (MirrorEngine.projection == projection) {
                MirrorEngine.projection = null;
                // SessionCleaner takes the MirrorEngine lock again, which is allowed because Java
                // monitors are reentrant.
                SessionCleaner.stop();
            }
        }
        synchronized (CaptureState.class) {
            if (CaptureState.projection == projection) CaptureState.projection = null;
        }
    }
}
