/*
 * Holds shared panel state and builds a text dump of the displays and the panel-related settings,
 * for diagnostics.
 */
package l;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.Map;
import java.util.TreeMap;

import q.CaptureState;

/** O estado do painel de instrumentos: ligado nos ajustes, quem o está lendo e o último erro. */
public final class ClusterState {
    /** Quem lê os dados do painel, enquanto lê (sob o lock da classe); null = ninguém. */
    public static Object reader;
    public static volatile String error;

    private ClusterState() {}

    /** "liga": o painel nos ajustes ("cluster"). */
    public static boolean enabled(Context ctx) {
        return PrefsHelper.get(ctx).getBoolean("cluster", false);
    }

    /** Os displays (o do painel marcado) e os ajustes do painel, um por linha. */
    public static String dump(Context ctx) {
        StringBuilder s = new StringBuilder();
        // The display that PanelMapper picks as the panel is tagged " (painel)"; with no panel
        // display, none is tagged.
        Display panel = PanelMapper.panelDisplay(ctx);
        for (Display d : ((DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            s.append("display ").append(CaptureState.describe(d))
                    .append(panel != null && panel.getDisplayId() == d.getDisplayId() ? " (painel)\n" : "\n");
        }
        // Copying into a TreeMap sorts the settings by key, so the dump keeps the same order
        // between runs.
        for (Map.Entry<String, ?> e : new TreeMap<>(PrefsHelper.get(ctx).getAll()).entrySet()) {
            String k = e.getKey();
            // Only keys with these four prefixes are listed, for example cluster_skin and
            // adas_mode.
            if (k.startsWith("cluster") || k.startsWith("skin") || k.startsWith("panel") || k.startsWith("adas")) {
                s.append(k).append('=').append(e.getValue()).append('\n');
            }
        }
        // trim drops the newline after the last line, and an empty dump stays empty.
        return s.toString().trim();
    }
}
