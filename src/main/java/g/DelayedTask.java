package g;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenrilor.evsoundbyd.EngineService;
import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import com.fenrilor.evsoundbyd.data.CameraReport;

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
            case 2: {
                // "gear": a marcha e a velocidade lidas do carro agora, e o que a câmera faria com elas
                BydVehicle.Snapshot s = new BydVehicle(context).poll();
                boolean byd;
                try {
                    Class.forName("android.hardware.bydauto.gearbox.BYDAutoGearboxDevice");
                    byd = true;
                } catch (Throwable t) {
                    byd = false;
                }
                CameraReport.Gate gate = CameraReport.gate(byd, s.hasGear(), s.gearRaw, s.speedKmh >= 0, s.speedKmh);
                Log.i("EvsPerf", "marcha: " + s.gearLetter() + " (" + s.gearRaw + ") velocidade=" + s.speedKmh
                        + " ok=" + s.okInd + " câmera=" + gate);
                break;
            }
            case 5: {
                // "data": uma leitura completa do carro
                BydVehicle vehicle = new BydVehicle(context);
                String text;
                try {
                    text = new BydDetails(vehicle).readAll().json().toString();
                } catch (Exception e) {
                    text = e.toString();
                }
                BydVehicle.Snapshot s = vehicle.poll();
                Log.i("EvsPerf", "dados: " + s.speedKmh + " km/h " + s.powerKw + " kW marcha " + s.gearLetter()
                        + " bateria " + s.socPct + "% autonomia " + s.rangeKm + " km | " + text);
                break;
            }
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
            default:
                break;
        }
    }
}
