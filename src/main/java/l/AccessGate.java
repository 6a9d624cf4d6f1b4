/*
 * Decides whether panel maps may run: there must be a PRO license and no phone projection holding
 * the panel. appState supplies the installed or running text that the projection checks use.
 */
package l;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

import q.AndroidAutoState;

/**
 * "liberado": os mapas no painel (panelmap, amapwidget) pedem a licença PRO e o painel livre da
 * projeção do celular (CarPlay, Android Auto). A verificação anota o estado de cada uma.
 */
public final class AccessGate {
    private AccessGate() {}

    public static boolean isAllowed(Context ctx) {
        // The non-short-circuit | makes both checks run, so each one refreshes its own status text
        // even when the first already returns true.
        boolean phone = CarPlayState.check(ctx) | AndroidAutoState.check(ctx);
        return LocaleStrings.isPro(ctx) && !phone;
    }

    /** "rodando", "parado" ou "não instalado". */
    public static String appState(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "não instalado";
        }
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        // A null process list is treated as empty, which reports the package as stopped. Names
        // with a ":" suffix are the package's extra processes and also count as running.
        for (ActivityManager.RunningAppProcessInfo p : running == null ? List.<ActivityManager.RunningAppProcessInfo>of() : running) {
            if (p.processName.equals(pkg) || p.processName.startsWith(pkg + ":")) return "rodando";
        }
        return "parado";
    }
}
