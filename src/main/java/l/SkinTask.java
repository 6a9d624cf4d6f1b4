/*
 * Applies panel requests from the home screen by code: 0 leaves the original panel and sets the
 * skin, 1 only sets the skin, and 2 stores the ADAS mode. Each case writes with commit, logs and
 * redraws the panel, and any other code does nothing.
 */
package l;

import android.content.Context;
import android.content.SharedPreferences;

/** O painel pelo home: 0 sai do painel original e põe a skin; 1 troca a skin; 2 troca o modo do ADAS. */
public final class SkinTask implements Runnable {
    private final ControlHub hub;
    private final String value;
    private final int code;

    public SkinTask(ControlHub hub, String value, int code) {
        this.hub = hub;
        this.value = value;
        this.code = code;
    }

    @Override
    public void run() {
        Context ctx = hub.context;
        SharedPreferences sp = PrefsHelper.get(ctx);
        switch (code) {
            case 0:
                // commit is synchronous, so refresh, called right after, already sees
                // panel_original off and the new skin.
                sp.edit().putBoolean("panel_original", false).putString("cluster_skin", value).commit();
                PanelSync.log("fora do painel original: skin " + value, ctx);
                PanelSync.refresh(ctx);
                break;
            case 1:
                sp.edit().putString("cluster_skin", value).commit();
                PanelSync.log("skin " + value, ctx);
                PanelSync.refresh(ctx);
                break;
            case 2:
                sp.edit().putString("adas_mode", value).commit();
                PanelSync.log("ADAS no painel: " + value, ctx);
                PanelSync.refresh(ctx);
                break;
        }
    }
}
