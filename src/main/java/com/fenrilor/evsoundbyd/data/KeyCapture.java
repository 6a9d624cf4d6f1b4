/*
 * Builds a timed diagnostic report by sending shell commands through the caller's Shell. It first
 * lists the input devices, then starts getevent in the background writing to a temp file. It calls
 * Status once per second until the duration ends or requestStop is called, then kills that
 * process. Last it appends the captured events, the filtered logcat since the start and the head
 * of dumpsys input. The stop flag, PID and OUT are static, so concurrent calls would share them.
 */
package com.fenrilor.evsoundbyd.data;

import android.os.SystemClock;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Grava, pelo tempo pedido, o que o sistema registra quando o usuario
 * aperta os botoes do volante: eventos de entrada (getevent), logcat
 * filtrado (teclas, midia, voz, volume) e o inicio do dumpsys input.
 * <p>
 * O "getevent -lt" roda em segundo plano com nohup; um Status recebe o
 * tempo restante a cada segundo. No fim o relatorio junta os dispositivos
 * de entrada, os eventos crus, o logcat desde o inicio e o dumpsys input.
 */
public final class KeyCapture {

    private KeyCapture() {}

    /** Executa um comando de shell e devolve a saida. */
    public interface Shell { String run(String cmd) throws IOException; }

    /** Recebe os segundos restantes da gravacao. */
    public interface Status { void left(long seconds); }

    /**
     * PID keeps the background process id so the finally block can kill exactly that getevent; OUT
     * collects its output until the report reads and deletes it.
     */
    private static final String PID = "/data/local/tmp/evs_keys.pid";
    private static final String OUT = "/data/local/tmp/evs_keys.txt";

    /**
     * Volatile because requestStop comes from another thread than the sleeping loop, which only
     * sees the flag at its next check, up to one second later.
     */
    private static volatile boolean stop = false;

    /** Pede a parada da gravacao (o loop encerra no proximo segundo). */
    public static void requestStop() { stop = true; }

    /** Grava por duration ms e devolve o relatorio completo. */
    public static String run(Shell sh, long duration, Status status)
            throws IOException, InterruptedException {
        // Reset at entry, so a stop requested before run starts is discarded.
        stop = false;
        final StringBuilder log = new StringBuilder();
        log.append("# EvSound — gravação dos botões do volante\n");
        log.append("# ").append(new Date()).append("\n\n");

        log.append("## dispositivos de entrada (getevent -pl)\n");
        log.append(sh.run("getevent -pl 2>&1 | head -600"));

        // Taken before getevent starts, in the "MM-dd HH:mm:ss.SSS" form that logcat -T accepts,
        // so the later dump begins at the recording start; Locale.US keeps the digits ASCII.
        final String stamp = new SimpleDateFormat("MM-dd HH:mm:ss.SSS",
                Locale.US).format(new Date());
        // Leftover files are removed first; the inner sh -c with nohup and & returns at once while
        // getevent keeps writing, and $! saves its pid.
        sh.run("rm -f " + OUT + " " + PID + "; sh -c 'nohup getevent -lt > "
                + OUT + " 2>&1 < /dev/null & echo $! > " + PID + "'");

        // Example: duration 10000 shows about 9 on the first tick, since integer division
        // truncates 9999 ms to 9 s.
        final long end = SystemClock.elapsedRealtime() + duration;
        try {
            while (!stop && SystemClock.elapsedRealtime() < end) {
                if (status != null) {
                    status.left((end - SystemClock.elapsedRealtime()) / 1000);
                }
                Thread.sleep(1000);
            }
        } finally {
            // In finally so getevent is killed even when sleep throws InterruptedException; kill
            // errors are discarded.
            sh.run("kill $(cat " + PID + ") 2>/dev/null; rm -f " + PID);
        }

        // Eventos crus gravados pelo getevent em segundo plano
        log.append("\n## eventos crus durante a gravação (getevent -lt)\n");
        // Capped at 4000 lines, and the file is deleted in the same command.
        log.append(sh.run("cat " + OUT + " | head -4000; rm -f " + OUT));

        // Logcat desde o inicio da gravacao, filtrado
        log.append("\n## logcat desde ").append(stamp)
                .append(" (teclas, botões, mídia, voz)\n");
        // -d dumps the buffer and exits instead of following it; grep -i makes the filter
        // case-insensitive.
        log.append(sh.run("logcat -d -v time -T '" + stamp + "' 2>/dev/null"
                + " | grep -i -E 'key|steer|swc|wheel|button|InputDispatcher"
                + "|InputReader|MediaSession|media|voice|volume|BYDAuto'"
                + " | head -3000"));

        log.append("\n## dumpsys input (início)\n");
        log.append(sh.run("dumpsys input 2>/dev/null | head -250"));
        return log.toString();
    }
}
