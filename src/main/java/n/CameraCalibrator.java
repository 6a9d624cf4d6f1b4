/*
 * Parses a calibration spec into a new CalibrationResult that starts from a copy of base's values,
 * then adds or overrides each accepted pair. Each token's name is looked up in NAMES, and the same
 * index picks its bounds in MIN and MAX. A rejected token is skipped and reported into errors, so
 * one bad pair never discards the accepted ones.
 */
package n;

import java.util.Arrays;

/**
 * A calibração da câmera em texto: pares nome=valor separados por espaço ou vírgula, por exemplo
 * "k1=-0.3 k2=0.08 cx=0.5 cy=0.52 zoom=1.2". k1, k2: a distorção radial (-1..1); cx, cy: o centro
 * óptico em fração do quadro (0..1); zoom: a ampliação (0.5..4). Texto vazio: nenhuma calibração.
 */
public final class CameraCalibrator {
    private static final String[] NAMES = {"k1", "k2", "cx", "cy", "zoom"};
    /**
     * Indexed in step with NAMES; both bounds are inclusive.
     */
    private static final double[] MIN = {-1, -1, 0, 0, 0.5}, MAX = {1, 1, 1, 1, 4};

    private CameraCalibrator() {}

    /** base: os valores de partida (ou null); cameraId: a câmera (ou -1). Os erros vão para errors. */
    public static CalibrationResult calibrate(CalibrationResult base, int cameraId, String spec, StringBuilder errors) {
        CalibrationResult result = new CalibrationResult(cameraId);
        if (base != null) result.values.putAll(base.values);
        // Trimming first avoids an empty leading token; an empty spec still splits into one empty
        // string, which the next check skips.
        for (String pair : spec.trim().split("[\\s,]+")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            int i = Arrays.asList(NAMES).indexOf(name);
            // A token without '=' or with an unknown name, e.g. "zoom" or "k3=1", is reported and
            // skipped.
            if (eq < 0 || i < 0) {
                error(errors, pair + ": não é nome=valor de " + String.join("/", NAMES));
                continue;
            }
            try {
                double v = Double.parseDouble(pair.substring(eq + 1));
                // NaN fails both comparisons and lands here; e.g. zoom=5 is outside 0.5..4, so it
                // is reported and any zoom taken from base stays.
                if (v >= MIN[i] && v <= MAX[i]) {
                    result.values.put(name, v);
                } else {
                    error(errors, pair + ": fora de " + MIN[i] + ".." + MAX[i]);
                }
            } catch (NumberFormatException e) {
                error(errors, pair + ": não é número");
            }
        }
        return result;
    }

    private static void error(StringBuilder errors, String text) {
        // The "; " separator is added only once errors already holds a message.
        errors.append(errors.length() > 0 ? "; " : "").append(text);
    }
}
