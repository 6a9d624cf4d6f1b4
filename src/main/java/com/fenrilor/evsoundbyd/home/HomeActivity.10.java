package com.fenrilor.evsoundbyd.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import common.ScreenshotTask;
import core.ActionTask;
import core.ActivityHooks;
import core.AppInfo;
import core.AppListener;
import core.AppLoader;
import core.AppTapListener;
import core.BackHandler;
import core.BottomSheet;
import core.Callback;
import core.ChargeTracker;
import core.ClickAction;
import core.Clock;
import core.DataSource;
import core.DataStore;
import core.DialogPanel;
import core.DragController;
import core.DrawableFactory;
import core.HomeCallbacks;
import core.IconView;
import core.IntentFactory;
import core.ItemListener;
import core.LauncherController;
import core.LauncherHost;
import core.LifecycleHooks;
import core.MapIndicatorView;
import core.Observer;
import core.PageDots;
import core.RecentAppInfo;
import core.RecentTapListener;
import core.RoundedDrawable;
import core.StatusHolder;
import core.Theme;
import core.UiFactory;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import org.json.JSONObject;

public class HomeActivity extends Activity implements LauncherHost, Callback, ItemListener, HomeCallbacks, Observer, LifecycleHooks, BackHandler, ActivityHooks {
    public LauncherController appGrid;
    public FrameLayout bottomBarFrame;
    public FrameLayout overlayFrame;
    public FrameLayout bottomBarFrame2;
    public LinearLayout contentLayout;
    public volatile int pageIndex;
    public LinearLayout dockLayout;
    public AppLoader appLoader;
    public volatile boolean started;
    public LinearLayout mapPanelBody;
    public LinearLayout bottomBar;
    public DialogPanel activeSheet;
    public MapIndicatorView mapIndicator;
    public boolean dragging;
    public TextView clockText;
    public View dividerView;
    public TextView dateText;
    public View bottomScrim;
    public TextView batteryText;
    public TextView speedText;
    public Handler uiHandler;
    public TextView batteryText2;
    public boolean initialized;
    public StatusHolder statusHolder;
    public LinearLayout appsContainer;
    public Boolean boxedFlag;
    public FrameLayout rootFrame;
    public FrameLayout cardContainer2;
    public Theme theme;
    public UiFactory layoutHelper;
    public IconView statusIcon;
    public LinearLayout headerLayout;
    public volatile boolean loading;
    public BottomSheet bottomSheet;
    public TextView titleText;
    public volatile boolean dropEnabled;
    public TextView subtitleText;
    public JSONObject config;
    public DragController dragController;
    public PageDots pageDots;
    public LinearLayout pageLayout;
    public ChargeTracker chargeTracker;
    public IconView navFrame;
    public IconView homeIcon;
    public FrameLayout sheetFrame;
    public boolean isFolderOpen;
    public FrameLayout sideFrame;
    public DataStore dataStore;
    public final DataSource dataSource;
    public final Clock primaryClock;
    public final Clock secondaryClock;
    public final Handler mainHandler;
    public List recentApps;
    public final HashMap appIndexMap;
    public List allApps;
    public long dragStartTime;
    public long lastTapTime;
    public long holdStartTime;
    public long lastSyncTime;
    public long lastUpdateTime;
    public long lastStartTime;
    public String lastLabel;
    public String lastTire;
    public String gridKey;
    public final AppListener appListener;
    public final ActionTask pollTask;

    // Returns -1 when the drop lands near the left edge, 1 near the right edge, 0 in the middle.
    // When a side is forced, the middle is split at half the width.
    public final int computeDropSide(View view, DragEvent dragEvent, boolean z) {
        int i = 0;
        if (!this.dropEnabled) {
            return 0;
        }
        float x = dragEvent.getX();
        float width = view.getWidth();
        // A zero width leaves the side at 0, so no fraction is taken from a zero width.
        if (width > 0.0f) {
            // For example, x = 100 on a 500-pixel view gives 0.2, which is below 0.28, so the left
            // side is chosen.
            float f = x / width;
            if (f < 0.28f) {
                i = -1;
            } else if (f > 0.72f) {
                i = 1;
            }
        }
        if (z && i == 0) {
            return dragEvent.getX() < ((float) view.getWidth()) / 2.0f ? -1 : 1;
        }
        return i;
    }

