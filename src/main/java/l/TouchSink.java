/*
 * Turns touch events into shell input commands. start spawns one long-lived sh process whose
 * output is discarded. touch maps the MotionEvent action to a verb and passes one line per event
 * to send, which writes it to the shell's stdin. start must run first, because send drops every
 * command while stdin is null. send and start share the instance lock, so no line is written while
 * the shell is being replaced.
 */
package l;

import android.util.Log;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Injeta toques num display pelo comando {@code input} do shell
 * ({@code input -d ID motionevent DOWN|MOVE|UP|CANCEL X Y}), um por linha num shell aberto.
 */
public class TouchSink {
    private Process shell;
    private OutputStream stdin;

    /** Abre o shell (bloqueia enquanto o processo sobe). */
    public synchronized void start(int displayId) throws IOException {
        // A live shell is reused, so a later start with another display id keeps the same process;
        // displayId here only goes into the log.
        if (shell != null && shell.isAlive()) return;
        shell = new ProcessBuilder("sh").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        stdin = shell.getOutputStream();
        Log.i("EvsAppScreen", "toque pronto no display " + displayId);
    }

    /** O toque do primeiro dedo (o input do shell leva um só), em pixels do display. */
    public void touch(int displayId, int action, int actionIndex, int count, int[] ids, float[] xs, float[] ys) {
        String verb = action == MotionEvent.ACTION_DOWN ? "DOWN" : action == MotionEvent.ACTION_MOVE ? "MOVE"
                : action == MotionEvent.ACTION_UP ? "UP" : action == MotionEvent.ACTION_CANCEL ? "CANCEL" : null;
        if (verb == null || count < 1) return;
        send("input -d " + displayId + " motionevent " + verb + " " + Math.round(xs[0]) + " " + Math.round(ys[0]));
    }

    protected synchronized void send(String command) {
        if (stdin == null) return;
        try {
            stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        } catch (IOException e) {
            Log.w("EvsAppScreen", "toque perdido: " + e);
        }
    }
}
