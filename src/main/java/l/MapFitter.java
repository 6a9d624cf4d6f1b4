/*
 * Saves a window for the panel app that leaves cluster_inset pixels free on every side, then
 * relaunches that app in freeform mode so it picks the window up.
 */
package l;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;

/** Encaixa o mapa no painel: a janela cobre o painel menos a margem "cluster_inset" (px) e o app reabre nela. */
public final class MapFitter {
    private MapFitter() {}

    public static void fit(Context ctx) {
        Display panel = PanelMapper.panelDisplay(ctx);
        String app = PanelMapper.currentApp();
        if (panel == null || app.equals("nenhum")) {
            Log.i(PanelMapper.TAG, "encaixe: " + (panel == null ? "sem display do painel" : "nenhum app no painel"));
            return;
        }
        SharedPreferences prefs = PrefsHelper.get(ctx);
        int inset = prefs.getInt("cluster_inset", 0);
        // With inset 20 on a 1920x720 panel this is 20,20,1900,700, stored as "20 20 1900 700". It
        // must be saved before apply, because apply reads panel_window back.
        Rect window = new Rect(inset, inset, panel.getWidth() - inset, panel.getHeight() - inset);
        prefs.edit().putString("panel_window", window.flattenToString()).apply();
        PanelMapper.apply(ctx, app, true);
    }
}
