package g;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import l.AccessGate;
import l.MapFitter;
import l.PanelMapper;

/** Tarefas com o contexto do app, pelo código; as do receptor de testes rodam numa thread própria. */
public final class DelayedTask implements Runnable {
    /** Os apps de navegação, na ordem da tela inicial, e o Amap. */
    static final String[] NAV_APPS = {"com.telenav.app.arp", "com.telenav.app.cvs", "com.byd.automap",
            "com.neusoft.na.navigation", "com.autonavi.amapauto"};

    private final Context ctx;
    private final int code;

    public DelayedTask(Context ctx, int code) {
        this.ctx = ctx;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 3: {
                // navcheck: the navigation apps, the panel's app and whether guidance is speaking.
                StringBuilder s = new StringBuilder();
                for (String pkg : NAV_APPS) {
                    String state = AccessGate.appState(ctx, pkg);
                    if (!state.equals("não instalado")) s.append(' ').append(pkg).append('=').append(state);
                }
                boolean guidance = false;
                for (AudioPlaybackConfiguration c : ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getActivePlaybackConfigurations()) {
                    if (c.getAudioAttributes().getUsage() == AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE) guidance = true;
                }
                Log.i("EvsPanelMap", "navegação:" + (s.length() == 0 ? " nenhum app" : s) + " | painel: " + PanelMapper.currentApp()
                        + " | orientação " + (guidance ? "falando" : "quieta"));
                break;
            }
            case 4: {
                // fit: waits (up to 10 s) for the panel's app to run, then fits it on the main thread.
                String app = PanelMapper.currentApp();
                for (int i = 0; i < 20 && !app.equals("nenhum") && !AccessGate.appState(ctx, app).equals("rodando"); i++) {
                    SystemClock.sleep(500);
                }
                new Handler(Looper.getMainLooper()).post(() -> MapFitter.fit(ctx));
                break;
            }
        }
    }
}
