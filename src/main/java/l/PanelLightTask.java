/*
 * Handles code 3 from the home screen: parses the requested light level, stores it in panel_light,
 * logs the resulting label and redraws the panel.
 */
package l;

import android.content.Context;

/** 3: a luz do painel pedida pelo home (0 automática, 1 clara, 2 escura). */
public final class PanelLightTask implements Runnable {
    private final ControlHub hub;
    private final String value;
    private final Context context;
    private final int code;

    public PanelLightTask(ControlHub hub, String value, Context context, int code) {
        this.hub = hub;
        this.value = value;
        this.context = context;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 3: {
                int level;
                try {
                    // Surrounding spaces are trimmed, so " 2 " becomes 2; a non-number is logged
                    // and leaves the stored level unchanged.
                    level = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    PanelSync.log("luz do painel inválida: " + value, context);
                    return;
                }
                // commit writes synchronously, so the refresh below already reads the new level.
                PrefsHelper.get(context).edit().putInt("panel_light", level).commit();
                PanelSync.log("luz do painel: " + LightNames.current(context, hub.lightLevel()), context);
                PanelSync.refresh(context);
                break;
            }
        }
    }
}