    public final void scheduleRefresh() {
        Handler handler = this.uiHandler;
        // This does nothing until the UI handler exists.
        if (handler == null) {
            return;
        }
        ActionTask pollTask = this.pollTask;
        // Removing before posting leaves at most one pending poll in the queue, however often this
        // is called.
        handler.removeCallbacks(pollTask);
        this.uiHandler.post(pollTask);
    }

    public final void rebuildRecentGrid() {
        if (this.appsContainer == null) {
            return;
        }
        // With no measured width and no items there is nothing to lay out, so the previous rows
        // stay.
        if (this.appsContainer.getWidth() > 0 || !this.recentApps.isEmpty()) {
            // Skip rebuilding when neither the item count nor the width changed.
            String str = this.recentApps.size() + "|" + this.appsContainer.getWidth();
            if (str.equals(this.gridKey)) {
                return;
            }
            this.gridKey = str;
            this.appsContainer.removeAllViews();
            // Columns are the width divided by 96dp, rounded and clamped to 3..8. An unmeasured
            // container assumes 400dp, so 400/96 ≈ 4.17 gives 4 columns, while 1000dp gives 10.4,
            // clamped to 8.
            int max = Math.max(3, Math.min(8, Math.round((float) (this.appsContainer.getWidth() > 0 ? this.appsContainer.getWidth() : this.layoutHelper.dp(400.0f)) / this.layoutHelper.dp(96.0f))));
            LinearLayout linearLayout = null;
            for (int i = 0; i < this.recentApps.size(); i++) {
                if (i % max == 0) {
                    linearLayout = new LinearLayout(this);
                    linearLayout.setOrientation(0);
                    // Each row is 104dp tall and its cells share the width equally through weight
                    // 1.
                    this.appsContainer.addView(linearLayout, new LinearLayout.LayoutParams(-1, this.layoutHelper.dp(104.0f)));
                }
                RecentAppInfo appInfo = (RecentAppInfo) this.recentApps.get(i);
                Drawable drawable = appInfo.icon;
                RecentTapListener listener = new RecentTapListener(this, appInfo, 0);
                linearLayout.addView(createAppIcon(drawable, appInfo.label, 50, listener), new LinearLayout.LayoutParams(0, -1, 1.0f));
            }
            if (linearLayout != null) {
                // Pad the last row with empty cells so the icons keep their width.
                int size = this.recentApps.size() % max;
                int i2 = size;
                // The remainder is zero when the count is a multiple of the column count, so a
                // full last row gets no padding. For example, 10 items in 4 columns leave 2, and
                // two blank cells are added.
                while (i2 > 0 && i2 < max) {
                    linearLayout.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1.0f));
                    i2++;
                }
            }
        }
    }

    public final LinearLayout buildAppGrid(int i, int i2, int i3) {
        // Only the first i2 apps are shown. subList is a view of allApps and is read immediately
        // here.
        List subList = allApps.size() > i2 ? allApps.subList(0, i2) : allApps;
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(1);
        // This is a ceiling division with at least one row, so 10 apps in 4 columns make (10+3)/4
        // = 3 rows. An empty list still yields one row of blank cells. The column count must be
        // positive or this divides by zero.
        int max = Math.max(1, (subList.size() + i - 1) / i);
        for (int i4 = 0; i4 < max; i4++) {
            LinearLayout linearLayout3 = new LinearLayout(this);
            linearLayout3.setOrientation(0);
            // Height 0 with weight 1 makes all rows share the grid height equally.
            linearLayout2.addView(linearLayout3, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            for (int i5 = 0; i5 < i; i5++) {
                int i6 = (i4 * i) + i5;
                if (i6 < subList.size()) {
                    AppInfo appInfo = (AppInfo) subList.get(i6);
                    linearLayout3.addView(createAppIcon(appInfo.icon, appInfo.label, i3, new AppTapListener(this, appInfo, 0)), new LinearLayout.LayoutParams(0, -1, 1.0f));
                } else {
                    linearLayout3.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1.0f));
                }
            }
        }
        return linearLayout2;
    }

    public final void setPage(int i) {
        LauncherController controller = this.appGrid;
        if (controller != null) {
            controller.showPage(i, true);
        } else {
            // With no controller yet, the index is only recorded.
            this.pageIndex = i;
        }
    }

    public final void launchAndRecord(ComponentName componentName) {
        try {
            startActivity(IntentFactory.launchIntent(componentName));
        } catch (Throwable ignored) {
            return;
        }
        String packageName = componentName.getPackageName();
        String string = getSharedPreferences("home", MODE_PRIVATE).getString("recent", "");
        SharedPreferences.Editor edit = this.getSharedPreferences("home", MODE_PRIVATE).edit();
        // The launched package goes first, followed by the earlier entries without duplicates.
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>();
        if (packageName != null && !packageName.isEmpty()) {
            linkedHashSet.add(packageName);
        }
        if (string != null) {
            for (String s : string.split(",")) {
                if (!s.trim().isEmpty()) {
                    linkedHashSet.add(s.trim());
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String str : linkedHashSet) {
            // At most 12 packages are kept, most recent first. With "a,b,c" stored, launching b
            // stores "b,a,c".
            if (i >= 12) {
                break;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(str);
            i++;
        }
        // apply() writes the preference asynchronously, so the caller does not wait for disk.
        edit.putString("recent", sb.toString()).apply();
        this.lastTire = "";
    }

    public final FrameLayout createHiddenOverlay() {
        FrameLayout frameLayout = new FrameLayout(this);
        // 8 is View.GONE, so the overlay takes no space until it is shown. rootFrame must already
        // exist.
        frameLayout.setVisibility(8);
        this.rootFrame.addView(frameLayout, UiFactory.fill());
        return frameLayout;
    }

    public final FrameLayout buildMapPanel() {
        this.bottomBarFrame = new FrameLayout(this);
        UiFactory layoutFactory = this.layoutHelper;
        float themeRadius = this.theme.cornerRadius;
        this.bottomBarFrame.setBackground(new RoundedDrawable(layoutFactory.cardColor, layoutFactory.cardRadius, 0, false));
        // Children are clipped to the background's outline so they follow the rounded corners.
        this.bottomBarFrame.setClipToOutline(true);
        LinearLayout juiceCard = this.layoutHelper.card(16);
        juiceCard.setBackground(null);
        juiceCard.addView(this.layoutHelper.header("S M3.5 6.5 L9 4.5 L15 6.5 L20.5 4.5 V17.5 L15 19.5 L9 17.5 L3.5 19.5 Z M9 4.5 V17.5 M15 6.5 V19.5", this.pickLocalized("Mapa", "Mapa", "Map")));
        this.bottomBarFrame2 = new FrameLayout(this);
        this.bottomBarFrame2.setVisibility(8);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(-2, -2);
        l.topMargin = this.layoutHelper.dp(8.0f);
        juiceCard.addView(this.bottomBarFrame2, l);
        FrameLayout frameLayout = new FrameLayout(this);
        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        l2.topMargin = this.layoutHelper.dp(10.0f);
        juiceCard.addView(frameLayout, l2);
        this.mapIndicator = new MapIndicatorView(this, this.theme, this.layoutHelper.dp(5.0f));
        // The indicator and the panel body share one frame, and the indicator starts hidden.
        this.mapIndicator.setVisibility(8);
        frameLayout.addView(this.mapIndicator, UiFactory.fill());
        LinearLayout linearLayout4 = new LinearLayout(this);
        linearLayout4.setOrientation(1);
        // 80 is Gravity.BOTTOM, so the prompt and buttons sit at the bottom of the card.
        linearLayout4.setGravity(80);
        this.batteryText2 = this.layoutHelper.text(21.0f, this.theme.textColor, this.theme.regularTypeface);
        this.batteryText2.setText(pickLocalized("Para onde?", "\u00bfA d\u00f3nde vamos?", "Where to?"));
        linearLayout4.addView(this.batteryText2);
        this.dockLayout = new LinearLayout(this);
        this.dockLayout.setOrientation(0);
        LinearLayout.LayoutParams newInput = new LinearLayout.LayoutParams(-1, this.layoutHelper.dp(46.0f));
        newInput.topMargin = this.layoutHelper.dp(10.0f);
        linearLayout4.addView(this.dockLayout, newInput);
        LinearLayout action = new LinearLayout(this);
        action.setOrientation(0);
        action.addView(this.layoutHelper.button(pickLocalized("Buscar destino", "Buscar destino", "Search destination"), "F M12 3 L19 20 L12 16 L5 20 Z", true, new ClickAction(this, 16)), new LinearLayout.LayoutParams(-2, this.layoutHelper.dp(46.0f)));
        LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(-2, this.layoutHelper.dp(46.0f));
        l3.leftMargin = this.layoutHelper.dp(10.0f);
        action.addView(this.layoutHelper.button(pickLocalized("Abrir o mapa", "Abrir el mapa", "Open the map"), null, false, new ClickAction(this, 17)), l3);
        LinearLayout.LayoutParams newInput2 = new LinearLayout.LayoutParams(-2, this.layoutHelper.dp(46.0f));
        newInput2.topMargin = this.layoutHelper.dp(10.0f);
        linearLayout4.addView(action, newInput2);
        this.mapPanelBody = linearLayout4;
        frameLayout.addView(this.mapPanelBody, UiFactory.fill());
        this.bottomBarFrame.addView(juiceCard, UiFactory.fill());
        this.bottomBar = new LinearLayout(this);
        this.bottomBar.setOrientation(0);
        this.bottomBar.setGravity(16);
        this.bottomBar.setPadding(this.layoutHelper.dp(16.0f), this.layoutHelper.dp(10.0f), this.layoutHelper.dp(16.0f), this.layoutHelper.dp(10.0f));
        // This keeps the surface colour's RGB and forces alpha to 0xF2 (242/255, about 95%
        // opaque).
        this.bottomBar.setBackground(DrawableFactory.rounded((this.theme.surfaceColor & 0xffffff) | 0xf2000000, this.layoutHelper.dp(14.0f), 0, 0));
        this.bottomBar.addView(new IconView(this, "F M12 3 L19 20 L12 16 L5 20 Z", this.theme.accentColor), new LinearLayout.LayoutParams(this.layoutHelper.dp(34.0f), this.layoutHelper.dp(34.0f)));
        LinearLayout linearLayout7 = new LinearLayout(this);
        linearLayout7.setOrientation(1);
        TextView textView = this.layoutHelper.text(19.0f, this.theme.textColor, this.theme.boldTypeface);
        this.clockText = textView;
        linearLayout7.addView(this.clockText);
        TextView textView2 = this.layoutHelper.text(15.0f, this.theme.secondaryTextColor, this.theme.regularTypeface);
        this.dateText = textView2;
        LinearLayout.LayoutParams newInput3 = new LinearLayout.LayoutParams(-2, -2);
        newInput3.topMargin = this.layoutHelper.dp(3.0f);
        linearLayout7.addView(this.dateText, newInput3);
        LinearLayout.LayoutParams l4 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        l4.leftMargin = this.layoutHelper.dp(12.0f);
        this.bottomBar.addView(linearLayout7, l4);
        LinearLayout health = new LinearLayout(this);
        health.setOrientation(1);
        // 8388613 is Gravity.END, which right-aligns the figures in left-to-right layouts.
        health.setGravity(8388613);
        TextView textView3 = this.layoutHelper.text(24.0f, this.theme.textColor, this.theme.regularTypeface);
        this.batteryText = textView3;
        health.addView(this.batteryText);
        TextView textView4 = this.layoutHelper.text(14.0f, this.theme.secondaryTextColor, this.theme.regularTypeface);
        this.speedText = textView4;
        LinearLayout.LayoutParams newInput4 = new LinearLayout.LayoutParams(-2, -2);
        newInput4.topMargin = this.layoutHelper.dp(3.0f);
        health.addView(this.speedText, newInput4);
        this.bottomBar.addView(health);
        UiFactory.setPressable(this.bottomBar, new ClickAction(this, 18));
        // The bar starts hidden, like the map indicator and the second bottom frame.
        this.bottomBar.setVisibility(8);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-1, -2, 80);
        int margin = this.layoutHelper.dp(10.0f);
        barParams.bottomMargin = margin;
        barParams.rightMargin = margin;
        barParams.leftMargin = margin;
        // Added after the card, so a FrameLayout draws the bar above it, anchored to the bottom
        // with 10dp margins.
        this.bottomBarFrame.addView(this.bottomBar, barParams);
        // This method reassigns several fields, so calling it again replaces the views they refer
        // to.
        return this.bottomBarFrame;
    }

    public final void onAction(final String str) {
        // A ScreenshotTask is posted for every action, not only for "toggle".
        this.uiHandler.post(new ScreenshotTask(this, str, 15));
        if ("toggle".equals(str)) {
            IconView iconView = this.navFrame;
            // The open flag flips only when the nav icon exists, which keeps the flag and the
            // drawn icon in step.
            if (iconView != null) {
                this.isFolderOpen = !this.isFolderOpen;
                iconView.setPath(this.isFolderOpen ? "F R6.5 5 10 19 1 R14 5 17.5 19 1" : "F M8 5 V19 L19 12 Z");
            }
        }
        // A follow-up task always runs 350 ms after any action.
        this.mainHandler.postDelayed(new ActionTask(this, 9), 350L);
    }

    public final void updateDrivingState() {
        // An explicit override wins over the value reported by the data source.
        boolean bool = this.boxedFlag != null ? this.boxedFlag : dataSource.moving;
        // Only a change of state does any work, so repeated reports of the same value leave the UI
        // and the timestamps alone.
        if (bool == this.loading) {
            return;
        }
        this.loading = bool;
        Log.i("EvsHome", bool ? "andando: editar, arrumar e temas esperam" : "parado");
        // When motion starts, the overlay, the open popup and a visible bottom sheet are closed.
        // Nothing is reopened when it stops.
        if (bool) {
            setOverlayVisible(false);
            if (this.cardContainer2 != null && this.activeSheet != null) {
                this.dragging = false;
                setPopupVisible(false, false);
            }
            BottomSheet sheet = this.bottomSheet;
            if (sheet != null && sheet.panel != null && this.bottomSheet.panel.getVisibility() == 0) {
                this.bottomSheet.hide();
            }
        }
        // Divider and scrim are dimmed to 40% while moving and restored to full opacity when
        // stopped.
        float f = bool ? 0.4f : 1.0f;
        View view = this.dividerView;
        if (view != null) {
            view.setAlpha(f);
        }
        View view2 = this.bottomScrim;
        if (view2 != null) {
            view2.setAlpha(f);
        }
        // These timestamps are reset to -1 on every transition, in either direction, before the
        // status card is refreshed.
        this.lastStartTime = -1L;
        this.holdStartTime = -1L;
        this.lastTapTime = -1L;
        this.dragStartTime = -1L;
        refreshStatusCard();
    }
}
