/*
 * Builds the theme popup inside the given overlay in its constructor, replacing whatever the
 * overlay held, and shows it at once. It reads the saved choice from the "theme" JSON in the
 * "home" preferences to mark the selected buttons, and every button hands a new ThemeChoice to
 * host.saveTheme that keeps the other half of the current choice. Both the Close button and a tap
 * on the scrim close it through host.setPopupVisible(false, false). The scroll helpers act only
 * when the strip exists, which is in standard mode.
 */
package core;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.util.HashMap;
import launcher.Drawables;
import launcher.UiKit;
import org.json.JSONObject;
import ui.ThemeChoice;
import ui.ThemeDefaults;

/**
 * The theme popup on the home's overlay: the themes in a strip (standard look only; the skin look
 * takes the car's colours) and the tone. A choice goes to HomeActivity.saveTheme, which rebuilds
 * the home and this popup at the strip's scroll.
 */
public class ThemePopup {
    // HomeActivity empties it when the popup closes; nothing puts anything in it
    public static final HashMap iconCache = new HashMap();
    /**
     * The horizontal theme strip, left null outside standard mode so that showPage and scrollTo do
     * nothing.
     */
    public View strip;
    final UiKit ui;
    final HomeActivity host;
    final FrameLayout overlay;
    /**
     * These defaults stay when no theme is saved or the saved JSON cannot be read.
     */
    String themeId = "", tone = "auto";

    public ThemePopup(UiKit ui, HomeActivity host, FrameLayout overlay, boolean standardMode) {
        this.ui = ui;
        this.host = host;
        this.overlay = overlay;
        // Any parse failure leaves the defaults, and the popup is still built.
        try {
            JSONObject o = new JSONObject(host.getSharedPreferences("home", Context.MODE_PRIVATE).getString("theme", "{}"));
            themeId = o.optString("id", "");
            tone = o.optString("tone", "auto");
        } catch (Exception ignored) {
        }
        overlay.removeAllViews();
        overlay.setBackgroundColor(ui.theme.scrimColor);
        overlay.setClickable(true);
        // A tap on the scrim around the box closes the popup.
        overlay.setOnClickListener(v -> host.setPopupVisible(false, false));
        LinearLayout box = ui.card(20);
        // The surface colour is forced opaque so the scrim never shows through the card, and the
        // border is at least 1 px even where 1 dp rounds to 0.
        box.setBackground(Drawables.rounded(ui.theme.surface | 0xFF000000, ui.dp(24f), Math.max(1, ui.dp(1f)), ui.theme.border));
        // A clickable box swallows taps on itself, so they never reach the overlay's close
        // listener.
        box.setClickable(true);
        LinearLayout head = new LinearLayout(ui.context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = ui.label(22f, ui.theme.textPrimary, ui.theme.medium);
        title.setText(ui.pick("Tema da tela inicial", "Tema de la pantalla de inicio", "Home screen theme"));
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        head.addView(ui.button(ui.pick("Fechar", "Cerrar", "Close"), "S M6 6 L18 18 M18 6 L6 18", true,
                v -> host.setPopupVisible(false, false)), new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(46f)));
        box.addView(head);
        if (standardMode) {
            LinearLayout row = new LinearLayout(ui.context);
            for (String id : ThemeDefaults.keys) {
                // A label is the key with its first letter capitalised in the UI locale; an empty
                // key stays empty.
                LinearLayout chip = ui.button(id.isEmpty() ? id : id.substring(0, 1).toUpperCase(ui.locale) + id.substring(1), null,
                        id.equals(themeId), v -> host.saveTheme(new ThemeChoice(id, tone)));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(48f));
                lp.rightMargin = ui.dp(10f);
                row.addView(chip, lp);
            }
            HorizontalScrollView scroll = new HorizontalScrollView(ui.context);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(row);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(56f));
            lp.topMargin = ui.dp(14f);
            box.addView(scroll, lp);
            strip = scroll;
        } else {
            TextView note = ui.label(16f, ui.theme.textSecondary, ui.theme.regular);
            note.setText(ui.pick("As cores seguem o tema da BYD", "Los colores siguen el tema de BYD", "Colours follow BYD's theme"));
            box.addView(note);
        }
        LinearLayout tones = new LinearLayout(ui.context);
        // Each row is the stored tone value followed by its Portuguese, Spanish and English
        // labels, in the order ui.pick takes them.
        String[][] names = {{"auto", "Automático", "Automático", "Automatic"}, {"light", "Claro", "Claro", "Light"}, {"dark", "Escuro", "Oscuro", "Dark"}};
        for (String[] t : names) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(46f));
            lp.rightMargin = ui.dp(10f);
            // Picking a tone keeps the current theme id, and the saved tone is marked as selected.
            tones.addView(ui.button(ui.pick(t[1], t[2], t[3]), null, t[0].equals(tone), v -> host.saveTheme(new ThemeChoice(themeId, t[0]))), lp);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = ui.dp(14f);
        box.addView(tones, lp);
        // The box is fixed at 760 dp wide and centred on the overlay.
        overlay.addView(box, new FrameLayout.LayoutParams(ui.dp(760f), WRAP_CONTENT, Gravity.CENTER));
        overlay.setVisibility(View.VISIBLE);
    }

    /** Shows the strip's page (a strip's width each). */
    public void showPage(int page) {
        // Posted so the scroll runs after layout, when getWidth is known; page 2 on a 700 px strip
        // scrolls to x 1400.
        if (strip != null) strip.post(() -> strip.scrollTo(page * strip.getWidth(), 0));
    }

    public void scrollTo(int scrollX) {
        // Also posted, so a position restored right after a rebuild is applied once the new strip
        // has been laid out.
        if (strip != null) strip.post(() -> strip.scrollTo(scrollX, 0));
    }
}
