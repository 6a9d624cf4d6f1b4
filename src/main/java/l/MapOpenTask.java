package l;

import android.content.SharedPreferences;

/** 0: liga ou desliga o mapa no painel. */
public final class MapOpenTask implements Runnable {
    private final ControlHub hub;
    private final int code;

    public MapOpenTask(ControlHub hub, int code) {
        this.hub = hub;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 0: {
                SharedPreferences sp = PrefsHelper.get(hub.context);
                boolean on = !sp.getBoolean("panel_map", false);
                sp.edit().putBoolean("panel_map", on).commit();
                PanelSync.log("mapa no painel: " + (on ? "ligado" : "desligado"), hub.context);
                PanelSync.refresh(hub.context);
                break;
            }
        }
    }
}
