/*
 * Holds the overlay WebView that draws the panel skin and runs JavaScript in it on the main
 * thread. It also logs a performance line with the page state, the script count and heap use.
 */
package l;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

/** A skin do painel de instrumentos: o WebView que a desenha no display do painel. */
public final class SkinPanel {
    /** O WebView da skin, enquanto ela está no painel (quem a mostra o põe aqui). */
    public static volatile WebView web;
    private static int scripts;
    private static String lastScript = "";

    private SkinPanel() {}

    public static boolean hasSkin() {
        return web != null;
    }

    /** Roda o script na skin, na thread dela; sem skin não faz nada. */
    public static void evaluate(String js) {
        // A local copy keeps the posted lambda on this view even if web is cleared before the
        // lambda runs.
        WebView w = web;
        if (w == null) return;
        scripts++;
        lastScript = js;
        new Handler(Looper.getMainLooper()).post(() -> w.evaluateJavascript(js, null));
    }

    public static void dumpPerf() {
        WebView w = web;
        // Heap in use is total minus free memory, divided by 1048576 to give MB.
        Runtime rt = Runtime.getRuntime();
        Log.i("EvsPerf", "skin no painel: " + (w == null ? "nenhuma" : w.getUrl() + " " + w.getWidth() + "x" + w.getHeight()
                + " carregada " + w.getProgress() + "%") + " | scripts " + scripts + (scripts > 0 ? " (último: " + lastScript + ")" : "")
                + " | memória " + (rt.totalMemory() - rt.freeMemory()) / 1048576 + " de " + rt.maxMemory() / 1048576 + " MB");
    }
}
