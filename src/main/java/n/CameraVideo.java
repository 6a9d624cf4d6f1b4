/*
 * Reads the camera preferences, stores sharpness and fit, parses the calibration spec, and builds
 * a one-line status string. open counts its calls and remembers the last VideoTuning.changeCount
 * it saw, so each status reports how many tuning changes arrived since the previous open. It is
 * synchronized, so the counters and status are updated together.
 */
package n;

import android.content.Context;
import android.content.SharedPreferences;

import camera.CameraPatterns;

import l.PrefsHelper;

/** O vídeo direto da câmera: aberto com os ajustes (cam_gpu, cam_sharp, avm_camera, cam_front_fit, cam_calib). */
public final class CameraVideo {
    public static volatile float sharpness = 0.6f;
    public static volatile String status = "fechado";
    private static int opens, seenChanges;

    private CameraVideo() {}

    /** Abre (ou reabre) o vídeo com os ajustes de agora; status diz como ficou. */
    public static synchronized void open(Context ctx) {
        SharedPreferences prefs = PrefsHelper.get(ctx);
        boolean gpu = prefs.getBoolean("cam_gpu", true);
        // Stored as a percentage, e.g. 60 becomes 0.6.
        sharpness = prefs.getInt("cam_sharp", 60) / 100f;
        // A changed fit counts as one more tuning change, so it shows up in the count reported
        // below.
        if (CameraConfig.setFit(prefs.getString("cam_front_fit", CameraConfig.fit))) VideoTuning.changeCount++;
        int id = CameraPatterns.getAvmCamera(ctx);
        StringBuilder errors = new StringBuilder();
        // Starts from no base values, so only the saved spec counts; any rejection messages
        // collect in errors.
        CalibrationResult calibration = CameraCalibrator.calibrate(null, id, prefs.getString("cam_calib", ""), errors);
        // The first open counts every change since the process started.
        int changes = VideoTuning.changeCount - seenChanges;
        seenChanges = VideoTuning.changeCount;
        opens++;
        // Any rejected pair marks the whole calibration as refused in the status, even if other
        // pairs were accepted.
        status = "câmera " + id + (gpu ? " gpu" : " cpu") + " nitidez " + sharpness + " encaixe " + CameraConfig.fit
                + " frente " + VideoTuning.frontRect.width() + "x"
                + VideoTuning.frontRect.height() + "+" + VideoTuning.frontRect.left + "+" + VideoTuning.frontRect.top + " calibração "
                + (errors.length() > 0 ? "recusada" : calibration.isEmpty() ? "nenhuma" : calibration.describe())
                + " | aberto " + opens + "x, " + changes + " ajuste(s) novo(s)";
    }
}
