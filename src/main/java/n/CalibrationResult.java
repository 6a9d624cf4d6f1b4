/*
 * Holds named calibration values in insertion order together with a camera id, and renders them as
 * one line of name=value pairs.
 */
package n;

import java.util.LinkedHashMap;
import java.util.Map;

/** Os valores de uma calibração da câmera (nome, valor), na ordem dada. */
public final class CalibrationResult {
    final Map<String, Double> values = new LinkedHashMap<>();
    final int cameraId;

    CalibrationResult(int cameraId) {
        this.cameraId = cameraId;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public String describe() {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Double> e : values.entrySet()) s.append(' ').append(e.getKey()).append('=').append(e.getValue());
        // substring drops the space the loop puts before the first pair, and Math.min keeps it at
        // 0 when there are no pairs; e.g. {k1=-0.3} with camera 2 gives "k1=-0.3 (câmera 2)", and
        // a negative id adds no suffix.
        return s.substring(Math.min(1, s.length())) + (cameraId >= 0 ? " (câmera " + cameraId + ")" : "");
    }
}
