package n;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class CameraCalibrator {
    public static CalibrationResult calibrate(Object base, int id, String spec, StringBuilder errors) { return new CalibrationResult(); }
}
