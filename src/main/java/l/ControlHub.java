package l;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.fenrilor.evsoundbyd.EngineService;

/**
 * O centro de controle do app: as teclas do volante (do WheelKeyService) viram ações, na thread principal.
 * O centro liga/desliga o som do motor; cima/baixo mudam o volume dele em 10; as outras teclas seguem para o sistema.
 */
public final class ControlHub {
    private static ControlHub instance;

    final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** O serviço das teclas do volante está conectado (ConnectTask 0). */
    public volatile boolean keysConnected;

    private ControlHub(Context app) {
        context = app;
    }

    public static synchronized ControlHub get(Context ctx) {
        if (instance == null) instance = new ControlHub(ctx.getApplicationContext());
        return instance;
    }

    /** true = a tecla é do app (a descida e a subida); a ação roda na descida. */
    public boolean handleKey(KeyEvent e) {
        final int key = e.getKeyCode();
        if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) handler.post(() -> act(key));
        return true;
    }

    private void act(int key) {
        SharedPreferences sp = PrefsHelper.get(context);
        EngineService svc = EngineService.instance;
        if (key == KeyEvent.KEYCODE_DPAD_CENTER) {
            // em pausa só age com o motor já rodando, como o home
            if (svc == null || (sp.getBoolean("paused", false) && !svc.running)) {
                EvsLog.log("volante: motor sem serviço");
                return;
            }
            String status = svc.status;
            if ("off".equals(status)) svc.turnOn();
            else if (!"stopping".equals(status)) svc.turnOff();
            EvsLog.log("volante: motor " + status + " -> " + svc.status);
            return;
        }
        int volume = Math.max(0, Math.min(100, sp.getInt("volume", 80) + (key == KeyEvent.KEYCODE_DPAD_UP ? 10 : -10)));
        sp.edit().putInt("volume", volume).apply();
        if (svc != null) svc.refreshVolume();
        EvsLog.log("volante: volume " + volume);
    }
}
