/*
 * Runs one diagnostic or home-requested job, chosen by the code given at construction. The
 * read-only codes poll the car and log what they find under fixed tags, while 18 and 19 change
 * saved preferences and then bring the panel, the engine sound and the bubble in line. Code 4
 * blocks its thread with sleeps and posts its last step to the main thread, so it belongs on a
 * worker thread. Unknown codes do nothing.
 */
package g;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.fenrilor.evsoundbyd.EngineService;
import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import com.fenrilor.evsoundbyd.data.CameraReport;

import l.AccessGate;
import l.BubbleControl;
import l.MapFitter;
import l.PanelMapper;
import l.PanelSync;
import l.PrefsHelper;

/** Tarefas com o contexto do app, pelo código. */
public final class AppTask implements Runnable {
    /** Os apps de navegação, na ordem da tela inicial, e o Amap. */
    static final String[] NAV_APPS = {"com.telenav.app.arp", "com.telenav.app.cvs", "com.byd.automap",
            "com.neusoft.na.navigation", "com.autonavi.amapauto"};

    private final Context context;
    private final int code;

    public AppTask(Context context, int code) {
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
                    // The presence of this platform class decides how the camera gate is judged;
                    // any failure to load it, linkage errors included, counts as absent.
                    Class.forName("android.hardware.bydauto.gearbox.BYDAutoGearboxDevice");
                    byd = true;
                } catch (Throwable t) {
                    byd = false;
                }
                // Speed is passed as known only when it is not negative, so a negative reading
                // reaches the gate flagged as missing.
                CameraReport.Gate gate = CameraReport.gate(byd, s.hasGear(), s.gearRaw, s.speedKmh >= 0, s.speedKmh);
                Log.i("EvsPerf", "marcha: " + s.gearLetter() + " (" + s.gearRaw + ") velocidade=" + s.speedKmh
                        + " ok=" + s.okInd + " câmera=" + gate);
                break;
            }
            case 3: {
                // "navcheck": os apps de navegação, o app do painel e se a orientação fala
                StringBuilder s = new StringBuilder();
                for (String pkg : NAV_APPS) {
                    String state = AccessGate.appState(context, pkg);
                    // Apps whose state text says they are not installed are left out of the log
                    // line.
                    if (!state.equals("não instalado")) s.append(' ').append(pkg).append('=').append(state);
                }
                boolean guidance = false;
                for (AudioPlaybackConfiguration c : ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getActivePlaybackConfigurations()) {
                    // Guidance counts as speaking when any active player uses the
                    // navigation-guidance usage.
                    if (c.getAudioAttributes().getUsage() == AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE) guidance = true;
                }
                Log.i("EvsPanelMap", "navegação:" + (s.length() == 0 ? " nenhum app" : s) + " | painel: " + PanelMapper.currentApp()
                        + " | orientação " + (guidance ? "falando" : "quieta"));
                break;
            }
            case 4: {
                // "fit": espera (até 10 s) o app do painel rodar e o encaixa, na thread principal
                String app = PanelMapper.currentApp();
                // Polls every 500 ms for at most 20 rounds, about 10 s, stopping early when no
                // panel app is set or it is running; the fit runs after the wait either way.
                for (int i = 0; i < 20 && !app.equals("nenhum") && !AccessGate.appState(context, app).equals("rodando"); i++) {
                    SystemClock.sleep(500);
                }
                // A Handler on the main looper needs no looper on this worker thread.
                new Handler(Looper.getMainLooper()).post(() -> MapFitter.fit(context));
                break;
            }
            case 5: {
                // "data": uma leitura completa do carro
                BydVehicle vehicle = new BydVehicle(context);
                BydVehicle.Snapshot s = vehicle.poll(); // primeiro: lê a unidade de distância do carro
                String text;
                try {
                    // A failure in the full read logs the exception text in place of the JSON, so
                    // the snapshot values still appear.
                    text = new BydDetails(vehicle).readAll().json().toString();
                } catch (Exception e) {
                    text = e.toString();
                }
                Log.i("EvsPerf", "dados: " + s.speedKmh + " km/h " + s.powerKw + " kW marcha " + s.gearLetter()
                        + " bateria " + s.socPct + "% autonomia " + s.rangeKm + " km | " + text);
                break;
            }
            case 18: {
                // o home pediu o painel original do carro: a skin sai do painel
                PrefsHelper.get(context).edit().putBoolean("panel_original", true).commit();
                PanelSync.log("painel original: a skin sai do painel", context);
                PanelSync.refresh(context);
                break;
            }
            case 19: {
                // pausa pelo home: o som do motor para e a bolha some até retomar
                PrefsHelper.get(context).edit().putBoolean("paused", true).commit();
                EngineService svc = EngineService.instance;
                // Only a running engine is turned off; a null instance or an "off" status skips
                // this step.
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
