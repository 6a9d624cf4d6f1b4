/*
 * Builds the pinned row from a list of keys and keeps handles to its parts for later updates. App
 * keys become launch icons. Every other key becomes an icon-and-label tile whose taps go to the
 * host's handleAction, and stepper keys also get a value text and minus and plus buttons. build
 * clears the icon and value maps, so setValue and icons always refer to the latest row.
 */
package ui;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ComponentName;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import launcher.AppItem;
import launcher.Drawables;
import launcher.HomeConfig;
import launcher.UiKit;

/**
 * The pinned row under the pages (HomeConfig.row): a tile per key, tapped into HomeActivity.handleAction; the
 * setpoints and volumes with − / + and their value (setValue), the climate functions' icons in icons.
 */
public class PinnedRow {
    /**
     * These keys get a value line, minus and plus buttons, and 1.6 times the weight of other
     * tiles.
     */
    static final List<String> STEPPERS = Arrays.asList("tempL", "tempR", "mediaVol", "evsVol");
    public final UiKit ui;
    final HomeActivity host;
    public HashMap<String, IconView> icons = new HashMap<>();
    final HashMap<String, TextView> values = new HashMap<>();

    public PinnedRow(UiKit ui, HomeActivity host) {
        this.ui = ui;
        this.host = host;
    }

    public void setValue(String key, String text, int color) {
        TextView t = values.get(key);
        // Keys without a value text, such as non-stepper keys, are ignored.
        if (t == null) return;
        UiKit.setText(t, text);
        t.setTextColor(color);
    }

    /** The row for these keys ("app:" + component for an app); null when none can be shown. */
    public LinearLayout build(ArrayList<String> keys) {
        icons.clear();
        values.clear();
        LinearLayout row = new LinearLayout(ui.context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6));
        row.setBackground(Drawables.rounded(ui.theme.panelColor, Math.round(ui.cardRadius), 0, 0));
        for (String key : keys) {
            View tile;
            if (HomeConfig.isAppKey(key)) {
                // The text after the four-character prefix is a flattened component name, and only
                // its package is used to find the app.
                ComponentName cn = ComponentName.unflattenFromString(key.substring(4));
                AppItem app = (AppItem) host.appIndexMap.get(cn.getPackageName());
                // Apps missing from the index are skipped, so the row can end up empty.
                if (app == null) continue;
                tile = host.createAppIcon(app.icon, app.label, 36, v -> host.launchAndRecord(cn));
            } else {
                LinearLayout t = new LinearLayout(ui.context);
                t.setOrientation(LinearLayout.VERTICAL);
                t.setGravity(Gravity.CENTER);
                IconView icon = new IconView(ui.context, CarControls.iconFor(key), ui.theme.iconColor);
                icons.put(key, icon);
                t.addView(icon, new LinearLayout.LayoutParams(ui.dp(26), ui.dp(26)));
                if (STEPPERS.contains(key)) {
                    TextView v = ui.label(17f, ui.theme.highlight, ui.theme.medium);
                    // An em dash shows until setValue supplies a value.
                    v.setText("\u2014");
                    v.setGravity(Gravity.CENTER_HORIZONTAL);
                    values.put(key, v);
                    t.addView(v);
                }
                TextView label = ui.label(13f, ui.theme.textSecondary, ui.theme.regular);
                label.setText(CarControls.labelFor(ui, key));
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                t.addView(label);
                // A tap on the tile sends step 0, while the buttons send -1 and +1.
                t.setOnClickListener(v -> host.handleAction(key, 0));
                tile = t;
                if (STEPPERS.contains(key)) {
                    LinearLayout s = new LinearLayout(ui.context);
                    s.setGravity(Gravity.CENTER_VERTICAL);
                    // The minus button is a horizontal stroke, and the plus button adds a vertical
                    // stroke across it.
                    View minus = ui.iconButton("S M6 12 H18", ui.theme.textPrimary, 0, v -> host.handleAction(key, -1));
                    View plus = ui.iconButton("S M6 12 H18 M12 6 V18", ui.theme.textPrimary, 0, v -> host.handleAction(key, 1));
                    // The content descriptions reuse the label text followed by a minus or plus
                    // sign.
                    minus.setContentDescription(label.getText() + " \u2212");
                    plus.setContentDescription(label.getText() + " +");
                    s.addView(minus, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(44)));
                    // The tile fills the space between the two 32 dp buttons.
                    s.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                    s.addView(plus, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(44)));
                    tile = s;
                }
            }
            // Tiles share the row by weight at a height of 64 dp; with one stepper and two plain
            // tiles, the stepper gets 1.6 / 3.6 of the width.
            row.addView(tile, new LinearLayout.LayoutParams(0, ui.dp(64), STEPPERS.contains(key) ? 1.6f : 1f));
        }
        // Null when keys is empty or every app key was skipped.
        return row.getChildCount() == 0 ? null : row;
    }
}
