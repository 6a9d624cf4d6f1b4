package com.fenrilor.evsoundbyd.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import control.TouchPump;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;
import store.FolderStore;
import ui.ActionHost;
import ui.ActionTask;
import ui.ActiveCard;
import ui.ActivityHooks;
import ui.AlertState;
import ui.AppEntry;
import ui.AppInfo2;
import ui.AppLauncher;
import ui.AppLoader;
import ui.AppModel;
import ui.BackHandler;
import ui.BottomSheet;
import ui.CalendarView;
import ui.Callback;
import ui.ChargeTracker;
import ui.ClickAction;
import ui.ClockCard;
import ui.DelayedRunnable;
import ui.DragController;
import ui.DrawableFactory;
import ui.FolderDropListener;
import ui.HomeCallbacks;
import ui.HomeGuardState;
import ui.IconView;
import ui.ItemListener;
import ui.LayoutConfig;
import ui.LifecycleHooks;
import ui.Observer;
import ui.OverlayMenu;
import ui.PackageStore;
import ui.ReloadTask;
import ui.SettingsStore;
import ui.Theme;
import ui.ThemeChoice;
import ui.ThemeDefaults;
import ui.TileClickListener;
import ui.TileLongClickListener;
import ui.ToggleState;
import ui.UiFactory;
import ui.VehicleState;
import util.AppExecutors;
import util.LocaleStrings;

