/*
 * Probes the known Android Auto packages through AccessGate and the Wi-Fi Direct link, keeping the
 * last result in volatile statics. summary turns that result into a one-line status, so it shows
 * only the initial "não verificado" text until check has run once.
 */
package q;

import android.content.Context;

import l.AccessGate;
import l.WifiDirect;

/** O Android Auto do multimídia: qual app, se roda, e se o celular veio pelo Wi-Fi Direct. */
public final class AndroidAutoState {
    static final String[] PACKAGES = {"com.byd.androidauto", "com.google.android.projection.sink"};
    private static volatile String app = "", state = "não verificado";
    private static volatile boolean wireless;

    private AndroidAutoState() {}

    /** Lê os apps do Android Auto; true = um deles rodando (toma o painel). */
    public static boolean check(Context ctx) {
        String pkg = "", st = "não instalado";
        for (String p : PACKAGES) {
            String s = AccessGate.appState(ctx, p);
            // A later package replaces the pick unless the one already picked is running. For
            // example, if the first is stopped and the second is running, the second wins; if the
            // first is running, it stays.
            if (!s.equals("não instalado") && !st.equals("rodando")) {
                pkg = p;
                st = s;
            }
        }
        wireless = WifiDirect.check(ctx);
        app = pkg;
        state = st;
        return st.equals("rodando");
    }

    public static String summary() {
        // Without an installed app, only the state text is shown. Otherwise it shows the package
        // and state, and adds the link kind only while the app is running.
        return state.equals("não instalado") || state.equals("não verificado") ? state
                : app + " " + state + (state.equals("rodando") ? wireless ? " sem fio" : " com cabo" : "");
    }
}
