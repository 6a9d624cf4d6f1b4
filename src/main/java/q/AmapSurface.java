/*
 * Finds the first installed package from PACKAGES, then either places it on the panel display
 * through PanelMapper or turns the panel off if that app is what it shows. The found package, the
 * mode and an optional inspection note stay in statics that describe joins into one status line.
 */
package q;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Display;

import l.PanelMapper;

/** O Amap no display do painel: ligado em tela cheia (modo 1) ou numa janela livre (modo 0), ou fora dele. */
public final class AmapSurface {
    /**
     * Tried in order; the first installed one wins.
     */
    static final String[] PACKAGES = {"com.autonavi.amapauto", "com.autonavi.minimap"};
    private static volatile String amap, seen = "";
    private static volatile int mode = 1;

    private AmapSurface() {}

    /** inspect: além de ligar, anota o que achou (versão e telas do Amap, o painel). */
    public static void apply(Context ctx, boolean on, int mode, boolean inspect) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info = null;
        for (String p : PACKAGES) {
            try {
                // GET_ACTIVITIES fills info.activities, which the inspection note counts.
                info = pm.getPackageInfo(p, PackageManager.GET_ACTIVITIES);
                break;
            } catch (PackageManager.NameNotFoundException e) {
                // the next one
            }
        }
        // Reset on every call, so an uninstalled app is reported as missing from the next call on.
        amap = info == null ? null : info.packageName;
        AmapSurface.mode = mode;
        if (inspect) {
            Display panel = PanelMapper.panelDisplay(ctx);
            // seen keeps the last inspection note; calls without inspect leave it as it was.
            seen = " | painel " + (panel == null ? "nenhum" : CaptureState.describe(panel)) + (info == null ? ""
                    : " | versão " + info.versionName + ", " + (info.activities == null ? 0 : info.activities.length) + " telas");
        }
        if (amap == null) return;
        if (on) {
            // mode 0 asks for the free window, any other value for full screen.
            PanelMapper.apply(ctx, amap, mode == 0);
        } else if (amap.equals(PanelMapper.currentApp())) {
            PanelMapper.turnOff("amap desligado", ctx);
        }
    }

    public static String describe() {
        // Read once into a local so the null check and both uses see the same value.
        String a = amap;
        return "amap " + (a == null ? "não instalado" : a + (a.equals(PanelMapper.currentApp()) ? " no painel" : " fora do painel"))
                + ", modo " + mode + seen;
    }
}
