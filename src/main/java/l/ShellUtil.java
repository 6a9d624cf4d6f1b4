/*
 * Runs a command through sh -c and gathers stdout and stderr together as UTF-8 text; a non-zero
 * exit status becomes an IOException that carries the output.
 */
package l;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Roda um comando no shell do aparelho (sh -c) e devolve a saída dele. */
public final class ShellUtil {

    private ShellUtil() {}

    /** A saída (com a de erro) do comando; IOException quando ele falha (saída diferente de 0). */
    public static String run(String cmd, Context ctx) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // Output is drained fully before waitFor, so a command that fills the pipe cannot
            // block waiting for a reader.
            in.transferTo(out);
        }
        int code = p.waitFor();
        String text = out.toString("UTF-8");
        if (code != 0) throw new IOException("\"" + cmd + "\" saiu com " + code + ": " + text.trim());
        return text;
    }
}
