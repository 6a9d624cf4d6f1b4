/*
 * Places one app on the instrument-panel display, which is found as the first display that is
 * neither the default nor the mirror. The app runs either full screen or in freeform bounds taken
 * from panel_window. The package last placed is kept in a static volatile field and mirrored by
 * the panel_map setting: apply sets both, and turnOff clears both and sends the app back to the
 * default display. openEditor and the fitter reuse apply with the stored package.
 */
package l;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import q.MirrorEngine;

/**
 * Um app (o mapa) no display do painel de instrumentos, em tela cheia ou numa janela livre
 * (a janela salva em "panel_window", "l t r b"; sem ela, a metade do meio do painel); "panel_map" diz se há um.
 */
public final class PanelMapper {
    static final String TAG = "EvsPanelMap";
    private static volatile String app;

    private PanelMapper() {}

    /** O display do painel: o primeiro além do principal e do espelho; null sem painel. */
    public static Display panelDisplay(Context ctx) {
        int mirror = MirrorEngine.displayId();
        for (Display d : ((DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            // The order DisplayManager returns decides which extra display counts as the panel
            // when several exist.
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY && d.getDisplayId() != mirror) return d;
        }
        return null;
    }

    public static String currentApp() {
        String a = app;
        // Returns the word "nenhum" when no app is placed, and MapFitter checks for that word.
        return a == null ? "nenhum" : a;
    }

    public static void apply(Context ctx, String pkg, boolean freeform) {
        Display panel = panelDisplay(ctx);
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (panel == null || intent == null) {
            Log.w(TAG, panel == null ? "sem display do painel para " + pkg : pkg + " não tem tela para abrir");
            return;
        }
        ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(panel.getDisplayId());
        Rect window = null;
        if (freeform) {
            window = Rect.unflattenFromString(PrefsHelper.get(ctx).getString("panel_window", ""));
            // A missing or unparsable panel_window falls back to the middle half of the panel, so
            // a 1920x720 panel gets 480,0,1440,720.
            if (window == null) window = new Rect(panel.getWidth() / 4, 0, panel.getWidth() * 3 / 4, panel.getHeight());
            options.setLaunchBounds(window);
        }
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options.toBundle());
        // State is set only after startActivity returns, so a throwing start leaves the previous
        // app recorded.
        app = pkg;
        PrefsHelper.get(ctx).edit().putBoolean("panel_map", true).apply();
        Log.i(TAG, pkg + " no painel (display " + panel.getDisplayId() + (window == null ? ", tela cheia)" : ", janela " + window.flattenToString() + ")"));
    }

    /** Tira o app do painel: ele volta à tela central. */
    public static void turnOff(String reason, Context ctx) {
        String a = app;
        // Cleared before relaunching, so currentApp already reports none even if the relaunch
        // below throws.
        app = null;
        PrefsHelper.get(ctx).edit().putBoolean("panel_map", false).apply();
        if (a != null) {
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(a);
            if (intent != null) {
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
            }
        }
        Log.i(TAG, "painel sem mapa" + (a == null ? "" : ", " + a + " de volta à tela central") + " (" + reason + ")");
    }

    /** O app do painel numa janela livre, para mover e redimensionar ali. */
    public static void openEditor(Context ctx) {
        String a = app;
        if (a == null) {
            Log.i(TAG, "editor: nenhum app no painel");
            return;
        }
        apply(ctx, a, true);
    }
}
