package com.fenrilor.evsoundbyd.home;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import data.FolderStore;
import core.ActionHost;
import core.ActionTask;
import core.ActivityHooks;
import core.AppEntry;
import core.AppInfo;
import core.AppModel;
import core.AppOrderStore;
import core.AppRegistry;
import core.BackHandler;
import core.Cache;
import core.Callback;
import core.ChargeTracker;
import core.ClickAction2;
import core.Clock;
import core.DataSource;
import core.DragController;
import core.DragPayload;
import core.DrawableFactory;
import core.Folder;
import core.HomeCallbacks;
import core.IconStore;
import core.IconView;
import core.ItemListener;
import core.LayoutConfig;
import core.LifecycleHooks;
import core.Observer;
import core.SettingsStore;
import core.Theme;
import core.UiFactory;
import core.VehicleState;

public class HomeActivity extends Activity implements BackHandler, ItemListener, Callback, ActionHost, HomeCallbacks, Observer, LifecycleHooks, ActivityHooks {
    public FrameLayout overlayFrame;
    public LinearLayout appsPanelContainer;
    public volatile int pageIndex;
    public TextView headerText;
    public String currentFolderName;
    public LayoutConfig layoutConfig;
    public FrameLayout appsPanel;
    public FrameLayout carFunctionsFrame;
    public FrameLayout drawerPanel;
    public boolean isEditMode;
    public Theme theme;
    public UiFactory layoutHelper;
    public SettingsStore settings;
    public IconView primaryIcon;
    public ChargeTracker chargeTracker;
    public IconView secondaryIcon;
    public VehicleState vehicleState;
    public IconStore iconStore;
    public LinearLayout contentLayout;
    public volatile boolean loading;
    public Cache activeCard;
    public TextView footerText;
    public FolderStore folderStore;
    public volatile boolean folderOrdering;
    public TextView hintText;
    public Clock clock;
    public DataSource dataSource;
    public IconView tertiaryIcon;
    public FrameLayout popupFrame;
    public DragController dragController;
    public AppRegistry appRegistry;
    public final AppModel appModel;
    public final AppOrderStore appOrderStore;
    public final Handler mainHandler;
    public List recentApps;
    public final HashMap keyMap;
    public List allApps;
    public long lastEventTime;
    public String selectedKey;
    public final AppEntry appEntry;
    public final ArrayList<String> dragOrder;

