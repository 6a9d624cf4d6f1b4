package com.fenrilor.evsoundbyd.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import apps.AppLabels;
import launcher.HomeRole;

import core.ActionHost;
import core.ActionTask;
import core.ActiveCard;
import core.ActivityHooks;
import core.AppClickListener;
import core.AppEntry;
import core.AppInfo;
import core.AppListener;
import core.AppLoader;
import core.BackHandler;
import core.Callback;
import core.ChargeTracker;
import core.ClickAction;
import core.ClimateCard;
import core.ClimateController;
import core.ClimateControls;
import core.ClimateState;
import core.CommandTask;
import core.DockBar;
import core.DragHandler;
import core.DrawableFactory;
import core.EditBar;
import core.EditBarAction;
import core.EventBus;
import core.HomeCallbacks;
import core.HomeData;
import core.HomePage;
import core.HomePager;
import core.HomeReceiver;
import core.HomeWidgets;
import core.IconView;
import core.ItemListener;
import core.LifecycleHooks;
import core.LongClickTag;
import core.Observer;
import core.PageDots;
import core.RunClickListener;
import core.SettingsStore;
import core.SocGauge;
import core.Theme;
import core.UiFactory;
import core.VehicleState;
import core.WrapRow;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen activity that builds and refreshes the launcher UI. The volatile fields make writes
 * visible across threads, such as tasks run on the executor.
 */
public class HomeActivity extends Activity implements ActionHost, Callback, ItemListener, HomeCallbacks, Observer, LifecycleHooks, BackHandler, ActivityHooks {
    public PageDots pageDots;
    public View rightDropZone;
    public FrameLayout mainFrame;
    public View bottomPanel;
    public BydVehicle.Snapshot vehicleSnapshot;
    public LinearLayout contentColumn;
    public BydDetails.Values bydValues;
    public volatile int pageIndex;
    public ClimateState climateState;
    public volatile boolean loading;
    public boolean dragEnabled;
    public HomePager pager;
    public TextView headerText;
    public Handler handler;
    public AppLoader appLoader;
    public ViewGroup recentsContainer;
    public AppListener appListener;
    public ClimateController climateController;
    public FrameLayout appsPanel;
    public AudioManager audioManager;
    public boolean isCharging;
    public FrameLayout backPanel;
    public boolean backVisible;
    public FrameLayout editPanel;
    public FrameLayout infoPanel;
    public FrameLayout pagesFrame;
    public TextView titleText;
    public Theme theme;
    public TextView dateText;
    public UiFactory layoutHelper;
    public SettingsStore settings;
    public ClimateCard climateCard;
    public ClimateControls climateControls;
    public volatile boolean dataLoaded;
    public SocGauge socGauge;
    public ActiveCard activeCard;
    public TextView socText;
    public EditBar editBar;
    public AppLabels appLabels;
    public TextView rangeText;
    public TextView outTempText;
    public TextView gearText;
    public TextView odoText;
    public TextView readyText;
    public HomeWidgets widgets;
    public LinearLayout appsContainer;
    public DockBar dockBar;
    public IconView menuIcon;
    public VehicleState vehicleState;
    public ChargeTracker chargeTracker;
    public long chargeSavedAt;
    public final HomeData homeData;
    public final EventBus eventBus;
    public Locale locale;
    public final Handler mainHandler;
    public final ExecutorService executor;
    public String lastLabel;
    public final HashMap iconCache;
    public List recentApps;
    public long lastTapTime;
    public String lastSocText;
    public final HomeReceiver receiver;

    public final boolean redirectIfNotHome() {
        // The preview activity is exempt, so it can show the home screen even when this app is not
        // the default launcher.
        if (!(this instanceof HomePreviewActivity) && !HomeRole.isDefaultLauncher(this)) {
            try {
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. If the settings screen cannot be
                // opened, the error is swallowed and the activity still finishes, so the caller
                // must stop when this returns true.
                startActivity(HomeRole.settingsIntent().addFlags(268435456));
            } catch (Throwable e) {}
            finish();
            return true;
        }
        return false;
    }

