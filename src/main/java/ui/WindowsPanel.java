/*
 * Builds the windows card once and then receives window readings through show. Every command runs
 * on the worker handler, polls again, and posts task on the main handler. build posts the first
 * pollWindows, so readings arrive only after it. release stops show from touching the views.
 */
package ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import launcher.UiKit;

/** The windows card: each window's opening with close / open, and all closed or opened a little; task runs after a command. */
public class WindowsPanel {
    final UiKit ui;
    final CarControls controls;
    final Runnable task;
    final Handler mainHandler, workerHandler;
    /**
     * Indexed by window number 1..4; slot 0 stays empty.
     */
    final TextView[] values = new TextView[5];
    /**
     * Volatile, so a release on one thread is seen by show on another.
     */
    volatile boolean released;

    public WindowsPanel(UiKit ui, CarControls controls, Runnable task, Handler mainHandler, Handler workerHandler) {
        this.ui = ui;
        this.controls = controls;
        this.task = task;
        this.mainHandler = mainHandler;
        this.workerHandler = workerHandler;
    }

    public void release() {
        released = true;
    }

    public LinearLayout build() {
        LinearLayout c = ui.card(16);
        c.addView(ui.header(CarControls.iconFor("windows"), CarControls.labelFor(ui, "windows")));
        String[] names = {ui.pick("Dianteiro esquerdo", "Delantera izquierda", "Front left"), ui.pick("Dianteiro direito", "Delantera derecha", "Front right"),
                ui.pick("Traseiro esquerdo", "Trasera izquierda", "Rear left"), ui.pick("Traseiro direito", "Trasera derecha", "Rear right")};
        for (int w = 1; w <= 4; w++) {
            TextView[] r = ui.row(c, names[w - 1], 17f);
            values[w] = r[1];
            LinearLayout line = (LinearLayout) r[0].getParent();
            // A copy for each pass of the loop, since the lambda can only capture an effectively
            // final value.
            int window = w;
            // The first button sends its window to 0 % (closed), the second to 100 %.
            line.addView(ui.iconButton("S M6 15 L12 9 L18 15", ui.theme.textPrimary, ui.theme.tileColor, v -> move(window, 0)), size());
            line.addView(ui.iconButton("S M6 9 L12 15 L18 9", ui.theme.textPrimary, ui.theme.tileColor, v -> move(window, 100)), size());
        }
        LinearLayout all = new LinearLayout(ui.context);
        all.setGravity(Gravity.END);
        // Vent opens all four windows to 20 %; Close all sends all of them to 0.
        all.addView(ui.button(ui.pick("Ventilar", "Ventilar", "Vent"), null, false, v -> move(0, 20)), new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(46)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(46));
        lp.leftMargin = ui.dp(10);
        all.addView(ui.button(ui.pick("Fechar todos", "Cerrar todas", "Close all"), null, true, v -> move(0, 0)), lp);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        ap.topMargin = ui.dp(12);
        c.addView(all, ap);
        workerHandler.post(controls::pollWindows);
        return c;
    }

    LinearLayout.LayoutParams size() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40));
        lp.leftMargin = ui.dp(8);
        return lp;
    }

    /** Window 1..4 (0 = all) to pct % open, on the worker; then the windows and the car controls card's states again and the task. */
    void move(int window, int pct) {
        workerHandler.post(() -> {
            // Window 0 expands to 1..4, and any other value moves only that window. Everything
            // runs in one worker task, so commands from taps in a row run in order.
            for (int w = window == 0 ? 1 : window; w <= (window == 0 ? 4 : window); w++) controls.setWindow(w, pct);
            controls.pollWindows();
            controls.poll();
            mainHandler.post(task);
        });
    }

    /** The windows' open % (index 1..4; below 0 = not given). */
    public void show(int[] pct) {
        if (released) return;
        // pct needs at least five entries; {0, 0, 35, -1, 100} shows the closed label, 35%, a dash
        // and 100%.
        for (int w = 1; w <= 4; w++)
            UiKit.setText(values[w], pct[w] < 0 ? "\u2014" : pct[w] == 0 ? ui.pick("Fechado", "Cerrada", "Closed") : pct[w] + "%");
    }
}
