/*
 * Builds text for the camera helper: a builder seeded with two strings, and fixed Portuguese
 * labels for numeric stop-reason codes.
 */
package text;

/** Text pieces of the camera helper. */
public final class StringCache {
    public static StringBuilder builder(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    /** The label of a stop reason (camera.CameraPolicy). */
    public static String stopReason(int reason) {
        switch (reason) {
            case 1: return "em andamento";
            case 2: return "prazo esgotado";
            case 3: return "app sem batimento";
            case 4: return "câmera da BYD em foco";
            case 5: return "parada pedida pelo app";
            case 6: return "conexão com o app caiu";
            case 8: return "bmmcameraserver reiniciou";
            case 9: return "bmmcameraserver sumiu";
            case 13: return "outro usuário na câmera";
            // Codes with no label here, such as 7 or 10, fall back to the number itself, e.g.
            // "motivo 7".
            default: return "motivo " + reason;
        }
    }
}
