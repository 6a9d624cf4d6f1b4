package com.fenrilor.evsoundbyd.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import l.PollTask;
import n.FolderStore;
import o.ActionHost;
import o.ActivityHooks;
import o.AppInfo;
import o.AppModel;
import o.AppWatcher;
import o.BackHandler;
import o.Callback;
import o.CarControls;
import o.EventBus;
import o.HomeCallbacks;
import o.HomeClick;
import o.HomeLongClick;
import o.HomeOverlay;
import o.HomePage;
import o.IconView;
import o.ItemListener;
import o.LayoutEditor;
import o.LifecycleHooks;
import o.Observer;
import o.PageDots;
import o.PageSwipeLayout;
import o.QuickPanel;
import o.QuickPanelCallback;
import o.QuickPanelClick;
import o.QuickPanelDrag;
import o.SectionSlot;
import o.SettingsLongClick;
import o.SettingsStore;
import o.SheetController;
import o.SliderView;
import o.Theme;
import o.TileClick;
import o.UiFactory;
import o.UiUtils;
import o.WidgetHost;
import o.WindowsPoller;
import org.json.JSONObject;

public class HomeActivity extends Activity
        implements ActionHost, Callback, ItemListener, HomeCallbacks, Observer, LifecycleHooks, BackHandler, ActivityHooks {
    public PageDots appsButton; // page-indicator dots along the bottom edge
    public FrameLayout overlayFrame;
    public LinearLayout bottomBar;
    public volatile int pageIndex;
    public volatile boolean dataLoaded;
    public boolean dragEnabled;
    public SheetController activeSheet;
    public boolean dragging;
    public TextView consumptionLabel;
    public TextView rangeLabel;
    public TextView clockText;
    public FrameLayout appsPanel;
    public FrameLayout backPanel;
    public Theme theme;
    public UiFactory layoutHelper;
    public SettingsStore settings;
    public IconView chevronIcon;
    public AppModel appModel;
    public LinearLayout musicBar;
    public volatile boolean loading;
    public WidgetHost widgetHost;
    public LayoutEditor layoutEditor;
    public TextView batteryText;
    public FolderStore folderStore;
    public volatile boolean quickPanelEnabled;
    public CarControls carControls;
    public TextView batteryText2;
    public JSONObject lastVehicleJson;
    public QuickPanel quickPanel;
    public ImageView albumArtView;
    public JSONObject detailsJson;
    public HomeOverlay overlay;
    public LinearLayout sideColumn;
    public volatile double lastValue;
    public IconView backIcon;
    public final EventBus eventBus;
    public volatile HashSet activeModes;
    public Locale locale;
    public final Handler mainHandler;
    public String lastRange; // last displayed battery % + range
    public final HashMap appIndexMap;
    public List allApps;
    public long lastClockUpdate;
    public long lastTapTime;
    public long lastPollTime;
    public long holdStartTime;
    public long dragStartTime;
    public long lastChargeUpdate;
    public long lastSpeakTime;
    public final AppWatcher appWatcher;
    public final ArrayList dragOrder;

    public final void showQuickPanel() {
        // Nothing happens when quick settings are switched off, the panel wasn't made, or this is
        // the preview activity.
        if (!quickPanelEnabled || quickPanel == null || this instanceof HomePreviewActivity) {
            return;
        }
        setOverlayVisible(false);
        View apps = appsPanel;
        // The overlay and the apps panel are closed first, so they never stay on screen with the
        // quick panel.
        if (apps != null && apps.getVisibility() == View.VISIBLE) showAppsPanel(false);
        QuickPanel panel = quickPanel;
        // The panel is only built when it isn't already open. Open is set first, and everything
        // below rebuilds the card from scratch. That is why the root views and both tile maps are
        // cleared, so the maps only point at the views created now.
        if (!panel.open) {
            panel.open = true;
            CarControls controls = panel.controls;
            controls.listener = new QuickPanelCallback(panel, 0);

            UiFactory ui = panel.ui;
            Theme colors = ui.theme;
            FrameLayout root = panel.root;
            root.removeAllViews();
            panel.tiles.clear();
            panel.tileValues.clear();
            // dimmed scrim behind the card
            root.setBackgroundColor(0x80000000);
            root.setClickable(true);
            // tap anywhere outside the card to close the panel
            root.setOnClickListener(new QuickPanelClick(panel, 0));

            Context context = ui.context;
            boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // Light themes get a pure white card. Otherwise the card takes the background colour
            // moved 5% toward white. The alpha byte is ORed in below to make it fully opaque.
            int rgb = colors.light ? 0xFFFFFF : Theme.blend(colors.background, 0xFFFFFF, 0.05);
            ViewGroup panelCard = panel.card = ui.newPanel(20);
            // The border stroke is kept at least 1 px even when 1 dp rounds down to 0.
            panelCard.setBackground(UiUtils.rounded(0xFF000000 | rgb, ui.dp(26.0f), Math.max(1, ui.dp(1.0f)), colors.border));
            // eat touches so a tap on the panel's padding / gaps doesn't reach the dismissing scrim
            panelCard.setClickable(true);

            LinearLayout header = new LinearLayout(context);
            header.setGravity(Gravity.CENTER_VERTICAL);
            IconView icon = new IconView(context, "S M6 4 V20 M12 4 V20 M18 4 V20 | F O6 14.5 2.2 O12 8.5 2.2 O18 16.5 2.2", colors.accent);
            icon.strokeWidth = 0.06f;
            header.addView(icon, new LinearLayout.LayoutParams(ui.dp(26.0f), ui.dp(26.0f)));
            TextView title = ui.newText(20.0f, colors.textColor, colors.titleFont);
            title.setText(ui.localized("Atalhos r\u00e1pidos", "Atajos r\u00e1pidos", "Quick settings"));
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            lp2.leftMargin = ui.dp(10.0f);
            header.addView(title, lp2);
            TextView sub = ui.newText(14.0f, colors.hintColor, colors.bodyFont);
            sub.setText(ui.localized("O painel da BYD continua na borda de cima", "El panel de BYD sigue en el borde superior", "BYD's panel stays on the top edge"));
            header.addView(sub);
            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44.0f));
            lp3.leftMargin = ui.dp(12.0f);
            header.addView(ui.newButton(null, "S M5 15 L12 8 L19 15", false, new QuickPanelClick(panel, 1)), lp3);

            // A one-element array lets the drag listener keep its running offset between touch
            // events.
            final float[] dragDY = new float[1];
            header.setOnTouchListener(new QuickPanelDrag(panel, dragDY));

            panelCard.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48.0f)));

            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.HORIZONTAL);
            int bodyH = ui.dp(portrait ? 470.0f : 330.0f);
            LinearLayout.LayoutParams lpCol = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bodyH);
            lpCol.topMargin = ui.dp(12.0f);
            panelCard.addView(body, lpCol);

            AudioManager audioManager = panel.audioManager;
            // The media max falls back to 15 without an AudioManager, and is kept at least 1 so
            // the slider never has a zero range.
            int mediaMax = audioManager == null ? 15 : Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            String vol = ui.localized("Volume", "Volumen", "Volume");
            SliderView volumeSlider = new SliderView(ui.context, colors, mediaMax,
                    "S M4 9.5 H7.5 L12 5.5 V18.5 L7.5 14.5 H4 Z M15.5 9 C16.4 9.8 16.9 10.9 16.9 12 C16.9 13.1 16.4 14.2 15.5 15 M18 6.5 C19.6 7.9 20.5 9.9 20.5 12 C20.5 14.1 19.6 16.1 18 17.5",
                    vol);
            panel.volumeSlider = volumeSlider;
            volumeSlider.listener = new QuickPanelCallback(panel, 1);
            String bri = ui.localized("Brilho", "Brillo", "Brightness");
            // Brightness uses a fixed 0–255 scale.
            SliderView brightnessSlider = new SliderView(ui.context, colors, 255,
                    "S O12 12 4 M12 2.5 V4.5 M12 19.5 V21.5 M2.5 12 H4.5 M19.5 12 H21.5 M5.3 5.3 L6.7 6.7 M17.3 17.3 L18.7 18.7 M5.3 18.7 L6.7 17.3 M17.3 6.7 L18.7 5.3",
                    bri);
            panel.brightnessSlider = brightnessSlider;
            brightnessSlider.listener = new QuickPanelCallback(panel, 2);
            SliderView sliderVolume = panel.volumeSlider;
            body.addView(sliderVolume, new LinearLayout.LayoutParams(ui.dp(96.0f), ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams lpSl = new LinearLayout.LayoutParams(ui.dp(96.0f), ViewGroup.LayoutParams.MATCH_PARENT);
            lpSl.leftMargin = ui.dp(12.0f);
            body.addView(panel.brightnessSlider, lpSl);

            LinearLayout grid = new LinearLayout(context);
            grid.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lpGrid = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            lpGrid.leftMargin = ui.dp(16.0f);
            body.addView(grid, lpGrid);
            SharedPreferences prefs = panel.ui.context.getSharedPreferences("home", 0);
            boolean escEnabled = prefs.getBoolean("esc_tile", false);
            ArrayList<String> tileList = new ArrayList<>();
            // the ESC tile only shows when it was switched on
            for (String k : QuickPanel.TILES) if (escEnabled || !"esc".equals(k)) tileList.add(k);
            String[] q = tileList.toArray(new String[0]);
            // Tiles per row are 4 in portrait and 7 in landscape. For example, 15 tiles in
            // portrait make 4 rows, with 3 tiles in the last.
            int perRow = portrait ? 4 : 7;
            LinearLayout row = null;
            for (int i = 0; i < q.length; i++) {
                // A new row starts at every multiple of perRow, so row is always set before the
                // first tile is added to it.
                if (i % perRow == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams trLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                    // Only rows after the first get a top gap, and below only tiles after the
                    // first in a row get a left gap.
                    if (i > 0) trLp.topMargin = ui.dp(10.0f);
                    grid.addView(row, trLp);
                }
                String key = q[i];
                LinearLayout tile = new LinearLayout(context);
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setGravity(Gravity.CENTER);
                tile.setPadding(ui.dp(6.0f), ui.dp(6.0f), ui.dp(6.0f), ui.dp(6.0f));
                Theme tb = ui.theme;
                tile.setBackground(UiUtils.rounded(tb.tileColor, ui.dp(18.0f), 0, 0));
                IconView ti = new IconView(context, switch (key) {
                    case "energy" -> "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z";
                    case "bt" -> "S M7 7.5 L17 16.5 L12 21 V3 L17 7.5 L7 16.5";
                    case "wifi" -> "S K12 19 5 -135 90 K12 19 9.5 -135 90 K12 19 14 -135 90 | F O12 19 1.4";
                    case "mute" -> "S M4 9.5 H7.5 L12 5.5 V18.5 L7.5 14.5 H4 Z M15.5 9.5 L20.5 14.5 M20.5 9.5 L15.5 14.5";
                    case "screen" -> "S K12 13 8 -55 290 M12 3 V11";
                    case "dark" -> "S M20 14.5 C18.9 15 17.7 15.3 16.4 15.3 C11.9 15.3 8.3 11.6 8.3 7.2 C8.3 5.8 8.6 4.6 9.2 3.5 C5.8 4.6 3.5 7.8 3.5 11.5 C3.5 16.3 7.4 20.3 12.3 20.3 C16 20.3 19.1 18 20 14.5 Z";
                    case "data" -> "S M8 20 V5 M4.5 8.5 L8 5 L11.5 8.5 M16 4 V19 M12.5 15.5 L16 19 L19.5 15.5";
                    case "esc" -> "S M8 3.5 H16 L17.5 8.5 V15.5 L16 20.5 H8 L6.5 15.5 V8.5 Z M8.5 9 H15.5 M3.5 19 C4.5 17.8 2.5 16.7 3.5 15.5 C4.5 14.3 2.5 13.2 3.5 12 M20.5 19 C19.5 17.8 21.5 16.7 20.5 15.5 C19.5 14.3 21.5 13.2 20.5 12";
                    case "seatAdjust" -> "S M6.2 3.5 C7.6 3.5 8.6 4.5 8.9 6 L10.5 14.5 H16.8 C18 14.5 19 15.5 19 16.7 V18.5 H9.4 C8.4 18.5 7.6 17.8 7.4 16.9 L5 6.8 C4.7 5.1 5.2 3.5 6.2 3.5 Z M8 21 H18 M14 3.5 C13 4.7 15 5.8 14 7 C13 8.2 15 9.3 14 10.5 M17.5 3.5 C16.5 4.7 18.5 5.8 17.5 7 C16.5 8.2 18.5 9.3 17.5 10.5";
                    case "windows" -> "S M3.5 19.5 V11 L9 5 H20.5 V19.5 Z M12 5 V19.5 M3.5 12.5 H20.5";
                    default -> CarControls.iconFor(key);
                }, tb.textColor);
                ti.strokeWidth = 0.06f;
                tile.addView(ti, new LinearLayout.LayoutParams(ui.dp(30.0f), ui.dp(30.0f)));
                TextView ttL = ui.newText(14.0f, tb.textColor, tb.titleFont);
                ttL.setGravity(Gravity.CENTER_HORIZONTAL);
                String label = switch (key) {
                    case "bt" -> "Bluetooth";
                    case "wifi" -> "Wi-Fi";
                    case "mute" -> ui.localized("Mudo", "Silencio", "Mute");
                    case "screen" -> ui.localized("Tela OFF", "Pantalla OFF", "Screen off");
                    case "dark" -> ui.localized("Claro/escuro", "Claro/oscuro", "Light/dark");
                    case "data" -> ui.localized("Dados m\u00f3veis", "Datos m\u00f3viles", "Mobile data");
                    case "esc" -> "ESC";
                    case "energy" -> ui.localized("Energia", "Energ\u00eda", "Energy");
                    case "windows" -> ui.localized("Vidros", "Ventanillas", "Windows");
                    case "lightOn" -> ui.localized("Luz interna ON", "Luz interior ON", "Interior light ON");
                    case "lightOff" -> ui.localized("Luz interna OFF", "Luz interior OFF", "Interior light OFF");
                    case "defrostRear" -> ui.localized("Desemb. traseiro", "Desemp. trasero", "Rear demister");
                    case "seat1" -> ui.localized("Posi\u00e7\u00e3o 1", "Posici\u00f3n 1", "Position 1");
                    case "seat2" -> ui.localized("Posi\u00e7\u00e3o 2", "Posici\u00f3n 2", "Position 2");
                    case "seat3" -> ui.localized("Posi\u00e7\u00e3o 3", "Posici\u00f3n 3", "Position 3");
                    case "seatAdjust" -> ui.localized("Ajuste dos bancos", "Ajuste de asientos", "Seat adjustment");
                    case "heatL" -> ui.localized("Aquec. motorista", "Calef. conductor", "Driver heat");
                    case "heatR" -> ui.localized("Aquec. passageiro", "Calef. pasajero", "Passenger heat");
                    case "ventL" -> ui.localized("Vent. motorista", "Vent. conductor", "Driver vent");
                    case "ventR" -> ui.localized("Vent. passageiro", "Vent. pasajero", "Passenger vent");
                    default -> key;
                };
                ttL.setText(label);
                LinearLayout.LayoutParams ttLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ttLp.topMargin = ui.dp(4.0f);
                tile.addView(ttL, ttLp);
                TextView tp = ui.newText(12.0f, tb.secondaryColor, tb.bodyFont);
                tp.setGravity(Gravity.CENTER_HORIZONTAL);
                tp.setText("");
                tile.addView(tp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                UiFactory.setClickAction(tile, new TileClick(panel, key, 8));
                panel.tiles.put(key, tile);
                panel.tileValues.put(key, tp);
                int pageId = UiUtils.settingsPageFor(key);
                // A long press opens a settings page only for tiles that map to a positive page
                // id.
                if (pageId > 0) tile.setOnLongClickListener(new SettingsLongClick(controls, pageId));
                LinearLayout.LayoutParams trL = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                if (i % perRow > 0) trL.leftMargin = ui.dp(10.0f);
                row.addView(tile, trL);
            }
            // pad the last row with empty cells so its tiles keep the same width
            if (row != null) for (int i2 = q.length % perRow; i2 > 0 && i2 < perRow; i2++) {
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                sp.leftMargin = ui.dp(10.0f);
                row.addView(new View(context), sp);
            }

            // The card spans the width (match parent) with wrap-content height, pinned to the top.
            FrameLayout.LayoutParams lpPanel = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
            lpPanel.leftMargin = lpPanel.rightMargin = ui.dp(16.0f);
            lpPanel.topMargin = ui.dp(10.0f);
            root.addView(panel.card, lpPanel);
            root.setVisibility(View.VISIBLE);
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(220L).setInterpolator(new DecelerateInterpolator()).start();
            // The card starts 420 dp above its final spot.
            panel.card.setTranslationY(-ui.dp(420.0f));
            // the card slides down from above the top edge while the scrim fades in
            panel.card.animate().translationY(0f).setDuration(220L).setInterpolator(new DecelerateInterpolator()).start();
            // Remove any queued refresh before posting a new one, so repeated opens never stack
            // more than one pending refresh run.
            PollTask refresh = panel.refreshTask;
            Handler h = panel.handler;
            h.removeCallbacks(refresh);
            h.post(refresh);
        }
    }

    // launches the installed app with this package id, if it is among allApps
    public final void launchAppById(String pkg) {
        AppInfo match = null;
        for (Object item : allApps) {
            AppInfo info = (AppInfo) item;
            if (info.packageName.equals(pkg)) {
                match = info;
                break;
            }
        }
        if (match != null) startActivitySafely(match.intent);
    }

    public final void refreshModeState() {
        HashSet modes = new HashSet<>();
        if (!settings.locked) {
            for (String slot : SettingsStore.SLOTS) {
                modes.add(settings.sectionAt(slot, pageIndex));
            }
        }
        // The set is filled completely before being stored in the volatile field, so anyone
        // reading activeModes sees either the old set or the full new one. When settings are
        // locked, the set stays empty and no page section counts as active.
        activeModes = modes;
        // Data counts as loaded only when a "charge" entry exists in the settings.
        dataLoaded = settings.indexOf("charge") >= 0;
        View bar = bottomBar;
        if (bar != null) {
            // The bottom bar is hidden whenever a "functions" section is on the current page.
            bar.setVisibility(modes.contains("functions") ? View.GONE : View.VISIBLE);
        }
        PageDots dots = appsButton;
        if (dots != null) {
            int num = settings.pages.size(), page = pageIndex;
            // The dots are only redrawn when the page count or current page actually changed.
            if (num != dots.count || page != dots.current) {
                dots.count = num;
                dots.current = page;
                dots.invalidate();
            }
            // With one page or none, the dots are hidden.
            appsButton.setVisibility(settings.pages.size() <= 1 ? View.GONE : View.VISIBLE);
        }
        // The music bar is only hidden here, never shown again, when a music section is on the
        // page.
        if (musicBar != null && modes.contains("music"))
            musicBar.setVisibility(View.GONE);
        if (carControls != null && modes.contains("windows")) {
            WindowsPoller poller = carControls.windowsPoller;
            // Running is set before the task is posted, so later refreshes with the windows
            // section still shown never post a second polling loop.
            if (poller != null && !poller.running) {
                poller.running = true;
                PollTask task = poller.pollTask;
                poller.handler.post(task);
            }
        }
    }

    public final FrameLayout buildPage(int page) {
        FrameLayout root = new FrameLayout(this);
        LinearLayout columns = new LinearLayout(this);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        PageSwipeLayout swipeLayout = new PageSwipeLayout(this, columns);
        root.addView(swipeLayout, UiFactory.matchParent());
        // Indexed as [column][row]. Each column's first slot is weighted larger than its second.
        float[][] rowWeights = { { 1.6f, 1.0f }, { 1.25f, 1.0f }, { 1.45f, 1.0f } };
        float[] columnWeights = { 0.27f, 0.40f, 0.33f };
        char[] columnIds = { 'a', 'b', 'c' };
        for (int col = 0; col < 3; col++) {
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            // each column holds two slots, "a1"/"a2" and so on
            for (int row = 0; row < 2; row++) {
                // A column letter plus row number, for example 'b' and 2 give "b2".
                String slotId = "" + columnIds[col] + (row + 1);
                // Hidden slots get no SectionSlot at all, so they never take space and the editor
                // never lists them.
                if (settings.isHidden(slotId, page)) continue;
                String mode = settings.sectionAt(slotId, page);
                // A "none" slot still gets a SectionSlot, with no content, so the editor can place
                // a section there later.
                ViewGroup sectionLayout = "none".equals(mode) ? null : createSection(mode);
                boolean isMini = "s".equals(settings.sizeAt(slotId, page));
                // The weight comes from the column/row table, shrunk for mini slots. For example,
                // slot a1 at 1.6 becomes 1.6 × 0.55 = 0.88 when its size is "s".
                float weight = rowWeights[col][row] * (isMini ? 0.55f : 1.0f);
                LayoutEditor editor = this.layoutEditor;
                View sectionFrame = new SectionSlot(editor.ui.context, editor, page, slotId, sectionLayout);
                editor.slots.add(sectionFrame);
                // The weight is also kept as the view's tag, apart from the layout params.
                sectionFrame.setTag(Float.valueOf(weight));
                column.addView(sectionFrame, new LinearLayout.LayoutParams(-1, 0, weight));
            }
            View columnView = column;
            columns.addView(columnView, new LinearLayout.LayoutParams(0, -1, columnWeights[col]));
            LayoutEditor editor = this.layoutEditor;
            // This checks the configured modes of both slots whether or not they are hidden. The
            // column is collapsed only when both are "none" and the layout isn't being edited.
            boolean hasVisibleSection = !("none".equals(settings.sectionAt(columnIds[col] + "1", page))
                    && "none".equals(settings.sectionAt(columnIds[col] + "2", page)));
            editor.columns.add(columnView);
            // A one-element array is stored here, so the flag can be changed in place later.
            editor.columnFilled.add(new boolean[]{hasVisibleSection});
            // While editing, empty columns stay visible so sections can be dropped into them.
            columnView.setVisibility(!hasVisibleSection && !editor.editing ? View.GONE : View.VISIBLE);
        }
        this.layoutEditor.rows.add(columns);
        columns.setOnLongClickListener(new HomeLongClick(this, 1));
        ArrayList pages = settings.pages;
        // The page index is clamped into the list, so an index past the end reads the last page
        // and a negative one reads page 0.
        if (((HomePage) pages.get(Math.max(0, Math.min(pages.size() - 1, page)))).isEmpty()) {
            LinearLayout emptyRow = new LinearLayout(this);
            emptyRow.setOrientation(LinearLayout.VERTICAL);
            emptyRow.setGravity(Gravity.CENTER_HORIZONTAL);
            IconView icon = new IconView(this, "S R3 5 15 19 2 M18 7 V17 M21 9 V15", theme.hintColor);
            icon.strokeWidth = 0.04f;
            emptyRow.addView(icon, new LinearLayout.LayoutParams(layoutHelper.dp(48.0f), layoutHelper.dp(48.0f)));
            TextView headline = layoutHelper.newText(22.0f, theme.textColor, theme.titleFont);
            applyShadow(headline);
            headline.setText(pickLocalized("P\u00e1gina vazia", "P\u00e1gina vac\u00eda", "Empty page"));
            LinearLayout.LayoutParams headlineParams = new LinearLayout.LayoutParams(-2, -2);
            headlineParams.topMargin = layoutHelper.dp(10.0f);
            emptyRow.addView(headline, headlineParams);
            TextView caption = layoutHelper.newText(16.0f, theme.secondaryColor, theme.bodyFont);
            applyShadow(caption);
            caption.setText(pickLocalized("Toque e segure para p\u00f4r widgets aqui", "Mant\u00e9n pulsado para poner widgets aqu\u00ed", "Touch and hold to put widgets here"));
            LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(-2, -2);
            captionParams.topMargin = layoutHelper.dp(6.0f);
            emptyRow.addView(caption, captionParams);
            LinearLayout.LayoutParams organizeParams = new LinearLayout.LayoutParams(-2, layoutHelper.dp(46.0f));
            organizeParams.topMargin = layoutHelper.dp(16.0f);
            String label = pickLocalized("Arrumar", "Organizar", "Arrange");
            String svgPath = "S M12 3 V21 M3 12 H21 M9 6 L12 3 L15 6 M9 18 L12 21 L15 18 M6 9 L3 12 L6 15 M18 9 L21 12 L18 15";
            HomeClick organizeAction = new HomeClick(this, 13);
            emptyRow.addView(layoutHelper.newButton(label, svgPath, true, organizeAction), organizeParams);
            FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
            root.addView(emptyRow, emptyParams);
            LayoutEditor editor = this.layoutEditor;
            editor.emptyHints.add(emptyRow);
            // the hint is hidden while the layout is being edited
            emptyRow.setVisibility(editor.editing ? View.GONE : View.VISIBLE);
        }
        return root;
    }
}
