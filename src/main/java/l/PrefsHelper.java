package l;

import android.content.Context;
import android.content.SharedPreferences;

/** As configurações do app: o arquivo "evsound" (o HomeProvider o lê pelo nome). */
public final class PrefsHelper {

    private PrefsHelper() {}

    public static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE);
    }
}
