/*
 * Builds the editor's rows into itemsLayout while working on a private copy of the home layout
 * made through its JSON, so changes reach the home only when done saves them. Every button changes
 * the copy and then calls populate, which clears and rebuilds all rows from that state. The field
 * open decides which chip row, a slot's card choices or the pinned-row keys, is expanded.
 * itemsLayout must be set before populate is first called.
 */
package core;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.util.function.Consumer;
import java.util.function.Function;
import launcher.HomeConfig;
import launcher.UiKit;
import ui.CarControls;

/**
 * The home editor: the cards of one page's slots (card, small, hidden), the screen options and the
 * pinned row's keys, on a copy of the layout. Done saves the copy and rebuilds the home; Cancel just closes.
 */
public class HomeEditor {
    /**
     * Order of the card chips in a slot's choice row; titleOf gives each id its title.
     */
    public static final String[] CARDS = {"none", "car", "battery", "health", "charge", "consumption", "trip", "tyres",
        "climate", "functions", "quick", "volume", "map", "route", "waze", "now", "clock", "music", "phone", "apps",
        "recent", "logbook", "carctl", "windows"};
    /** The keys the pinned row can hold: HomeActivity.handleAction's own. */
    static final String[] ROW_KEYS = {"functions", "climate", "quickPanel", "allApps", "evsound", "tempL", "tempR", "mediaVol",
        "evsVol", "ac", "defrost", "vent", "seat", "apps", "home", "back", "recents", "notif", "screen"};

    public final UiKit ui;
    public final HomeActivity host;
    public final FrameLayout container;
    public final HomeConfig settings;
    /**
     * Index of the page being edited, kept within the copy's pages.
     */
    public int page;
    public ScrollView scrollView;
    public LinearLayout itemsLayout;
    /**
     * The expanded chip row: a slot name, "row" for the pinned-row keys, or null for none.
     */
    String open;

    public HomeEditor(UiKit ui, HomeActivity host, HomeConfig settings, FrameLayout container, int page) {
        this.ui = ui;
        this.host = host;
        // The JSON round trip means edits never touch the host's settings object, so cancelling
        // just drops the copy.
        this.settings = HomeConfig.parse(settings.toJson());
        this.container = container;
        // Clamped, e.g. page 7 with 3 pages gives 2.
        this.page = Math.max(0, Math.min(this.settings.pages.size() - 1, page));
    }

    /** Adds a button to the editor's header or to a row. */
    public void addButton(LinearLayout bar, View button) {
        // Buttons are 44 dp high and 10 dp apart, the same in the header and in rows.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(44f));
        lp.leftMargin = ui.dp(10f);
        bar.addView(button, lp);
    }

    /** Saves the edited layout, closes the editor and rebuilds the home. */
    public void done() {
        settings.save(host);
        host.showHomeEditor(false);
        host.recreateHome();
    }

    public void populate() {
        // Starts from empty each time, so every change shows by rebuilding all rows.
        itemsLayout.removeAllViews();
        int pages = settings.pages.size();
        // Pages are shown counting from 1, e.g. "Page 2 / 3" for index 1.
        LinearLayout nav = line(ui.pick("Página ", "Página ", "Page ") + (page + 1) + " / " + pages);
        // Changing page closes any open chip row, since open refers to a slot of the old page.
        if (page > 0) addButton(nav, ui.button("‹", null, false, v -> { page--; open = null; populate(); }));
        if (page < pages - 1) addButton(nav, ui.button("›", null, false, v -> { page++; open = null; populate(); }));
        // p is the copy's page, so the lambdas below change it directly.
        HomePage p = settings.page(page);
        for (String slot : HomeConfig.SLOTS) {
            String card = p.section(slot);
            // A hidden slot shows only its Show button; its card and size stay as set.
            boolean hidden = p.hidden.contains(slot), small = p.small.contains(slot);
            // The label names the slot in capitals, then Hidden or the card's title.
            LinearLayout row = line(slot.toUpperCase() + "  ·  " + (hidden ? ui.pick("Oculto", "Oculto", "Hidden") : titleOf(ui, card)));
            if (!hidden) {
                addButton(row, ui.button(ui.pick("Trocar", "Cambiar", "Change"), null, slot.equals(open), v -> { open = slot.equals(open) ? null : slot; populate(); }));
                // remove returns false when the slot is absent, so the same click adds it back: a
                // toggle, as with Hide below.
                addButton(row, ui.button(small ? ui.pick("Pequeno", "Pequeño", "Small") : ui.pick("Normal", "Normal", "Normal"), null, false,
                        v -> { if (!p.small.remove(slot)) p.small.add(slot); populate(); }));
            }
            addButton(row, ui.button(hidden ? ui.pick("Mostrar", "Mostrar", "Show") : ui.pick("Ocultar", "Ocultar", "Hide"), null, false,
                    v -> { if (!p.hidden.remove(slot)) p.hidden.add(slot); populate(); }));
            // A pick stores the card for this slot in the page's sections, and chips then closes
            // the row.
            if (slot.equals(open) && !hidden) chips(CARDS, id -> titleOf(ui, id), card, id -> p.sections.put(slot, id));
        }
        // Each option flips one field of the copy and repopulates through option.
        option(ui.pick("Modo relógio", "Modo reloj", "Clock mode"), settings.clockMode, () -> settings.clockMode = !settings.clockMode);
        option(ui.pick("Logo do EvSound", "Logo de EvSound", "EvSound logo"), settings.showLogo, () -> settings.showLogo = !settings.showLogo);
        // the pinned row: its keys, each with Remove; Add shows the keys it can take (and the bar)
        addButton(option(ui.pick("Barra de atalhos", "Barra de accesos", "Shortcut bar"), settings.showRow, () -> settings.showRow = !settings.showRow),
                ui.button(ui.pick("Adicionar atalho", "Añadir acceso", "Add shortcut"), null, "row".equals(open), v -> { open = "row".equals(open) ? null : "row"; populate(); }));
        // Adding a key also switches the bar on, so the new key is seen.
        if ("row".equals(open)) chips(ROW_KEYS, k -> CarControls.labelFor(ui, k), null, k -> { settings.row.add(k); settings.showRow = true; });
        // One line per key in the row, each with its own Remove button.
        for (String k : settings.row)
            addButton(line("    \u00b7  " + CarControls.labelFor(ui, k)), ui.button(ui.pick("Remover", "Quitar", "Remove"), null, false, v -> { settings.row.remove(k); populate(); }));
        option(ui.pick("Mais espaço no topo", "Más espacio arriba", "More room at the top"), settings.compact, () -> settings.compact = !settings.compact);
        option(ui.pick("Tela cheia", "Pantalla completa", "Full screen"), settings.immersive, () -> settings.immersive = !settings.immersive);
        option(ui.pick("Travar a arrumação", "Bloquear la organización", "Lock the arrangement"), settings.locked, () -> settings.locked = !settings.locked);
        // Turning it off sets "standard", not the previous value.
        option(ui.pick("Visual da BYD (skin)", "Aspecto de BYD (skin)", "BYD's look (skin)"), "skin".equals(settings.skin),
                () -> settings.skin = "skin".equals(settings.skin) ? "standard" : "skin");
        // Any other wallpaper value, such as a picked image, shows as Off; tapping then sets
        // "system", and turning it off sets it empty.
        option(ui.pick("Papel de parede do sistema", "Fondo del sistema", "System wallpaper"), "system".equals(settings.wallpaper),
                () -> settings.wallpaper = "system".equals(settings.wallpaper) ? "" : "system");
    }

