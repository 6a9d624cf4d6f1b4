package g;

import android.content.Context;
import android.util.Log;

import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import com.fenrilor.evsoundbyd.data.CameraReport;

/** Tarefas com o contexto do app, separadas pelo código. */
public final class DelayedTask implements Runnable {
    private final Context ctx;
    private final int code;

    public DelayedTask(Context ctx, int code) {
        this.ctx = ctx;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 2: {
                // "gear": a marcha e a velocidade lidas do carro agora, e o que a câmera faria com elas
                BydVehicle.Snapshot s = new BydVehicle(ctx).poll();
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
                BydVehicle vehicle = new BydVehicle(ctx);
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
            default:
                break;
        }
    }
}
