/*
 * Draws the chosen cluster skin as an opaque full-screen overlay WebView on the panel display. The
 * view is created once and its page is reloaded on each refresh; it is removed when drawing is off
 * or the skin is unknown. A preference listener reruns refresh whenever the cluster switch
 * changes, and log writes panel events through EvsLog.
 */
package l;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

/** O painel (o cluster do carro): o log das mudanças dele e a skin escolhida no display do painel. */
public final class PanelSync {
    private static Context app;
    /** O cluster ligado ou desligado nos ajustes: o painel é refeito. */
    private static final SharedPreferences.OnSharedPreferenceChangeListener clusterWatch = (sp, key) -> {
        // app is always set before this fires, because the listener is registered only inside
        // refresh, after app is assigned.
        if ("cluster".equals(key)) refresh(app);
    };

    private PanelSync() {}

    public static void log(String msg, Context ctx) {
        EvsLog.write(ctx.getApplicationContext(), "EvsPanel", msg);
    }

    /**
     * Na thread principal: a skin escolhida no painel (cluster ligado e fora do painel original), numa janela por cima
     * no display do painel com o WebView da página da skin (SkinPanel.web); sem ela, a janela sai.
     */
    public static void refresh(Context ctx) {
        app = ctx.getApplicationContext();
        SharedPreferences sp = PrefsHelper.get(app);
        // Registering the same listener again adds nothing. The static field keeps the listener
        // reachable, which matters because preferences hold listeners weakly.
        sp.registerOnSharedPreferenceChangeListener(clusterWatch);
        String skin = ControlHub.get(app).skinKey();
        WebView w = SkinPanel.web;
        if (!PrefsHelper.isDrawing(sp) || ControlHub.skin(skin) == null) {
            if (w == null) return;
            // Cleared before the view is removed, so SkinPanel.evaluate stops posting scripts to a
            // view that is being destroyed.
            SkinPanel.web = null;
            ((WindowManager) w.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(w);
            w.destroy();
            log("skin fora do painel", app);
            return;
        }
        Display panel = PanelMapper.panelDisplay(app);
        if (panel == null) {
            log("sem display do painel para a skin " + skin, app);
            return;
        }
        if (w == null) {
            Context dc = app.createDisplayContext(panel);
            w = new WebView(dc);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE);
            try {
                ((WindowManager) dc.getSystemService(Context.WINDOW_SERVICE)).addView(w, lp);
            } catch (RuntimeException e) {
                log("skin sem permissão de sobrepor no painel: " + e, app);
                // Without overlay permission addView throws; web stays null, so the next refresh
                // tries again.
                return;
            }
            SkinPanel.web = w;
        }
        w.loadUrl("file:///android_asset/skins/" + skin + ".html");
        log("skin " + skin + " no painel (display " + panel.getDisplayId() + ")", app);
    }
}
