/*
 * Runs a shell-command follow-up picked by code. Code 2 logs the source the intent asked for next
 * to what the running engine service reads now, and every other code does nothing.
 */
package k;

import android.content.Intent;
import android.util.Log;

import com.fenrilor.evsoundbyd.CarPowerTestReceiver;
import com.fenrilor.evsoundbyd.EngineService;

/** Tarefas com o intent de um comando do shell, separadas pelo código. */
public final class IntentTask implements Runnable {
    private final Intent intent;
    private final int code;

    public IntentTask(Intent intent, int code) {
        this.intent = intent;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 2: {
                // "src", 3 s depois: a fonte pedida e a que o motor lê agora
                int asked = intent.getIntExtra("src", CarPowerTestReceiver.DEFAULT_SOURCE);
                EngineService svc = EngineService.instance;
                // A missing "src" extra falls back to the receiver's default source. With no live
                // service instance the report says so instead of reading fields, and a saved value
                // of -1 means the preference was never written.
                String now = svc == null ? "sem serviço"
                        : "motor lê " + (svc.source == EngineService.SOURCE_GPS ? "GPS" : svc.vehicle != null ? "carro" : "carro (sem BYD)")
                        + " salvo=" + svc.preferences.getInt("source", -1) + " som " + svc.status;
                Log.i("EvsPerf", "fonte = " + asked + ": " + now);
                break;
            }
            default:
                break;
        }
    }
}
