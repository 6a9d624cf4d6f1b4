/*
 * Reads the auto-start setting, which is true when unset, and when it is on starts the engine
 * service from an activity.
 */
package l;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenrilor.evsoundbyd.EngineService;

/** O início automático do som do motor quando o app acorda (ajuste "auto_start", ligado por padrão). */
public final class AutoStart {
    static final String KEY = "auto_start";

    private AutoStart() {}

    public static boolean isActive(Context ctx) {
        return PrefsHelper.get(ctx).getBoolean(KEY, true);
    }

    public static void start(Activity activity, SharedPreferences sp) {
        if (!sp.getBoolean(KEY, true)) return;
        // startService returns null when no matching service is found. That case is logged instead
        // of the started component's short name.
        ComponentName started = activity.startService(new Intent(activity, EngineService.class));
        Log.i("EvsPerf", "início automático: " + (started == null ? "serviço do motor não achado" : started.getShortClassName()));
    }
}
