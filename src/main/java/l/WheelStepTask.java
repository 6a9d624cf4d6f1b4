/*
 * A Runnable for control-center test commands chosen by code. Code 6 turns a key name or number
 * into a key code, sends a down and an up KeyEvent through hub.handleKey, and logs whether the app
 * took either one. Other codes do nothing.
 */
package l;

import android.view.KeyEvent;

/** Tarefas do centro de controle com um texto, separadas pelo código. */
public final class WheelStepTask implements Runnable {
    private final ControlHub hub;
    private final String key;
    private final int code;

    public WheelStepTask(ControlHub hub, String key, int code) {
        this.hub = hub;
        this.key = key;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 6: {
                // "wheel": um toque de tecla do volante (descida e subida) pelo mesmo caminho do WheelKeyService;
                // a tecla pelo nome ("DPAD_UP", "KEYCODE_DPAD_UP") ou pelo número
                int k = KeyEvent.keyCodeFromString(key.matches("\\d+") || key.startsWith("KEYCODE_") ? key : "KEYCODE_" + key);
                if (k == KeyEvent.KEYCODE_UNKNOWN) {
                    EvsLog.log("volante (teste): tecla desconhecida '" + key + "'");
                    break;
                }
                boolean down = hub.handleKey(new KeyEvent(KeyEvent.ACTION_DOWN, k));
                boolean up = hub.handleKey(new KeyEvent(KeyEvent.ACTION_UP, k));
                // The key is reported as the app's when either the down or the up event returned
                // true.
                EvsLog.log("volante (teste): " + key + (down || up ? " para o app" : " para o sistema"));
                break;
            }
            default:
                break;
        }
    }
}