    // Dropping beside a tile moves it in the order; dropping onto a tile groups both into a folder.
    public final boolean handleTileDrag(View view, DragEvent event, String key, String folderId) {
        boolean accept = true;
        Object localStateObj = event.getLocalState();
        if (!(localStateObj instanceof DragPayload)) {
            return false;
        }
        DragPayload payload = (DragPayload) localStateObj;
        // A folder tile is matched by its layout key rather than its raw folder id, so it compares
        // against payload ids and the order list.
        String targetKey = folderId != null ? LayoutConfig.keyFor(folderId) : key;
        String payloadId = payload.id;
        // Folder tiles carry ids starting with "f:"; any other id is dragged as a single app tile.
        boolean draggingFolder = payloadId != null && payloadId.startsWith("f:");
        Folder folder = null;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // A tile does not accept its own drag, so it never reacts to itself as a drop
                // target.
                if (payload.id.equals(targetKey)) {
                    return false;
                }
                // Refuses payloads that carry an origin, and refuses folder drags unless folder
                // ordering is on. Otherwise this tile accepts the drag.
                return payload.origin != null || !folderOrdering && draggingFolder ? false : accept;
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_ENTERED: {
                int position = computeDragMove(view, event, draggingFolder);
                // The tag holds 2 + position, so the background is rebuilt only when the drop zone
                // changes between LOCATION events. A cleared (null) tag always counts as changed.
                Integer tag = 2 + position;
                if (!tag.equals(view.getTag())) {
                    view.setTag(tag);
                    Drawable highlight;
                    if (position == 0) {
                        // The fill is the accent color at alpha 0x30 (about 19% opacity), with a
                        // 2dp accent stroke.
                        highlight = DrawableFactory.roundRect(theme.accent & 0xFFFFFF | 0x30000000, layoutHelper.dp(16f), layoutHelper.dp(2f), theme.accent);
                    } else {
                        // A thin bar on the side where the tile will be inserted.
                        boolean before = position < 0;
                        GradientDrawable line = new GradientDrawable();
                        line.setColor(theme.accent);
                        line.setCornerRadius(layoutHelper.dp(3f));
                        LayerDrawable marker = new LayerDrawable(new Drawable[]{line});
                        marker.setLayerGravity(0, (before ? Gravity.START : Gravity.END) | Gravity.FILL_VERTICAL);
                        marker.setLayerWidth(0, layoutHelper.dp(6f));
                        marker.setLayerInsetTop(0, layoutHelper.dp(10f));
                        marker.setLayerInsetBottom(0, layoutHelper.dp(10f));
                        highlight = marker;
                    }
                    view.setBackground(highlight);
                }
                return true;
            }
            case DragEvent.ACTION_DROP: {
                // Clears the hover marker before handling the drop, whichever branch follows.
                view.setTag(null);
                view.setBackground(null);
                int position = computeDragMove(view, event, draggingFolder);
                if (position != 0) {
                    LayoutConfig config = layoutConfig;
                    // Works on a copy of dragOrder. Nothing moves unless both the dragged id and
                    // the target are in it.
                    ArrayList<String> current = new ArrayList<>(dragOrder);
                    String movedId = payload.id;
                    boolean after = position > 0;
                    if (movedId != null && targetKey != null && !movedId.equals(targetKey) && current.contains(movedId) && current.contains(targetKey)) {
                        ArrayList<String> reordered = new ArrayList<>(current);
                        // Removing first makes the target index refer to the shortened list. For
                        // example, moving A after C in [A,B,C] gives [B,C] with C at index 1, and
                        // inserting at 2 yields [B,C,A].
                        reordered.remove(movedId);
                        int index = reordered.indexOf(targetKey);
                        reordered.add(after ? index + 1 : index, movedId);
                        // An unchanged order skips both the save and the refresh.
                        if (!reordered.equals(current)) {
                            ArrayList<String> order = config.order;
                            // Entries in the saved order that dragOrder lacks are appended at the
                            // end, so they are kept rather than lost.
                            for (String entry : order) {
                                if (!reordered.contains(entry)) {
                                    reordered.add(entry);
                                }
                            }
                            order.clear();
                            // The saved order is capped at 400 entries, and anything past that is
                            // dropped.
                            for (int n = 0; n < reordered.size() && n < 400; n++) {
                                order.add(reordered.get(n));
                            }
                            layoutConfig.save(this);
                            // The refresh is posted, not run inline, so it runs after this drag
                            // callback returns.
                            mainHandler.post(new ActionTask(this, 2));
                        }
                    }
                    return true;
                }
                // Position 0 means a drop onto the middle of the tile, which groups the two into a
                // folder.
                FolderStore store = folderStore;
                if (folderId != null) {
                    folder = store.addToFolder(store.findFolder(folderId), payload.id);
                } else {
                    String movedId = payload.id;
                    if (movedId != null && key != null && !movedId.isEmpty() && !key.isEmpty() && !movedId.equals(key)) {
                        ArrayList<Folder> folders = store.folders;
                        Folder existing = null;
                        // If the target tile already belongs to a folder, the dragged item joins
                        // that folder instead of starting a new one.
                        for (Folder candidate : folders) {
                            if (candidate.items.contains(key)) {
                                existing = candidate;
                                break;
                            }
                        }
                        if (existing != null) {
                            folder = store.addToFolder(existing, movedId);
                        } else {
                            // Both items leave any folder they were in before the new folder takes
                            // them.
                            store.detach(movedId);
                            store.detach(key);
                            String newId;
                            // Skips numbers already in use. With the counter at 3 and f3 taken,
                            // the new id is f4.
                            do {
                                newId = "f" + store.nextFolderNumber++;
                            } while (store.findFolder(newId) != null);
                            Folder created = new Folder(newId);
                            ArrayList<String> items = created.items;
                            items.add(key);
                            items.add(movedId);
                            folders.add(created);
                            // Pruning may remove the new folder, so it is reported only if it
                            // survives.
                            store.prune();
                            if (folders.contains(created)) {
                                folder = created;
                            }
                        }
                    }
                }
                // A null folder means nothing changed, so nothing is saved or refreshed.
                if (folder != null) {
                    folderStore.save(this);
                    if (folderOrdering && folderId == null) {
                        // Put the new folder where the tile it was dropped on sits.
                        String folderKey = LayoutConfig.keyFor(folder.id);
                        ArrayList<String> order = layoutConfig.order;
                        // The folder is placed only if the tile it was dropped on is in the order.
                        // Otherwise it is left out of the order.
                        if (!order.contains(folderKey)) {
                            int index = order.indexOf(key);
                            if (index >= 0) {
                                order.add(index, folderKey);
                            }
                        }
                        layoutConfig.save(this);
                    }
                    mainHandler.post(new ActionTask(this, 2));
                }
                return true;
            }
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
                view.setTag(null);
                view.setBackground(null);
                return true;
            default:
                return true;
        }
    }

    public final void setEditing(boolean enabled) {
        // Entering edit mode hides the overlay first. The grid is rebuilt only when edit mode was
        // not already on.
        if (enabled) setOverlayVisible(false);
        if (!enabled) { currentFolderName = null; removeOverlay(); }
        if (enabled && !isEditMode) rebuildAppGrid();
        appsPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public final String getAppLabel(String key) {
        AppInfo app = findAppEntry(key);
        if (app != null) return app.label;

        // Math.min keeps substring from throwing on keys shorter than four characters. If the rest
        // is not a flattened component, the raw key is returned.
        ComponentName cn = ComponentName.unflattenFromString(key.substring(Math.min(key.length(), 4)));
        return cn != null ? cn.getPackageName() : key;
    }

    public final void showHomeEditor(boolean show) {
        if (show) {
            // The moving check guards only opening. Closing is always allowed.
            if (rejectIfMoving()) return;
        }
        if (!show) {
            activeCard = null;
            drawerPanel.removeAllViews();
            drawerPanel.setVisibility(View.GONE);
            return;
        }

        setOverlayVisible(false);
        // A fresh editor is built on every open, and any previous one is discarded.
        activeCard = new Cache(layoutHelper, this, settings, drawerPanel, pageIndex);
        Cache p = activeCard;
        FrameLayout overlay = p.container;
        overlay.removeAllViews();

        UiFactory h = p.ui;
        overlay.setBackgroundColor(h.theme.background);
        overlay.setClickable(true);

        LinearLayout panel = new LinearLayout(h.context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The surface color is forced opaque, and the border is at least 1px even when 1dp rounds
        // to zero.
        panel.setBackground(DrawableFactory.roundRect(h.theme.surface | 0xFF000000, h.dp(22), Math.max(1, h.dp(1)), h.theme.border));
        panel.setPadding(h.dp(22), h.dp(16), h.dp(22), h.dp(16));
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(-1, -1);
        panelLp.setMargins(h.dp(40), h.dp(24), h.dp(40), h.dp(24));
        overlay.addView(panel, panelLp);

        LinearLayout header = new LinearLayout(h.context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        IconView pencil = new IconView(h.context,
                "S M4 20 L4.8 16.2 L15.8 5.2 C16.6 4.4 17.9 4.4 18.7 5.2 C19.5 6 19.5 7.3 18.7 8.1 L7.7 19.1 Z M14 7 L17 10",
                h.theme.iconTint);
        pencil.strokeWidth = 0.04f;
        header.addView(pencil, new LinearLayout.LayoutParams(h.dp(26), h.dp(26)));
        TextView title = h.textView(24f, h.theme.textColor, h.theme.font);
        title.setText(h.localized("Editar a tela inicial", "Editar la pantalla de inicio", "Edit the home screen"));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f);
        tlp.leftMargin = h.dp(12);
        header.addView(title, tlp);
        p.addRow(header, h.menuItem(h.localized("Padrão", "Predeterminado", "Default"), null, false, new ClickAction2(p, 0)));
        // The theme row is offered only when the host is this activity.
        if (p.host instanceof HomeActivity) {
            p.addRow(header, h.menuItem(h.localized("Tema", "Tema", "Theme"),
                    "S M12 3.5 C7.3 3.5 3.5 7.3 3.5 12 C3.5 16.7 7.3 20.5 12 20.5 C13.1 20.5 13.8 19.7 13.8 18.8 C13.8 17.6 12.8 17.2 12.8 16.1 C12.8 15.1 13.6 14.4 14.6 14.4 H16.6 C18.8 14.4 20.5 12.7 20.5 10.5 C20.5 6.6 16.7 3.5 12 3.5 Z | F O8 11.2 1.3 O10.5 7.6 1.3 O15 7.8 1.3",
                    false, new ClickAction2(p, 8)));
        }
        p.addRow(header, h.menuItem(h.localized("Cancelar", "Cancelar", "Cancel"), null, false, new ClickAction2(p, 9)));
        p.addRow(header, h.menuItem(h.localized("Pronto", "Listo", "Done"), "S M5 12.5 L10 17.5 L19 7", true, new ClickAction2(p, 10)));
        panel.addView(header, new LinearLayout.LayoutParams(-1, h.dp(50)));

        p.scrollView = new ScrollView(h.context);
        p.scrollView.setVerticalScrollBarEnabled(false);
        p.scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        p.itemsLayout = new LinearLayout(h.context);
        p.itemsLayout.setOrientation(LinearLayout.VERTICAL);
        p.scrollView.addView(p.itemsLayout, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the list fill whatever space the 50dp header leaves.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, 0, 1f);
        slp.topMargin = h.dp(12);
        panel.addView(p.scrollView, slp);

        // Populate after scrollView and itemsLayout are assigned, since it fills those fields.
        p.populate();
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Only keys that pass isAppKey are looked up, by comparing the text after the four-character
     * prefix with each flattened component. Only recentApps is searched.
     */
    public final AppInfo findAppEntry(String key) {
        if (!SettingsStore.isAppKey(key)) return null;
        String cn = key.substring(4);
        for (AppInfo app : (List<AppInfo>) recentApps) {
            if (app.component.flattenToString().equals(cn)) return app;
        }
        return null;
    }

    public final void showCarFunctions(boolean show) {
        if (carFunctionsFrame == null) return;
        if (!show) {
            carFunctionsFrame.setVisibility(View.GONE);
            return;
        }

        setOverlayVisible(false);
        LinearLayout panel = buildSheetPanel(carFunctionsFrame,
            pickLocalized("Funções do carro", "Funciones del vehículo", "Car functions"),
            new ActionTask(this, 7));

        // Columns are half the app count, rounded up, clamped to 4..7. For example, 3 apps give 4
        // columns, 9 give 5, and 20 give 7.
        int colCount = Math.min(7, Math.max(4, (allApps.size() + 1) / 2));
        LinearLayout grid = buildAppGrid(colCount, 21, 72);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, 0, 1f);
        glp.topMargin = layoutHelper.dp(20);
        glp.bottomMargin = layoutHelper.dp(40);
        panel.addView(grid, glp);
        carFunctionsFrame.setVisibility(View.VISIBLE);
    }

    public final void applySystemUiFlags() {
        View decor = getWindow().getDecorView();
        int flags = 0;
        // A null settings or theme just leaves its flags off. Flags of 0 restore the normal system
        // bars.
        if (settings != null && settings.immersive)
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                   | View.SYSTEM_UI_FLAG_FULLSCREEN
                   | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                   | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (theme != null && theme.lightStatusBar)
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // Set only on change, so repeated calls do not reapply the same visibility.
        if (decor.getSystemUiVisibility() != flags)
            decor.setSystemUiVisibility(flags);
    }
}
