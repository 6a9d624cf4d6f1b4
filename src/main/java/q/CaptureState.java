package q;

import android.media.projection.MediaProjection;

/** O estado da captura de tela: o token dado pelo sistema (o mesmo do {@link MirrorEngine}). */
public final class CaptureState {
    public static volatile MediaProjection projection;

    private CaptureState() {}
}
