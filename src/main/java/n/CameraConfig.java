/*
 * Holds the front camera's fit mode, frame size and scales as volatile statics, shared by
 * CameraVideo.open and VideoTuning.apply.
 */
package n;

/** O quadro da câmera da frente: o encaixe na tela e o recorte na faixa das quatro vistas (1280x960 cada). */
public final class CameraConfig {
    /** O encaixe ("cam_front_fit"). */
    public static volatile String fit = "fill";
    /**
     * Front frame size in pixels; VideoTuning.apply multiplies it by the scales below.
     */
    public static volatile int frontW = 1280, frontH = 960;
    public static volatile double frontScaleX = 1.0, frontScaleY = 1.0;

    private CameraConfig() {}

    /** true = o encaixe mudou. */
    public static boolean setFit(String value) {
        // value must not be null; returning false for an unchanged value lets callers count only
        // real changes.
        if (value.equals(fit)) return false;
        fit = value;
        return true;
    }
}
