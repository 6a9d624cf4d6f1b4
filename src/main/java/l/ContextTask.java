/*
 * Runs a context-only job picked by code. Code 3 logs the wake and asks PanelSync to redraw the
 * panel.
 */
package l;

import android.content.Context;

/** Tarefas que só levam o context, pelo código. 3: o gancho do despertar (HookRegistry): a tela voltou, a skin volta ao painel. */
public final class ContextTask implements Runnable {
    private final Context ctx;
    private final int code;

    public ContextTask(Context ctx, int code) {
        this.ctx = ctx;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 3:
                // The log comes first, so the file records the wake even if the refresh throws.
                PanelSync.log("tela ligada: a skin volta", ctx);
                PanelSync.refresh(ctx);
                break;
            default:
                break;
        }
    }

    /** Uma tarefa por código: registrar de novo a cada despertar não a repete. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ContextTask && ((ContextTask) o).code == code;
    }

    @Override
    public int hashCode() {
        // Hashing by code alone matches equals, so hash-based sets treat two tasks with the same
        // code as one.
        return code;
    }
}