    public final boolean openImagePicker() {
        // Opens any app that can return an image as openable content.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // Returns false when no app can handle the request, instead of letting
        // startActivityForResult fail.
        if (pick.resolveActivity(getPackageManager()) == null) {
            return false;
        }
        try {
            // 41 is the request code for the picked wallpaper image
            startActivityForResult(pick, 41);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    public final boolean isWideLayout() {
        Configuration config = getResources().getConfiguration();
        return DrawableFactory.isWideScreen(
                Math.max(0, config.screenWidthDp - 2 * 16), config.screenHeightDp);
    }

    public final void postToast(String icon, String message) {
        handler.post(new CommandTask(this, icon, message, 1));
    }

    public final void recreateHome() {
        HomePager current = pager;
        int storedPage;
        if (current != null) {
            View strip = current.strip;
            if (strip == null) {
                storedPage = 0;
            } else {
                storedPage = strip.getScrollX();
            }
        } else {
            storedPage = -1;
        }
        appLoader.clearCache();
        buildHomeScreen();
        if (backVisible) appLoader.reloadIcons();
        scheduleRefresh();
        // storedPage is a horizontal scroll offset in pixels, not a page number. -1 means no pager
        // existed, so nothing is restored. It must be read before buildHomeScreen replaces the
        // views the old pager scrolled.
        if (storedPage >= 0) {
            (pager = new HomePager(layoutHelper, this, pagesFrame, !"skin".equals(settings.skinName))).scrollTo(storedPage);
        }
    }

    public final LinearLayout createRecentRow() {
        LinearLayout section = layoutHelper.createColumn(16);
        section.addView(layoutHelper.createHeader("S O12 12 8.5 M12 7 V12 L15.5 14",
                pickLocalized("Recentes", "Recientes", "Recent")));

        recentsContainer = isWideLayout()
                ? new WrapRow(this, layoutHelper.dp(88.0F), layoutHelper.dp(8.0F))
                : new LinearLayout(this);

        // Full width, zero height with weight 1, so the recents area takes the remaining height of
        // the section.
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
                -1, 0, 1.0F);
        row.topMargin = layoutHelper.dp(6.0F);
        section.addView(recentsContainer, row);
        return section;
    }

    public final void changeSystemApp(AppEntry appInfo, String label, View view) {
        String oldLabel = appInfo.label;
        AppLabels.setCustomLabel(appInfo, label);

        // Saving and the follow-up task run only when the label actually changed.
        if (!oldLabel.equals(appInfo.label)) {
            appLabels.save(this);
            mainHandler.post(new ActionTask(this, 2));
        }

        if (view != null) {
            // "input_method" is Context.INPUT_METHOD_SERVICE. The keyboard is hidden and focus
            // cleared so the edited field stops taking input.
            InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    public final void refreshWallpaperIfChanged() {
        if (theme == null || settings == null) return; // not built yet
        // Skipped while a card is open so a rebuild does not tear down the card in use.
        if (activeCard != null) return;
        Theme fresh = Theme.create(this, usesSkin());
        // Rebuilds only when the theme signature differs from the current one.
        if (fresh.signature.equals(theme.signature)) return;
        recreateHome();
    }

    public final void saveChargeSession(long time) {
        ChargeTracker tracker = chargeTracker;
        // Saves only when the tracker has flagged new data. The flag is cleared first, so repeated
        // calls save at most once per flag.
        if (tracker == null || !tracker.tick) return;
        tracker.tick = false;
        chargeSavedAt = time;
        SharedPreferences.Editor editor = getSharedPreferences("home", 0).edit();
        ChargeTracker current = chargeTracker;
        String json = "{}";
        try {
            JSONArray pts = new JSONArray();
            for (int i = 0; i < current.count; i++) {
                pts.put(new JSONArray()
                        .put(current.times[i])
                        .put(Math.round(current.socs[i] * 10f) / 10.0)
                        .put(Math.round(current.energies[i] * 10f) / 10.0));
            }
            // "v" tags the stored layout so a reader can tell the format apart.
            json = new JSONObject()
                    .put("v", 1).put("start", current.start).put("last", current.last)
                    .put("step", current.step).put("soc0", current.soc0)
                    .put("kwh", current.kwh).put("on", current.on)
                    .put("pts", pts).toString();
        } catch (Exception ignored) {
        }
        editor.putString("charge", json).apply();
    }

    public final void applyShadow(TextView text) {
        // The shadow uses 6dp blur and 1dp downward offset in the theme glow color.
        if (usesSkin() || theme.hasShadow())
            text.setShadowLayer(layoutHelper.dp(6.0F), 0.0F, layoutHelper.dp(1.0F), theme.glowColor);
    }

    public final LinearLayout buildSheetPanel(FrameLayout panel, String title, Runnable onClose) {
        // Earlier content is cleared so repeated calls do not stack headers.
        panel.removeAllViews();
        panel.setBackgroundColor(usesSkin() ? theme.panelColor : theme.backgroundColor);
        // Clickable so taps on the panel do not fall through to the home views beneath it.
        panel.setClickable(true);

        LinearLayout contentWrapper = new LinearLayout(this);
        contentWrapper.setOrientation(LinearLayout.VERTICAL);
        contentWrapper.setPadding(
                layoutHelper.dp(16.0F), layoutHelper.dp(10.0F),
                layoutHelper.dp(16.0F), layoutHelper.dp(8.0F));
        if (usesSkin()) {
            // Alpha F0 leaves the skin slightly visible behind the sheet.
            contentWrapper.setBackgroundColor(theme.isLight
                    ? 0xF0F2F5F8 : 0xF00B0F14);
        }
        panel.addView(contentWrapper, UiFactory.matchParent());

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        UiFactory factory = layoutHelper;
        Theme colors = theme;
        TextView titleView = factory.createTitle(22.0F, colors.textColor, colors.shadowColor);
        titleView.setText(title);
        header.addView(titleView,
                new LinearLayout.LayoutParams(0, -2, 1.0F));
        // Only the apps panel gets the extra BYD apps button.
        if (panel == appsPanel) {
            addPanelButton(header, layoutHelper.createButton(
                    pickLocalized("Apps da BYD", "Apps de BYD", "BYD apps"),
                    "S R4 4 10.5 10.5 2 R13.5 4 20 10.5 2 R4 13.5 10.5 20 2 R13.5 13.5 20 20 2", false,
                    new ClickAction(this, 2)));
        }
        addPanelButton(header, layoutHelper.createButton(
                pickLocalized("Fechar", "Cerrar", "Close"),
                "S M6 6 L18 18 M18 6 L6 18", true, new RunClickListener(onClose, 0)));
        contentWrapper.addView(header, new LinearLayout.LayoutParams(-1, layoutHelper.dp(56.0F)));
        // Callers add their content below the header into the returned wrapper.
        return contentWrapper;
    }

    public final void updateEditControls() {
        // Drop zones exist only during drag mode.
        if (rightDropZone != null)
            rightDropZone.setVisibility(dragEnabled ? View.VISIBLE : View.GONE);
        if (bottomPanel != null)
            bottomPanel.setVisibility(dragEnabled ? View.VISIBLE : View.GONE);
        if (editPanel == null) return;
        // The panel is emptied on every call so the bar is rebuilt from current settings and never
        // stacked.
        editPanel.removeAllViews();
        if (!dragEnabled) {
            editPanel.setVisibility(View.GONE);
            return;
        }
        // 48 is Gravity.TOP. Margins inset the bar 16dp from each side.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, layoutHelper.dp(56.0F), 48);
        params.leftMargin = params.rightMargin = layoutHelper.dp(16.0F);
        float spaceDp = settings.compact ? 10.0F : 6.0F;
        params.topMargin = layoutHelper.dp(spaceDp);
        ViewGroup container = editPanel;
        EditBar bar = editBar;
        LinearLayout barLayout = new LinearLayout(bar.ui.context);
        barLayout.setOrientation(LinearLayout.HORIZONTAL);
        barLayout.setGravity(Gravity.CENTER_VERTICAL);
        barLayout.setPadding(bar.ui.dp(18.0F), 0, bar.ui.dp(10.0F), 0);
        UiFactory barUi = bar.ui;
        // ORing in 0xff000000 forces the tint fully opaque. The border is at least 1px on
        // low-density screens.
        barLayout.setBackground(DrawableFactory.roundedRect(barUi.theme.backgroundTint | 0xff000000, barUi.dp(28.0F),
                Math.max(1, bar.ui.dp(1.0F)), bar.ui.theme.borderColor));
        barLayout.setClickable(true);
        UiFactory iconUi = bar.ui;
        IconView moveIcon = new IconView(iconUi.context,
                "S M12 3 V21 M3 12 H21 M9 6 L12 3 L15 6 M9 18 L12 21 L15 18 M6 9 L3 12 L6 15 M18 9 L21 12 L18 15",
                iconUi.theme.activeColor);
        moveIcon.strokeWidth = 0.04F;
        barLayout.addView(moveIcon, new LinearLayout.LayoutParams(bar.ui.dp(24.0F), bar.ui.dp(24.0F)));
        UiFactory hintUi = bar.ui;
        Theme hintColors = hintUi.theme;
        TextView hint = hintUi.createTitle(16.0F, hintColors.textColor, hintColors.subShadowColor);
        hint.setText(bar.ui.pickLocalized("Arraste um cart\u00e3o para trocar de lugar; segure na borda para mudar de p\u00e1gina",
                "Arrastra una tarjeta para cambiarla de lugar; mantenla en el borde para cambiar de p\u00e1gina",
                "Drag a card to swap places; hold it at the edge to change page"));
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        hintParams.leftMargin = bar.ui.dp(12.0F);
        barLayout.addView(hint, hintParams);
        SettingsStore barSettings = ((HomeActivity) bar.host).settings;
        UiFactory wallpaperUi = bar.ui;
        bar.addButton(barLayout,
                wallpaperUi.createButton(wallpaperUi.pickLocalized("Papel de parede", "Fondo de pantalla", "Wallpaper"),
                "S R3.5 4.5 20.5 19.5 2 M3.5 16 L9 11 L13 14.5 L16 12 L20.5 16 | F O16 8.5 1.6", false,
                new EditBarAction(bar, 0)));
        if (barSettings.pages.size() > 1) {
            int index = ((HomeActivity) bar.host).pageIndex;
            ArrayList pages = barSettings.pages;
            // The page index is clamped into range before lookup, e.g. index 7 with 3 pages checks
            // page 2. The remove button needs at least two pages and a removable current page.
            if (((HomePage) pages.get(Math.max(0, Math.min(pages.size() - 1, index)))).isRemovable()) {
                UiFactory removeUi = bar.ui;
                bar.addButton(barLayout,
                        removeUi.createButton(removeUi.pickLocalized("Remover p\u00e1gina", "Quitar p\u00e1gina", "Remove page"),
                        "S M6 6 L18 18 M18 6 L6 18", false, new EditBarAction(bar, 1)));
            }
        }
        // Adding pages is offered only while fewer than 5 exist.
        if (barSettings.pages.size() < 5) {
            UiFactory pageUi = bar.ui;
            bar.addButton(barLayout, pageUi.createButton(pageUi.pickLocalized("P\u00e1gina", "P\u00e1gina", "Page"),
                    "S M6 12 H18 M12 6 V18", false, new EditBarAction(bar, 2)));
        }
        UiFactory doneUi = bar.ui;
        bar.addButton(barLayout, doneUi.createButton(doneUi.pickLocalized("Pronto", "Listo", "Done"),
                "S M5 12.5 L10 17.5 L19 7", true, new EditBarAction(bar, 3)));
        container.addView(barLayout, params);
        editPanel.setVisibility(View.VISIBLE);
    }

    public final void updateVehicleStatus(BydVehicle.Snapshot snapshot) {
        SocGauge gauge = socGauge;
        if (gauge == null) return;
        boolean valid = snapshot.socPct > -999 && snapshot.socPct >= 0 && snapshot.socPct <= 100;
        float soc = valid ? (float) snapshot.socPct : -1f;
        // Redraws only when the value moves by at least 0.25, so small fluctuations do not
        // invalidate the gauge. Going from valid to -1 always redraws.
        if (!(Math.abs(soc - gauge.value) < 0.25F)) {
            gauge.value = soc;
            gauge.invalidate();
        }
        String socLabel = valid ? String.valueOf(Math.round(snapshot.socPct)) : "\u2014";
        // Caching the last label skips rebuilding the span when the rounded value has not changed.
        if (!socLabel.equals(lastSocText)) {
            lastSocText = socLabel;
            if (valid) {
                SpannableString cg = new SpannableString(socLabel + "%");
                // Shrinks only the trailing "%". For "80%" the span covers index 2 to 3 at 0.42
                // size.
                cg.setSpan(new RelativeSizeSpan(0.42F), socLabel.length(), socLabel.length() + 1, 0);
                socText.setText(cg);
            } else {
                socText.setText(socLabel);
            }
        }
        UiFactory.setValue(rangeText,
                snapshot.rangeKm > -999 && snapshot.rangeKm >= 0 ? Math.round(snapshot.rangeKm) + " km" : "");
        UiFactory.setValue(outTempText,
                snapshot.outTempC > -100 && snapshot.outTempC < 100
                        ? String.format(locale, "%.1f \u00b0C", snapshot.outTempC) : "\u2014");
        String gear = snapshot.hasGear() ? snapshot.gearLetter() : "\u2014";
        UiFactory.setValue(gearText, gear);
        gearText.setTextColor("R".equals(gear) ? theme.reverseColor
                : "D".equals(gear) ? theme.activeColor : theme.textColor);
        UiFactory.setValue(odoText, snapshot.odoKm > 0
                ? NumberFormat.getIntegerInstance(locale).format(Math.round(snapshot.odoKm)) + " km"
                : "\u2014");
        // INVISIBLE rather than GONE keeps the row layout from shifting when the indicator
        // toggles.
        readyText.setVisibility(snapshot.okInd == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    public final void updateClimateControls() {
        ClimateCard card = climateCard;
        if (card == null) return;
        BydVehicle.Snapshot snapshot = vehicleSnapshot;
        double outTempC;
        // The negated comparison also rejects NaN. It falls back to bydValues, then to the -999
        // sentinel when neither source has a reading.
        if (snapshot == null || !((outTempC = snapshot.outTempC) > -100.0)) {
            BydDetails.Values values = bydValues;
            outTempC = values != null ? values.outC : -999.0;
        }
        ClimateState state = climateState;
        Object current = climateController.current();
        // The last argument tells the card whether the controller currently has a target.
        card.update(state, outTempC, current != null);
        ClimateControls controls = climateControls;
        ClimateState latest = climateState;
        if (latest != null) {
            Theme colors = controls.ui.theme;
            int ac = latest.ac;
            // Anything other than off (0) or on (1) means the climate values are unavailable
            boolean unavailable = (ac != 0 && ac != 1) || ac == -999;
            int acColor = ac == 1 ? colors.activeColor : unavailable ? colors.dimColor : colors.textColor;
            HashMap icons = controls.icons;
            IconView acIcon = (IconView) icons.get("ac");
            if (acIcon != null) {
                acIcon.setColor(acColor);
            }
            // Defrost and vent are dimmed by the ac availability, not by their own values.
            int defrostColor = latest.defrost == 1 ? colors.activeColor : unavailable ? colors.dimColor : colors.textColor;
            IconView defrostIcon = (IconView) icons.get("defrost");
            if (defrostIcon != null) {
                defrostIcon.setColor(defrostColor);
            }
            int ventColor = latest.vent == 1 ? colors.activeColor : unavailable ? colors.dimColor : colors.textColor;
            IconView ventIcon = (IconView) icons.get("vent");
            if (ventIcon != null) {
                ventIcon.setColor(ventColor);
            }
            controls.setValue("tempL", ClimateController.formatTemp(latest.tempLeft), unavailable ? colors.dimColor : colors.textColor);
            controls.setValue("tempR", ClimateController.formatTemp(latest.tempRight), unavailable ? colors.dimColor : colors.textColor);
        }
    }

    public final void addPanelButton(LinearLayout parent, LinearLayout button) {
        // Wide layouts get a 48dp minimum width and height; narrow ones use 46dp height with no
        // minimum width.
        if (isWideLayout())
            button.setMinimumWidth(layoutHelper.dp(48.0F));

        float touchSizeDp = !isWideLayout() ? 46.0F : 48.0F;
        int touchSize = layoutHelper.dp(touchSizeDp);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, touchSize);
        params.leftMargin = layoutHelper.dp(10.0F);
        parent.addView(button, params);
    }

    public final void showBackToBydDialog(boolean visible) {
        if (!visible) {
            backPanel.setVisibility(View.GONE);
            return;
        }
        // Other overlays are hidden first so only this dialog shows above the home screen.
        setOverlayVisible(false);

        backPanel.removeAllViews();
        // Translucent black scrim; tapping it runs action 28.
        backPanel.setBackgroundColor(0x99000000);
        backPanel.setClickable(true);
        backPanel.setOnClickListener(new ClickAction(this, 28));

        LinearLayout dialog = layoutHelper.createColumn(26);
        dialog.setBackground(DrawableFactory.roundedRect(
                0xff000000 | (!theme.isLight ? Theme.blend(theme.backgroundTint, 0xFFFFFF, 0.06) : 0xFFFFFF),
                layoutHelper.dp(18.0F), 0, 0));
        // Clickable so taps inside the dialog do not reach the scrim listener behind it.
        dialog.setClickable(true);

        TextView title = layoutHelper.createTitle(26.0F, theme.textColor, theme.shadowColor);
        title.setSingleLine(false);
        title.setText(pickLocalized("Voltar para a tela da BYD?",
                "\u00bfVolver a la pantalla de BYD?",
                "Go back to BYD's screen?"));
        dialog.addView(title);

        TextView body = layoutHelper.createTitle(18.0F, theme.subTextColor, theme.subShadowColor);
        body.setSingleLine(false);
        body.setMaxLines(5);
        body.setLineSpacing(layoutHelper.dp(3.0F), 1.0F);
        body.setText(pickLocalized(
                "A tela inicial volta a ser a original da BYD. Para usar a do EvSound de novo, ligue \"Usar a tela inicial do EvSound\" em Ajustes do EvSound.",
                "La pantalla de inicio vuelve a ser la original de BYD. Para usar la de EvSound de nuevo, activa \"Usar la pantalla de inicio de EvSound\" en Ajustes de EvSound.",
                "The home screen goes back to BYD's original. To use EvSound's again, turn on \"Use EvSound's home screen\" in EvSound's Settings."));
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.topMargin = layoutHelper.dp(12.0F);
        dialog.addView(body, bodyParams);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        buttons.addView(layoutHelper.createButton(
                pickLocalized("Cancelar", "Cancelar", "Cancel"),
                null, false, new ClickAction(this, 29)),
                new LinearLayout.LayoutParams(-2, layoutHelper.dp(50.0F)));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(-2, layoutHelper.dp(50.0F));
        backParams.leftMargin = layoutHelper.dp(12.0F);
        buttons.addView(layoutHelper.createButton(
                pickLocalized("Voltar para a BYD", "Volver a BYD", "Back to BYD"),
                "S M3.5 11 L12 4 L20.5 11 M6 9.5 V20 H18 V9.5 M10 20 V14.5 H14 V20", true,
                new ClickAction(this, 0)), backParams);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
        buttonsParams.topMargin = layoutHelper.dp(22.0F);
        dialog.addView(buttons, buttonsParams);

        // Fixed 620dp width, centered, with height wrapping the content.
        backPanel.addView(dialog, new FrameLayout.LayoutParams(layoutHelper.dp(620.0F), -2, Gravity.CENTER));
        backPanel.setVisibility(View.VISIBLE);
    }

    public final LinearLayout createAppTile(AppInfo app, int index, String iconSpec) {
        String componentName = app.component.flattenToString();
        Drawable appIcon = app.icon;
        AppClickListener listener = new AppClickListener(this, app, 1);
        LinearLayout icon = createAppIcon(appIcon, app.label, index, listener);
        // The tag carries the component name and icon spec for the long-press handler.
        icon.setOnLongClickListener(new LongClickTag(componentName, iconSpec));
        // Only tiles without an icon spec accept drops.
        if (iconSpec == null) {
            icon.setOnDragListener(new DragHandler(this, componentName, 2));
        }
        return icon;
    }
}
