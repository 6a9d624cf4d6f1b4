/*
 * Appends the suffix to the given builder, which is changed in place, and logs the result at info
 * level under the tag.
 */
package d;

import android.util.Log;

/** As linhas de depuração dos comandos do shell: a mensagem e o sufixo, numa linha do log. */
public final class DebugText {
    private DebugText() {}

    public static void log(StringBuilder message, String suffix, String tag) {
        Log.i(tag, message.append(suffix).toString());
    }
}