    /**
     * The label takes all spare width (weight 1), so buttons added later sit at the right end.
     */
    LinearLayout line(String text) {
        LinearLayout row = new LinearLayout(ui.context);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView label = ui.label(17f, ui.theme.textPrimary, ui.theme.regular);
        label.setText(text);
        row.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // Rows are 52 dp high with 4 dp above.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(52f));
        lp.topMargin = ui.dp(4f);
        itemsLayout.addView(row, lp);
        return row;
    }

    /**
     * Returns the row so a caller can add more buttons, as the shortcut bar does.
     */
    LinearLayout option(String text, boolean on, Runnable flip) {
        LinearLayout row = line(text);
        addButton(row, ui.button(on ? ui.pick("Ligado", "Activado", "On") : ui.pick("Desligado", "Desactivado", "Off"), null, on,
                v -> { flip.run(); populate(); }));
        return row;
    }

    /** A scrolling line of choices, the current one marked; a pick closes it. */
    void chips(String[] ids, Function<String, String> title, String current, Consumer<String> pick) {
        LinearLayout chips = new LinearLayout(ui.context);
        for (String id : ids) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(44f));
            lp.rightMargin = ui.dp(8f);
            // The current chip is marked by the equals test; with a null current, as for row keys,
            // no chip is marked.
            chips.addView(ui.button(title.apply(id), null, id.equals(current), v -> { pick.accept(id); open = null; populate(); }), lp);
        }
        // Wrapped in a horizontal scroll so a long list fits the width.
        HorizontalScrollView scroll = new HorizontalScrollView(ui.context);
        scroll.addView(chips);
        itemsLayout.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(52f)));
    }

    public static String titleOf(UiKit ui, String cardId) {
        switch (cardId) {
            case "none": return ui.pick("Vazio", "Vacío", "Empty");
            case "car": return ui.pick("Carro", "Vehículo", "Car");
            case "battery": return ui.pick("Bateria", "Batería", "Battery");
            case "health": return ui.pick("Saúde da bateria", "Salud de la batería", "Battery health");
            case "charge": return ui.pick("Carga", "Carga", "Charging");
            case "consumption": return ui.pick("Consumo", "Consumo", "Consumption");
            case "trip": return ui.pick("Viagem", "Viaje", "Trip");
            case "tyres": return ui.pick("Pneus", "Neumáticos", "Tyres");
            case "climate": return ui.pick("Clima", "Climatización", "Climate");
            case "functions": return ui.pick("Funções", "Funciones", "Functions");
            case "quick": return ui.pick("Atalhos", "Accesos", "Shortcuts");
            case "volume": return ui.pick("Volume", "Volumen", "Volume");
            case "map": return ui.pick("Mapa", "Mapa", "Map");
            case "route": return ui.pick("Rota", "Ruta", "Route");
            case "waze": return "Waze";
            case "now": return ui.pick("Agora", "Ahora", "Now");
            case "clock": return ui.pick("Relógio", "Reloj", "Clock");
            case "music": return ui.pick("Música", "Música", "Music");
            case "phone": return ui.pick("Telefone", "Teléfono", "Phone");
            case "apps": return "Apps";
            case "recent": return ui.pick("Recentes", "Recientes", "Recent");
            case "logbook": return ui.pick("Diário de bordo", "Bitácora", "Logbook");
            case "carctl": return ui.pick("Controles do carro", "Controles del vehículo", "Car controls");
            case "windows": return ui.pick("Vidros", "Ventanillas", "Windows");
            // An id not listed shows as its raw key.
            default: return cardId;
        }
    }
}
