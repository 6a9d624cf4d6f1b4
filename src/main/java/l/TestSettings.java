/*
 * Reads and writes the boolean test flag in the preferences from PrefsHelper. current returns the
 * value that setOverride stored, or defaultValue while nothing was stored. nickname gives the key
 * that shell commands use.
 */
package l;

import android.content.Context;

/** O modo de teste ("update_test" nas configurações do app): um valor forçado, senão o padrão. */
public final class TestSettings {
    private static final String KEY = "update_test";

    private TestSettings() {}

    public static void setOverride(Context ctx, boolean on) {
        PrefsHelper.get(ctx).edit().putBoolean(KEY, on).apply();
    }

    public static boolean current(Context ctx) {
        // The default applies only while the key is absent; after any setOverride call,
        // defaultValue is no longer consulted.
        return PrefsHelper.get(ctx).getBoolean(KEY, defaultValue(ctx));
    }

    /** Sem valor forçado o modo de teste fica desligado, como todos os leitores de "update_test" o leem. */
    public static boolean defaultValue(Context ctx) {
        return false;
    }

    /** O nome da configuração, o que o shell passa em "--es set". */
    public static String nickname(Context ctx) {
        return KEY;
    }
}
