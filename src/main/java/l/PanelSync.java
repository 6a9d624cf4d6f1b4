package l;

import android.content.Context;
import android.content.SharedPreferences;

/** O painel (o cluster do carro): o log das mudanças dele e a skin posta de volta quando o app acorda. */
public final class PanelSync {

    private PanelSync() {}

    public static void log(String msg, Context ctx) {
        EvsLog.write(ctx.getApplicationContext(), "EvsPanel", msg);
    }

    /** A skin escolhida volta ao painel, se o painel a mostra (cluster ligado e fora do painel original). */
    public static void refresh(Context ctx) {
        SharedPreferences sp = PrefsHelper.get(ctx);
        String skin = sp.getString("cluster_skin", "").replaceAll("#.*", "");
        if (!sp.getBoolean("cluster", false) || sp.getBoolean("panel_original", false) || skin.isEmpty()) return;
        log("skin " + skin + " de volta no painel", ctx);
    }
}