public class HomeActivity extends Activity
        implements ActionHost, Callback, ItemListener,
                   HomeCallbacks, Observer, LifecycleHooks, BackHandler, ActivityHooks {

    public FrameLayout gridFrame;
    public BydVehicle.Snapshot vehicleSnapshot;
    public LinearLayout bottomBar;
    public volatile int pageIndex;
    public boolean isEditMode;
    public TextView titleText;
    public FrameLayout folderOverlay;
    public String currentFolderName;
    public Handler uiHandler;
    public LayoutConfig layoutConfig;
    public ActiveCard activeCard;
    public FrameLayout appsPanel;
    public AudioManager audioManager;
    public Context appContext;
    public FrameLayout rootFrame;
    public boolean appGridShown;
    public TextView clockText;
    public Theme theme;
    public TextView dateText2;
    public UiFactory layoutHelper;
    public SettingsStore cfg;
    public IconView backIcon;
    public ClockCard chargeCard;
    public VehicleState cardData;
    public IconView menuIcon;
    public AlertState alert;
    public AppModel appStore;
    public TextView consumptionLabel;
    public AppLoader appLoader;
    public TextView rangeLabel;
    public FolderStore accentColor;
    public TextView energyLabel;
    public volatile boolean dropEnabled;
    public TextView batteryLabel;
    public TextView batteryText3;
    public AppLauncher appLauncher;
    public TextView humidityText;
    public BottomSheet bottomSheet;
    public JSONObject pendingJson;
    public LinearLayout actionBar;
    public volatile double currentReading;
    public TextView extraTextView;
    public IconView homeIcon;
    public boolean dragEnabled;
    public FrameLayout overlayFrame;
    public ChargeTracker chargeSession;
    public TextView toastText;
    public OverlayMenu carState;
    public final DragController eventBus;
    public volatile HashSet activeModes;
    public Locale locale;
    public final Handler mainHandler;
    public final ExecutorService executor;
    public String labelText;
    public List recentApps;
    public final HashMap appIndexMap;
    public long lastTapTime2;
    public long lastTapTime;
    public String currentPackage;
    public int currentVolume;
    public final DelayedRunnable onItemLongClickListener;
    // chaves na ordem de exibição atual (grade plana) — base da reordenação
    // por arraste.
    public final ArrayList dragOrder;

    public final IconView addSlot(LinearLayout into, String action) {
        IconView b = new IconView(this, action, theme.labelColor);
        b.scale = 0.12f;
        // Slots are 48dp in the wide layout and 34dp otherwise, spaced 6dp apart.
        int size = layoutHelper.dp(isWideLayout() ? 48 : 34);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.leftMargin = layoutHelper.dp(6);
        into.addView(b, lp);
        return b;
    }

    // ==================== GRID DE APPS ====================
    // arraste-para-combinar: monta lista plana (pasta + apps soltos) e renderiza

    public final void rebuildAppGrid() {
        LinearLayout list = buildSheetPanel(appsPanel, pickLocalized("Todos os apps", "Todas las apps", "All apps") + "  ·  " + recentApps.size(), new ActionTask(this, 1));

        // Read once from the volatile field so the column count, hint text, ordering and tile
        // sizes below all agree for this build.
        final boolean canCompose = dropEnabled;

        // colunas × linhas da grade
        int bCols = 8, bRows = 4;
        boolean port = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (canCompose) {
            bCols = port ? layoutConfig.portraitCount : layoutConfig.landscapeCount;
            // Rows take the other orientation's count, so rotating the screen swaps columns and
            // rows of the same page shape.
            bRows = port ? layoutConfig.landscapeCount : layoutConfig.portraitCount;
        } else {
            // Without free placement the grid is fixed at 4 columns in portrait or 8 in landscape,
            // always 4 rows.
            bCols = port ? 4 : 8;
            bRows = 4;
        }

        if (canCompose) {
            LinearLayout bar = (LinearLayout) list.getChildAt(0);
            {
                int s = layoutHelper.dp(46);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, s);
                lp.leftMargin = layoutHelper.dp(10);
                bar.addView(layoutHelper.createChip(pickLocalized("Grade", "Cuadrícula", "Grid") + " " + bCols + "×" + bRows, "S R4 4 10.5 10.5 2 R13.5 4 20 10.5 2 R4 13.5 10.5 20 2 R13.5 13.5 20 20 2", false, new ClickAction(this, 1)), 1, lp);
            }
        }
        {
            TextView hint = layoutHelper.createText(14, theme.hintColor, theme.textColor);
            hint.setText(canCompose ? pickLocalized("Segure um app e solte no meio de outro para fazer uma pasta, ou na borda para mudar a ordem", "Mantén pulsada una app y suéltala en el centro de otra para crear una carpeta, o en el borde para cambiar el orden", "Hold an app and drop it in the middle of another to make a folder, or on the edge to reorder") : pickLocalized("Segure um app e solte em outro para fazer uma pasta", "Mantén pulsada una app y suéltala sobre otra para crear una carpeta", "Hold an app and drop it on another to make a folder"));
            list.addView(hint);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollLp.topMargin = layoutHelper.dp(10);
        list.addView(scroll, scrollLp);

        // índice chave → app carregada
        HashMap loaded = new HashMap();
        ArrayList loadedOrder = new ArrayList();
        {
            Iterator it = recentApps.iterator();
            while (it.hasNext()) {
                AppInfo2 a = (AppInfo2) it.next();
                String k = a.component.flattenToString();
                // a mesma activity aparece uma vez só
                if (loaded.put(k, a) == null) loadedOrder.add(k);
            }
        }
        // pastas com 2 ou mais apps presentes viram um item; o resto entra solto
        HashSet present = new HashSet(loadedOrder);
        HashSet inFolder = new HashSet();
        ArrayList items = new ArrayList();
        for (AppEntry folder : (ArrayList<AppEntry>) accentColor.folders) {
            ArrayList members = new ArrayList();
            for (String key : (ArrayList<String>) folder.members) {
                if (present.contains(key)) members.add(key);
            }
            // A folder with fewer than 2 installed members is not shown; those members are not
            // added to inFolder and appear as loose tiles.
            if (members.size() < 2) continue;
            inFolder.addAll(members);
            items.add(new ToggleState(folder, members));
        }
        for (String key : (ArrayList<String>) loadedOrder) {
            if (!inFolder.contains(key)) items.add(new ToggleState(key));
        }
        if (canCompose) {
            HashMap byKey = new HashMap();
            ArrayList plain = new ArrayList();
            Iterator it = items.iterator();
            while (it.hasNext()) {
                ToggleState it2 = (ToggleState) it.next();
                String key2 = it2.folder != null
                        ? LayoutConfig.keyOf(it2.folder.id) : it2.key;
                byKey.put(key2, it2);
                plain.add(key2);
            }
            // ordem salva primeiro, depois o que ainda não tem posição
            HashSet presentKeys = new HashSet(plain);
            ArrayList orderedKeys = new ArrayList();
            HashSet seen = new HashSet();
            for (String key : (ArrayList<String>) layoutConfig.order) {
                // Saved keys that are no longer present are dropped and duplicates are skipped;
                // keys with no saved slot are appended in list order.
                if (presentKeys.contains(key) && seen.add(key)) orderedKeys.add(key);
            }
            for (String key : (ArrayList<String>) plain) {
                if (seen.add(key)) orderedKeys.add(key);
            }
            ArrayList sorted = new ArrayList();
            Iterator it3 = orderedKeys.iterator();
            while (it3.hasNext()) sorted.add((ToggleState) byKey.get(it3.next()));
            items = sorted;
        }
        // chaves na ordem final, para os drops
        dragOrder.clear();
        Iterator it4 = items.iterator();
        while (it4.hasNext()) {
            ToggleState rc = (ToggleState) it4.next();
            dragOrder.add(rc.folder != null ? LayoutConfig.keyOf(rc.folder.id) : rc.key);
        }
        final int cols = bCols;
        // altura conhecida → tiles que preenchem as linhas da página
        int availH = Math.max(0, rootFrame.getHeight() - layoutHelper.dp(150));
        final int tileH;
        if (canCompose && availH > 0) {
            // For example 800px available over 4 rows gives 200px tiles, but never less than 96dp.
            tileH = Math.max(layoutHelper.dp(96), availH / bRows);
        } else if (!canCompose) {
            tileH = layoutHelper.dp(128);
        } else {
            tileH = layoutHelper.dp(128);
        }
        // Scaled so 4 portrait or 8 landscape columns give 64dp, clamped to 44–76. For example 10
        // landscape columns give 8*64/10 = 51.2, rounded to 51.
        final int ICON = canCompose
                ? Math.max(44, Math.min(76, Math.round((port ? 4f : 8f) * 64f / cols))) : 64;
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // A new row starts every cols items, so row is never null when the tile is added
            // below.
            if (i % cols == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(-1, tileH));
            }
            final ToggleState item = (ToggleState) items.get(i);
            View v;
                if (item.folder != null) {
                // pasta: ícone = mosaico dos 4 primeiros apps, título abaixo
                String title = item.folder.title.isEmpty() ? pickLocalized("Pasta", "Carpeta", "Folder") : item.folder.title;
                Resources res = getResources();
                {
                    List members = item.items;
                    int sz = layoutHelper.dp(ICON);
                    Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                    bg.setColor(theme.tileColor);
                    float r = sz * 0.22f;
                    canvas.drawRoundRect(0, 0, sz, sz, r, r, bg);
                    float pad = sz * 0.1f;
                    float gap = sz * 0.06f;
                    // Two cells and one gap fill the space inside the padding: for sz = 100, pad
                    // 10, gap 6, cell 37, so cells start at 10 and 53.
                    float cell = (sz - pad * 2 - gap) / 2f;
                    Rect saved = new Rect();
                    // Up to 4 members in a 2×2 mosaic: i2 % 2 picks the column, i2 / 2 the row.
                    for (int i2 = 0; i2 < Math.min(4, members.size()); i2++) {
                        AppInfo2 src = (AppInfo2) loaded.get(members.get(i2));
                        // A member without a loaded app or icon leaves its cell blank over the
                        // tile background.
                        if (src == null || src.icon == null) continue;
                        int cx = Math.round(pad + (i2 % 2) * (cell + gap));
                        int cy = Math.round(pad + (i2 / 2) * (cell + gap));
                        // setBounds changes the app's own drawable, so its previous bounds are
                        // saved and restored after drawing into the mosaic.
                        src.icon.copyBounds(saved);
                        src.icon.setBounds(cx, cy, Math.round(cx + cell), Math.round(cy + cell));
                        src.icon.draw(canvas);
                        src.icon.setBounds(saved);
                    }
                    v = createAppIcon(new BitmapDrawable(res, bmp), title, ICON,
                            new TileClickListener(this, item, loaded, 0));
                }
                v.setOnDragListener(new FolderDropListener(this, item, 1));
                if (dropEnabled) {
                    final String pk = LayoutConfig
                            .keyOf(item.folder.id);
                    // Long click on a folder carries the folder key so it can be dragged for
                    // reordering.
                    v.setOnLongClickListener(new TileLongClickListener(pk, 0));
                }
            } else {
                v = createAppTile((AppInfo2) loaded.get(item.key), ICON, null);
            }
            row.addView(v, new LinearLayout.LayoutParams(0, -1, 1));
        }
        if (row != null) {
            // Fill a partial last row with empty views so the weight-1 tiles keep equal widths.
            // With 10 items and 4 columns, i starts at 2 and adds 2 fillers; a full row starts at
            // 0 and adds none.
            for (int i = items.size() % cols; i > 0 && i < cols; i++)
                row.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1));
        }

        appGridShown = true;
        // Reopen the folder that was open before the rebuild; the name is cleared when that folder
        // is no longer shown as an item.
        if (currentFolderName != null) {
            AppEntry cf = accentColor.findFolder(currentFolderName);
            ToggleState match = null;
            for (Iterator i2 = items.iterator(); i2.hasNext(); ) {
                ToggleState rr = (ToggleState) i2.next();
                // Matched by identity with the object findFolder returns, not by title.
                if (rr.folder == cf) match = rr;
            }
            if (match != null) {
                showFolderDialog(match, loaded);
            } else {
                currentFolderName = null;
            }
        }
    }

    public final void reloadData(boolean silent) {
        pendingJson = null;
        refreshStatusCard();
        uiHandler.post(new ReloadTask(this, silent, 2));
        lastTapTime2 = -1;
        mainHandler.postDelayed(new ActionTask(this, 9), 500);
    }

    public final void handleAction(String action, int user) {
        switch (action) {
            case "home":
                closeAllPanels();
                break;
            case "recents":
                uiHandler.post(new ActionTask(this, 12));
                break;
            case "back":
                uiHandler.post(new ActionTask(this, 11));
                break;
            case "apps":
                openLauncher();
                break;
            case "notif":
                uiHandler.post(new ActionTask(this, 6));
                break;
            case "screen":
                uiHandler.post(new ActionTask(this, 10));
                break;
            case "quickPanel":
                showQuickPanel();
                break;
            case "functions":
                showCarFunctions(true);
                break;
            case "evsound":
                startActivitySafely(HomeGuardState.guardIntent(this));
                break;
            case "climate":
                startActivitySafely(PackageStore.launchIntent());
                break;
            case "ac":
            case "defrost":
            case "vent":
            case "seat":
                openClimateSetting(action, 0);
                break;
            case "tempL":
            case "tempR":
                // A nonzero user value is passed on as the adjustment; zero opens the climate app.
                if (user != 0) openClimateSetting("tempL".equals(action) ? "tempL" : "tempR", user);
                else startActivitySafely(PackageStore.launchIntent());
                break;
            case "allApps":
                setEditing(true);
                break;
            case "evsVol":
                if (user != 0) adjustVolume(user, false);
                else startActivitySafely(HomeGuardState.guardIntent(this));
                break;
            case "mediaVol":
                if (user != 0) adjustVolume(user, true);
                break;
            default:
                if (SettingsStore.isAppAction(action)) {
                    // The first 4 characters are the prefix isAppAction accepts; an unparseable
                    // component gives null and nothing launches.
                    ComponentName c = ComponentName.unflattenFromString(action.substring(4));
                    if (c != null) launchAndRecord(c);
                } else if (DrawableFactory.isIconKey(action)) {
                    if (appLauncher != null) appLauncher.show(action, false);
                }
                break;
        }
    }

    public final String pickLocalized(String pt, String es, String en) {
        ExecutorService pool = AppExecutors.pool;
        return LocaleStrings.pick(appContext, pt, es, en);
    }

    public final LinearLayout createAppIcon(Drawable img, String name, int size, View.OnClickListener onClick) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);

        ImageView icon = new ImageView(this);
        if (img != null) icon.setImageDrawable(img);
        box.addView(icon, new LinearLayout.LayoutParams(layoutHelper.dp(size), layoutHelper.dp(size)));

        TextView label = layoutHelper.createText(14, theme.labelColor, theme.textColor);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setText(name);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = layoutHelper.dp(6);
        box.addView(label, lp);

        UiFactory.touchify(box, onClick);
        return box;
    }

    public final void saveTheme(ThemeChoice theme) {
        String[] keys = ThemeDefaults.keys;
        SharedPreferences sp = getSharedPreferences("home", Context.MODE_PRIVATE);
        // Salva tudo num JSON {v, id, tone}
        SharedPreferences.Editor editor = sp.edit();
        String json = "{}";
        try {
            // Stored as {v, id, tone} with v = 1; if building the JSON fails, "{}" is saved
            // instead.
            org.json.JSONObject o = new org.json.JSONObject().put("v", 1).put("id", theme.themeId).put("tone", theme.tone);
            json = o.toString();
        } catch (Exception ignored) {
        }
        editor.putString("theme", json).apply();
        // Cached drawables are cleared before recreating so the new theme's colors are used.
        DrawableFactory.clearCache();
        recreateHome();
    }

    public final void refreshHome() {
        cfg.reset(this);
        recreateHome();
    }

    public final void updateClock() {
        Date now = new Date();
        boolean use24 = DateFormat.is24HourFormat(this);
        String tFmt = use24 ? "HH:mm" : "h:mm";
        String timeStr = new SimpleDateFormat(tFmt, locale).format(now);

        // Nothing below runs unless the displayed time text changed, so date, clock card and
        // calendar update at most once per minute.
        if (timeStr.equals(labelText)) return;
        labelText = timeStr;

        ExecutorService pool = AppExecutors.pool;
        String lang = LocaleStrings.languageCode(this);
        String dFmt = "zh".equals(lang) ? "M月d日 EEEE" : "en".equals(lang) ? "EEEE, MMMM d" : "EEEE, d 'de' MMMM";
        String fullDate = new SimpleDateFormat(dFmt, locale).format(now);

        if (clockText != null) clockText.setText(timeStr);
        if (dateText2 != null) dateText2.setText(fullDate);

        if (chargeCard != null) {
            // Capitalizes only the first character; an empty date stays empty.
            String dateCap = fullDate.isEmpty() ? fullDate : fullDate.substring(0, 1).toUpperCase(locale) + fullDate.substring(1);
            if (chargeCard.timeView != null && !timeStr.equals(chargeCard.shownTime)) {
                chargeCard.shownTime = timeStr;
                chargeCard.timeView.setText(timeStr);
                UiFactory.setLabel(chargeCard.dateView, dateCap);
                CalendarView cal = chargeCard.calendar;
                Calendar c = cal.calendar;
                c.setTime(now);
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                // o calendário só é refeito quando o dia muda
                if (year != cal.year || month != cal.month || day != cal.day) {
                    cal.year = year;
                    cal.month = month;
                    cal.day = day;
                    Locale calLocale = cal.locale;
                    cal.title = new SimpleDateFormat("LLLL yyyy", calLocale).format(now);
                    if (!cal.title.isEmpty()) {
                        cal.title = cal.title.substring(0, 1).toUpperCase(calLocale) + cal.title.substring(1);
                    }
                    cal.daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // Moves the shared Calendar to day 1 of the month to find which weekday the
                    // month starts on.
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    // The +7 keeps the result non-negative. With Monday first (2): a month
                    // starting on Wednesday (4) gives 2 blank cells, one starting on Sunday (1)
                    // gives (1 - 2 + 7) % 7 = 6.
                    cal.startOffset = (c.get(Calendar.DAY_OF_WEEK) - cal.firstDayOfWeek + 7) % 7;
                    cal.invalidate();
                }
            }
        }
    }

    public final void openClimateSetting(String id, int value) {
        // 'app' abre o clima direto; 'seat' abre a tela de assentos
        // (FRAGMENT_ID = 3). Com gearRaw == 1 nenhuma das duas age.
        if ("app".equals(id)) {
            startActivitySafely(PackageStore.launchIntent());
            return;
        }
        if ("seat".equals(id)) {
            {
                BydVehicle.Snapshot s = vehicleSnapshot;
                if (s == null || s.gearRaw != 1) {
                    startActivitySafely(PackageStore.launchIntent().setAction("OPEN_AIR_CONDITIONING_FUNCTION").putExtra("OPEN_AIR_CONDITIONING_FRAGMENT_ID", 3));
                }
            }
            return;
        }
        {
            // A missing snapshot does not block the change; only gearRaw == 1 does.
            BydVehicle.Snapshot s = vehicleSnapshot;
            if (s != null && s.gearRaw == 1) return;
        }
        uiHandler.post(new TouchPump(this, id, value, 3));
    }

    public final void adjustVolume(int user, boolean music) {
        if (music) {
            try {
                // Only the sign of user is used: one system step up or down on the music stream.
                // Failures are ignored and the display is still refreshed.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, user > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
            } catch (Throwable ignored) {
            }
            updateVolumeDisplay();
        } else {
            // Unknown volume (negative) starts from 80. The result snaps to multiples of 5 and is
            // clamped to 0–100. For example cur 83 with user +1: (83 + 5) / 5 = 17.6, rounded to
            // 18, giving 90.
            int cur = currentVolume >= 0 ? currentVolume : 80;
            int steps = Math.round((cur + user * 5) / 5f);
            int newVal = steps * 5;
            newVal = Math.max(0, Math.min(100, newVal));
            currentVolume = newVal;
            updateVolumeDisplay();
            postToast("vol", String.valueOf(newVal));
        }
    }

    public final void removeOverlay() {
        // The overlay is detached only when both views exist, but the reference is always cleared.
        if (folderOverlay != null && appsPanel != null) appsPanel.removeView(folderOverlay);
        folderOverlay = null;
    }
}
