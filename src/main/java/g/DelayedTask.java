package g;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenrilor.evsoundbyd.EngineService;

import l.BubbleControl;
import l.PanelSync;
import l.PrefsHelper;

/** Tarefas com o contexto do app, pelo código. */
public final class DelayedTask implements Runnable {
    private final Context context;
    private final int code;

    public DelayedTask(Context context, int code) {
        this.context = context;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 18: {
                // o home pediu o painel original do carro: a skin sai do painel
                PrefsHelper.get(context).edit().putBoolean("panel_original", true).commit();
                PanelSync.log("painel original: a skin sai do painel", context);
                break;
            }
            case 19: {
                // pausa pelo home: o som do motor para e a bolha some até retomar
                SharedPreferences sp = PrefsHelper.get(context);
                sp.edit().putBoolean("paused", true).commit();
                EngineService svc = EngineService.instance;
                if (svc != null && !"off".equals(svc.status)) svc.turnOff();
                BubbleControl.update(context);
                Log.i("EvsHome", "app em pausa pelo home");
                break;
            }
        }
    }
}
