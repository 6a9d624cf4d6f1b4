/*
 * Maps three steering keys to engine actions and serves the panel's skin, light, map and ADAS
 * choices from the settings. handleKey claims the keys on the caller's thread and posts act to the
 * main looper. act then toggles the engine service, or steps the stored volume and tells the
 * service to reload it. The skin getters all go through skin(), which looks up the chosen key in
 * SKINS.
 */
package l;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.fenrilor.evsoundbyd.EngineService;

import java.util.ArrayList;
import java.util.List;

/**
 * O centro de controle do app: as teclas do volante (do WheelKeyService) viram ações, na thread principal.
 * O centro liga/desliga o som do motor; cima/baixo mudam o volume dele em 10; as outras teclas seguem para o sistema.
 */
public final class ControlHub {
    private static ControlHub instance;

    final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());

    private ControlHub(Context app) {
        context = app;
    }

    public static synchronized ControlHub get(Context ctx) {
        // um centro por aplicativo (no aparelho, um só; nos testes, um por teste)
        if (instance == null || instance.context != ctx.getApplicationContext()) instance = new ControlHub(ctx.getApplicationContext());
        return instance;
    }

    /** true = a tecla é do app (a descida e a subida); a ação roda na descida. */
    public boolean handleKey(KeyEvent e) {
        final int key = e.getKeyCode();
        // Any other key returns false, so the caller lets the system handle it.
        if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        // Repeats and the up event are claimed but ignored, so holding a key acts only once.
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
            // off turns the engine on and stopping is left alone, so a second press cannot
            // interrupt it; any other status turns it off.
            if ("off".equals(status)) svc.turnOn();
            else if (!"stopping".equals(status)) svc.turnOff();
            // status holds the value read before the toggle, so the log shows old -> new.
            EvsLog.log("volante: motor " + status + " -> " + svc.status);
            return;
        }
        // Clamped to 0..100 around the default 80: at 95, up gives 100, and at 5, down gives 0.
        int volume = Math.max(0, Math.min(100, sp.getInt("volume", 80) + (key == KeyEvent.KEYCODE_DPAD_UP ? 10 : -10)));
        sp.edit().putInt("volume", volume).apply();
        if (svc != null) svc.refreshVolume();
        EvsLog.log("volante: volume " + volume);
    }

    // O painel pelo home (HomeProvider): skins, luz, mapa e modos do ADAS, nos ajustes "evsound".

    /** As skins do painel: chave, nome (pt, es, en) e os modos do ADAS que ela desenha. */
    static final String[][] SKINS = {
        {"classic", "Clássico", "Clásico", "Classic", "off,lanes,full"},
        {"sport", "Esportivo", "Deportivo", "Sport", "off,full"},
        {"minimal", "Minimalista", "Minimalista", "Minimal", ""},
    };

    /** A skin escolhida (cluster_skin sem o "#…"); "" sem nenhuma (o painel mostra a primeira). */
    public String skinKey() {
        // Everything from "#" on is stripped, so a stored classic#2 gives classic.
        return PrefsHelper.get(context).getString("cluster_skin", "").replaceAll("#.*", "");
    }

    /** O nome da skin no painel; a chave quando ela não é do catálogo. */
    public String skinName() {
        String k = skinKey();
        String[] s = skin(k);
        return s == null ? k : LocaleStrings.pick(context, s[1], s[2], s[3]);
    }

    /** {chave, nome} de cada skin. */
    public List<String[]> skinList() {
        List<String[]> list = new ArrayList<>();
        for (String[] s : SKINS) list.add(new String[] {s[0], LocaleStrings.pick(context, s[1], s[2], s[3])});
        return list;
    }

    /** A luz do painel: 0 automática, 1 clara, 2 escura. */
    public int lightLevel() {
        return PrefsHelper.get(context).getInt("panel_light", 0);
    }

    /** O mapa no painel; "" sem ele. */
    public String mapName() {
        return PrefsHelper.get(context).getBoolean("panel_map", false) ? LocaleStrings.pick(context, "Mapa", "Mapa", "Map") : "";
    }

    /** Os modos do ADAS da skin no painel. */
    public String[] adasKeys() {
        String[] s = skin(skinKey());
        // Split on commas: sport gives off and full, and minimal's empty string gives an empty
        // array instead of one empty key.
        return s == null || s[4].isEmpty() ? new String[0] : s[4].split(",");
    }

    /** O modo do ADAS escolhido (adas_mode), ou o primeiro da skin; "" quando ela não tem modos. */
    public String adasValue() {
        String[] ks = adasKeys();
        String v = PrefsHelper.get(context).getString("adas_mode", "");
        // A stored mode that the current skin lacks is ignored: with sport and adas_mode set to
        // lanes, the result is off.
        for (String k : ks) if (k.equals(v)) return v;
        return ks.length > 0 ? ks[0] : "";
    }

    static String[] skin(String key) {
        // An empty key matches the first entry, so no choice means classic; an unknown key gives
        // null.
        for (String[] s : SKINS) if (key.isEmpty() || s[0].equals(key)) return s;
        return null;
    }
}
