/*
 * Opens the app's private "evsound" preferences and tells from them whether the app draws its own
 * skin on the panel.
 */
package l;

import android.content.Context;
import android.content.SharedPreferences;

/** As configurações do app: o arquivo "evsound" (o HomeProvider o lê pelo nome). */
public final class PrefsHelper {

    private PrefsHelper() {}

    public static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE);
    }

    /** "desenha": o app desenha a skin no painel (cluster ligado, fora do painel original, com uma skin). */
    public static boolean isDrawing(SharedPreferences prefs) {
        // All three conditions must hold, so an empty or missing cluster_skin alone turns drawing
        // off.
        return prefs.getBoolean("cluster", false) && !prefs.getBoolean("panel_original", false)
                && !prefs.getString("cluster_skin", "").isEmpty();
    }
}
