/*
 * Writes each line to logcat and, once context is set, appends it with a timestamp to a private
 * file.
 */
package l;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** O log do app: cada linha vai ao logcat e ao arquivo evs_log.txt do app (quando já há um context). */
public final class EvsLog {
    public static volatile Context context;

    private EvsLog() {}

    public static void log(String msg) {
        write(context, "EvsLog", msg);
    }

    static void write(Context ctx, String tag, String msg) {
        Log.i(tag, msg);
        // Before context is set, lines reach only logcat.
        if (ctx == null) return;
        String stamp = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The class lock keeps lines from concurrent threads from interleaving in the file, and
        // append mode keeps the earlier lines.
        synchronized (EvsLog.class) {
            try (FileWriter out = new FileWriter(ctx.getFileStreamPath("evs_log.txt"), true)) {
                out.write(stamp + " " + tag + ": " + msg + "\n");
            } catch (IOException e) {
                // A failed write is reported to logcat and dropped, never thrown to the caller.
                Log.w(tag, "log sem arquivo: " + e);
            }
        }
    }
}
