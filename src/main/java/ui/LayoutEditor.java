/*
 * Holds arrange-mode state and edits the page layout. The page build fills the lists of slots,
 * columns, rows and hints, with columnFilled kept index-aligned to columns; setEditing toggles
 * their visibility. move and choose both change the host's HomeConfig, save it and rebuild the
 * home. release empties the lists before another build refills them. choose shows nothing until
 * overlayLayer is set.
 */
package ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import core.HomeEditor;
import core.HomePage;
import java.util.ArrayList;
import launcher.Drawables;
import launcher.HomeConfig;
import launcher.UiKit;

/**
 * Arrange mode of the home's pages. buildPage registers each page's slots (SectionSlot views),
 * columns (with their "has a card" flag), rows and empty-page hints here; editing shows the empty
 * columns and hides the hints. A card dropped on another slot swaps places (move); an empty slot
 * gets its card from the picker panel on the editor's layer (choose).
 */
public class LayoutEditor {
    public final UiKit ui;
    public final HomeActivity host;
    public FrameLayout overlayLayer;
    public View panel;
    public boolean editing;
    public ArrayList<View> slots = new ArrayList<>(), columns = new ArrayList<>();
    /**
     * One flag per column at the same index; each is a one-element array, read at [0].
     */
    public ArrayList<boolean[]> columnFilled = new ArrayList<>();
    public ArrayList<View> rows = new ArrayList<>(), emptyHints = new ArrayList<>();

    public LayoutEditor(UiKit ui, HomeActivity host) {
        this.ui = ui;
        this.host = host;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        for (int i = 0; i < columns.size(); i++)
            columns.get(i).setVisibility(editing || columnFilled.get(i)[0] ? View.VISIBLE : View.GONE);
        for (View hint : emptyHints) hint.setVisibility(editing ? View.GONE : View.VISIBLE);
        // Each slot is invalidated so it redraws under the new flag.
        for (View slot : slots) slot.invalidate();
    }

    public void setActive(boolean active) {
        setEditing(active);
        // Leaving arrange mode hides the picker and the layer but keeps their views; clear removes
        // them.
        if (!active) hide();
    }

    /** Drops what the editor's layer shows. */
    public void clear() {
        if (overlayLayer != null) {
            overlayLayer.removeAllViews();
            overlayLayer.setVisibility(View.GONE);
        }
        panel = null;
    }

    public void hide() {
        if (panel != null) panel.setVisibility(View.GONE);
        if (overlayLayer != null) overlayLayer.setVisibility(View.GONE);
    }

    /** Before a new sheet replaces this one. */
    public void release() {
        clear();
        slots.clear();
        columns.clear();
        columnFilled.clear();
        rows.clear();
        emptyHints.clear();
    }

    public void addButton(LinearLayout bar, View button) {
        // Bar buttons are 44 dp tall with a 10 dp gap on the left.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(44f));
        lp.leftMargin = ui.dp(10f);
        bar.addView(button, lp);
    }

    /** Swaps the cards of two slots (of any pages), saves and rebuilds the home. */
    public void move(int fromPage, String fromSlot, int toPage, String toSlot) {
        HomePage from = host.settings.page(fromPage), to = host.settings.page(toPage);
        // Dropping a card on its own slot changes nothing and skips both the save and the rebuild.
        if (from == to && fromSlot.equals(toSlot)) return;
        // The two slots trade cards, so moving onto an empty slot leaves the source slot holding
        // whatever the target held.
        String card = from.section(fromSlot);
        from.sections.put(fromSlot, to.section(toSlot));
        to.sections.put(toSlot, card);
        host.settings.save(host);
        host.recreateHome();
    }

    /** The card picker for a slot, on the editor's layer; "none" empties the slot. */
    public void choose(int page, String slot) {
        // Nothing opens without a layer, or when the host's rejectIfMoving returns true.
        if (overlayLayer == null || host.rejectIfMoving()) return;
        overlayLayer.removeAllViews();
        overlayLayer.setBackgroundColor(ui.theme.scrimColor);
        overlayLayer.setClickable(true);
        // A tap on the scrim hides the picker; the box is clickable, so taps inside it do not
        // reach the scrim.
        overlayLayer.setOnClickListener(v -> hide());
        LinearLayout box = ui.card(18);
        // The surface colour is forced opaque, and the border is at least 1 px thick.
        box.setBackground(Drawables.rounded(ui.theme.surface | 0xFF000000, ui.dp(22f), Math.max(1, ui.dp(1f)), ui.theme.border));
        box.setClickable(true);
        TextView title = ui.label(20f, ui.theme.textPrimary, ui.theme.medium);
        title.setText(ui.pick("Cartão para este lugar", "Tarjeta para este lugar", "Card for this place"));
        box.addView(title);
        LinearLayout list = new LinearLayout(ui.context);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(ui.context);
        scroll.addView(list);
        box.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(420f)));
        // The slot's current card marks its entry as selected.
        String current = host.settings.sectionAt(slot, page);
        for (String id : HomeEditor.CARDS) {
            // Choosing an entry writes its id into the page's sections, saves, removes the picker
            // and rebuilds the home.
            LinearLayout item = ui.button(HomeEditor.titleOf(ui, id), null, id.equals(current), v -> {
                HomeConfig s = host.settings;
                s.page(page).sections.put(slot, id);
                s.save(host);
                clear();
                host.recreateHome();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(46f));
            lp.topMargin = ui.dp(6f);
            list.addView(item, lp);
        }
        // The box is 460 dp wide and centred; its list scrolls within a 420 dp height.
        overlayLayer.addView(box, new FrameLayout.LayoutParams(ui.dp(460f), WRAP_CONTENT, Gravity.CENTER));
        panel = box;
        overlayLayer.setVisibility(View.VISIBLE);
    }
}
