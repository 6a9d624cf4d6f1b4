/*
 * Toggles the navigation app on the instrument panel for code 0. If panel_map says an app is
 * there, it is sent back to the main screen; otherwise NavHub.APP is opened full screen on the
 * panel. The panel is redrawn either way.
 */
package l;

import q.NavHub;

/** 0: liga ou desliga o mapa no painel: o app de navegação (o do NavHub) posto no display do painel ou tirado dele. */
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
                if (PrefsHelper.get(hub.context).getBoolean("panel_map", false)) PanelMapper.turnOff("mapa pelo home", hub.context);
                else PanelMapper.apply(hub.context, NavHub.APP, false);
                PanelSync.refresh(hub.context);
                break;
            }
        }
    }
}
