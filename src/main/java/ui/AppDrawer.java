/*
 * Fills a given overlay layer with a side panel that lists the host activity's recentApps, one row
 * per app holding an icon and a label. Tapping a row hides the drawer and launches that app.
 * show() rebuilds the whole layer each time, and hide() empties the layer and removes it from
 * layout; open records which of the two ran last.
 */
package ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import launcher.AppItem;
import launcher.HomeCallbacks;
import launcher.UiKit;

/** The app drawer: a side panel on its own layer listing the installed apps; a tap opens one. */
public class AppDrawer {
    public boolean open;
    public final FrameLayout layer;
    final UiKit ui;
    final HomeCallbacks callbacks;

    public AppDrawer(UiKit ui, HomeCallbacks callbacks, FrameLayout layer) {
        this.ui = ui;
        this.callbacks = callbacks;
        this.layer = layer;
    }

    public void show() {
        open = true;
        // Old content is dropped first, so calling show() twice does not stack two panels.
        layer.removeAllViews();
        layer.setBackgroundColor(ui.theme.scrimColor);
        layer.setClickable(true);
        // The layer covers the screen, so a tap on the scrim outside the panel closes the drawer.
        layer.setOnClickListener(v -> hide());
        LinearLayout list = new LinearLayout(ui.context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (Object o : callbacks.activity.recentApps) {
            AppItem app = (AppItem) o;
            LinearLayout row = new LinearLayout(ui.context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(ui.context);
            icon.setImageDrawable(app.icon);
            row.addView(icon, new LinearLayout.LayoutParams(ui.dp(40f), ui.dp(40f)));
            TextView label = ui.label(17f, ui.theme.textPrimary, ui.theme.regular);
            label.setText(app.label);
            // Zero width with weight 1 lets the label take whatever width the 40dp icon and its
            // 14dp margin leave.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
            lp.leftMargin = ui.dp(14f);
            row.addView(label, lp);
            row.setOnClickListener(v -> {
                // The layer is cleared before launchAndRecord starts the chosen app.
                hide();
                callbacks.activity.launchAndRecord(app.component);
            });
            list.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(60f)));
        }
        ScrollView scroll = new ScrollView(ui.context);
        scroll.addView(list);
        LinearLayout panel = ui.card(16);
        // A clickable panel consumes its own taps, so they never reach the layer's listener and
        // close the drawer.
        panel.setClickable(true);
        panel.addView(ui.header("S R4 4 10.5 10.5 2 R13.5 4 20 10.5 2 R4 13.5 10.5 20 2 R13.5 13.5 20 20 2",
                ui.pick("Apps", "Apps", "Apps") + "  ·  " + callbacks.activity.recentApps.size()));
        panel.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        layer.addView(panel, new FrameLayout.LayoutParams(ui.dp(420f), MATCH_PARENT, Gravity.START));
        layer.setVisibility(View.VISIBLE);
    }

    public void hide() {
        open = false;
        layer.removeAllViews();
        layer.setVisibility(View.GONE);
    }
}
