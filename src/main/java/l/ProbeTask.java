package l;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import q.CaptureState;
import q.MirrorEngine;

/** Sondas numa thread própria. */
public final class ProbeTask implements Runnable {
    /** A sonda dos displays (o comando "diplay"), que não tem código. */
    static final int DISPLAY = -1;

    private final Context ctx;
    private final String spec;
    private final int code;

    /** spec: o id de um display, ou qualquer outro texto para todos. */
    public ProbeTask(String spec, Context ctx) {
        this.ctx = ctx;
        this.spec = spec;
        this.code = DISPLAY;
    }

    @Override
    public void run() {
        switch (code) {
            case DISPLAY: {
                DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
                Display[] all = dm.getDisplays();
                if (spec.trim().matches("\\d+")) {
                    Display d = dm.getDisplay(Integer.parseInt(spec.trim()));
                    all = d == null ? new Display[0] : new Display[] {d};
                }
                if (all.length == 0) Log.i("EvsProbe", "display " + spec + ": não existe");
                Display panel = PanelMapper.panelDisplay(ctx);
                for (Display d : all) {
                    Log.i("EvsProbe", "display " + CaptureState.describe(d) + " " + ctx.createDisplayContext(d).getResources()
                            .getDisplayMetrics().densityDpi + "dpi " + Math.round(d.getRefreshRate()) + "Hz "
                            + (d.getState() == Display.STATE_ON ? "ligado" : d.getState() == Display.STATE_OFF ? "desligado" : "estado " + d.getState()) + " flags=0x" + Integer.toHexString(d.getFlags())
                            + (panel != null && panel.getDisplayId() == d.getDisplayId() ? " (painel)" : "")
                            + (d.getDisplayId() == MirrorEngine.displayId() ? " (espelho)" : ""));
                }
                break;
            }
        }
    }
}
