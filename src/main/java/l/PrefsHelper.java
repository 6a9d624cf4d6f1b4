package l;

import android.content.Context;
import android.content.SharedPreferences;

/** As configurações do app: o arquivo "evsound" (o HomeProvider o lê pelo nome). */
public final class PrefsHelper {

    private PrefsHelper() {}

    public static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE);
    }

    /** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E. */
    public static boolean isDrawing(SharedPreferences prefs) { return false; }
}
