/*
 * Computes the front crop rectangle from CameraConfig's size and scales plus the padding offsets,
 * and bumps changeCount so the next CameraVideo.open reports the change.
 */
package n;

import android.graphics.Rect;

/** Os ajustes do vídeo da câmera feitos pelo shell; changeCount conta as mudanças que o vídeo ainda deve pegar. */
public final class VideoTuning {
    public static volatile int changeCount;
    public static volatile int frontPadX, frontPadY;
    /** O recorte da frente em uso, de {@link #apply()}. */
    static volatile Rect frontRect = new Rect(0, 0, 1280, 960);

    private VideoTuning() {}

    /** Passa a geometria da frente (CameraConfig e as margens) ao recorte do vídeo. */
    public static void apply() {
        // Size is scaled and rounded; e.g. width 1280 at scale 0.5 with padX 10 gives left 10 and
        // right 650. A new Rect is assigned, so readers of the field see either the old or the new
        // rectangle whole.
        frontRect = new Rect(frontPadX, frontPadY, frontPadX + (int) Math.round(CameraConfig.frontW * CameraConfig.frontScaleX),
                frontPadY + (int) Math.round(CameraConfig.frontH * CameraConfig.frontScaleY));
        changeCount++;
    }
}
