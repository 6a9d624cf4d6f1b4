package com.fenrilor.evsoundbyd.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import core.Bridge;
import org.json.JSONObject;
import ui.AppItem;
import ui.AppsListener;
import ui.AppsLoader;
import ui.AppRepository;
import ui.BatteryRing;
import ui.CardBackground;
import ui.CardCatalog;
import ui.CarControls;
import ui.CarControlsAction;
import ui.CarControlsTask;
import ui.DragHelper;
import ui.HomeAction;
import ui.HomePrefs;
import ui.IconClickListener;
import ui.IconView;
import ui.InfoCards;
import ui.InfoCardsAction;
import ui.InfoCardsListener;
import ui.MediaListener;
import ui.MediaMonitor;
import ui.MonthView;
import ui.NowCard;
import ui.NowCardListener;
import ui.Palette;
import ui.ProgressLine;
import ui.RecentApps;
import ui.RouteView;
import ui.Shapes;
import ui.SidePanel;
import ui.TyreView;
import ui.UiKit;
import ui.VehicleCards;
import ui.VehicleCardsAction;
import ui.VehicleCardsListener;
import ui.VehicleListener;
import ui.WazeAction;
import ui.WindowsListener;
import ui.WindowsPanel;

/**
 * Home screen activity that builds the dashboard cards and receives vehicle, media, app-list,
 * window and card callbacks through the listener interfaces it implements.
 */
public class HomeActivity extends Activity implements VehicleListener, NowCardListener, InfoCardsListener,
        VehicleCardsListener, IconClickListener, AppsListener, MediaListener, WindowsListener {
    public FrameLayout phoneCard;
    public BydVehicle.Snapshot vehicleSnapshot;
    public LinearLayout mainColumn;
    public FrameLayout musicOverlay;
    public BydDetails.Values detailValues;
    public TextView headerText;
    public SidePanel sidePanel;
    public ViewGroup cardsGroup;
    public AppsLoader appsLoader;
    public LinearLayout appsList;
    public HomePrefs prefs;
    public FrameLayout overlayFrame;
    public boolean started;
    public boolean resumed;
    public Palette palette;
    public UiKit ui;
    public VehicleCards vehicleCards;
    public InfoCards infoCards;
    public NowCard nowCard;
    /**
     * Volatile so that a write from one thread is visible to readers on another without extra
     * locking.
     */
    public volatile boolean loaded;
    public BatteryRing batteryRing;
    public CardCatalog cardCatalog;
    public TextView batteryPercent;
    public MediaMonitor mediaMonitor;
    public TextView batteryRange;
    public Bridge bridge;
    /**
     * Read by createCard to choose between the working car-control cards and the placeholder
     * cards. Volatile because it is shared across threads.
     */
    public volatile boolean carControlsAvailable;
    public TextView outsideTemp;
    public TextView gearText;
    public TextView odometerText;
    public CarControls carControls;
    public TextView readyBadge;
    public JSONObject config;
    public AppRepository appRepository;
    public ImageView albumArt;
    public TextView trackTitle;
    public TextView trackArtist;
    public TextView musicSource;
    public DragHelper dragHelper;
    public TextView musicMessage;
    public ImageView musicSourceIcon;
    public IconView playButton;
    public IconView backButton;
    public FrameLayout mapFrame;
    public ProgressLine musicProgress;
    public LinearLayout musicControls;
    public final Handler handler;
    public final HashMap cardViews;
    public List apps;
    public long lastUpdate;
    public long lastMediaUpdate;
    public long lastTap;
    public String lastPackage;
    public final RecentApps recentApps;
    public final ArrayList pendingTasks;

    /** Builds the card view for the given card id, or returns null for an unknown id. */
    public final ViewGroup createCard(String id) {
        // Each card builder assigns its views to fields on this activity or on the helper objects.
        // Building the same card again replaces those references, so later updates reach only the
        // newest views.
        switch (id) {
            case "carctl":
                // Without car controls, the card keeps its slot in the layout and shows a
                // placeholder titled from the catalog.
                return this.carControlsAvailable ? this.carControls.controlsCard()
                        : this.carControls.unavailableCard(CardCatalog.titleOf(this.ui, id));
            case "charge":
                return this.infoCards.chargeCard();
            case "health":
                return this.vehicleCards.healthCard();
            case "recent":
                return recentCard();
            case "consumption":
                return this.vehicleCards.consumptionCard();
            case "volume":
                return this.vehicleCards.volumeCard();
            case "battery":
                return this.vehicleCards.batteryCard();
            case "functions":
                {
                    ViewGroup group = this.ui.card(16);
                    group.addView(this.ui.header("S M5 11 L6.5 6.8 C6.8 5.7 7.8 5 8.9 5 H15.1 C16.2 5 17.2 5.7 17.5 6.8 L19 11 M4 11 H20 C20.6 11 21 11.4 21 12 V17 H3 V12 C3 11.4 3.4 11 4 11 Z M5 17 V19 M19 17 V19 | F O7.5 14 1.1 O16.5 14 1.1",
                            localized("Fun\u00e7\u00f5es do carro", "Funciones del veh\u00edculo", "Car functions")));
                    // A height of 0 with weight 1 makes the grid fill whatever vertical space the
                    // header leaves in the card.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    params.topMargin = this.ui.dp(8.0F);
                    group.addView(functionsGrid(4, 12, 46), params);
                    return group;
                }
            case "car":
                {
                    ViewGroup group = this.ui.card(18);
                    LinearLayout layout = new LinearLayout(this);
                    layout.setGravity(16);
                    layout.addView(this.ui.label(localized("Bateria", "Bater\u00eda", "Battery")),
                            new LinearLayout.LayoutParams(0, -2, 1.0F));
                    (readyBadge = this.ui.text(14.0F, palette.success, palette.medium)).setLetterSpacing(0.12F);
                    readyBadge.setText("READY");
                    // INVISIBLE rather than GONE keeps the badge's space reserved, so the header
                    // row does not shift when the badge is shown.
                    readyBadge.setVisibility(4);
                    layout.addView(readyBadge);
                    group.addView(layout);
                    ViewGroup ring = new FrameLayout(this);
                    // The ring's radius comes from 14 dp converted to pixels, so it keeps the same
                    // physical size across screen densities.
                    float radius = this.ui.dp(14.0F);
                    batteryRing = new BatteryRing(this, palette, radius);
                    ring.addView(batteryRing, UiKit.matchParent());
                    LinearLayout center = new LinearLayout(this);
                    center.setOrientation(1);
                    center.setGravity(17);
                    (batteryPercent = this.ui.text(66.0F, palette.textPrimary, palette.display)).setText("\u2014");
                    // The em dash is a placeholder until the first vehicle reading fills in the
                    // percentage.
                    center.addView(batteryPercent, new LinearLayout.LayoutParams(-2, -2));
                    (batteryRange = this.ui.text(22.0F, palette.textSecondary, palette.regular)).setText("");
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                    params.topMargin = this.ui.dp(4.0F);
                    center.addView(batteryRange, params);
                    ring.addView(center, new FrameLayout.LayoutParams(-1, -1, 17));
                    // The ring takes the height left over after the header row and the stats row,
                    // with 6 dp of space above and below.
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    params1.topMargin = this.ui.dp(6.0F);
                    params1.bottomMargin = this.ui.dp(6.0F);
                    group.addView(ring, params1);
                    LinearLayout stats = new LinearLayout(this);
                    stats.setOrientation(0);
                    outsideTemp = this.ui.stat(stats, localized("Fora", "Exterior", "Outside"));
                    gearText = this.ui.stat(stats, localized("Marcha", "Marcha", "Gear"));
                    odometerText = this.ui.stat(stats, localized("Total", "Total", "Odometer"));
                    group.addView(stats);
                    // The whole card acts as a single tap target. Taps on child views without
                    // their own listener fall through to it.
                    UiKit.onClick(group, new HomeAction(this, 26));
                    return group;
                }
            case "map":
                return mapCard();
            case "now":
                {
                    NowCard card = this.nowCard;
                    UiKit kit = card.ui;
                    ViewGroup group = kit.card(18);
                    ViewGroup header = kit.header("S O12 12 8.5 M12 1.8 V4.6 M12 19.4 V22.2 M1.8 12 H4.6 M19.4 12 H22.2 | F O12 12 3",
                            kit.localized("Agora", "Ahora", "Now"));
                    // The status text goes into the header row itself, to the right of the title.
                    header.addView(card.status = kit.text(15.0F, kit.palette.textSecondary, kit.palette.medium));
                    group.addView(header);
                    Context context = kit.context;
                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(1);
                    layout.setGravity(16);
                    (card.title = kit.text(44.0F, kit.palette.textPrimary, kit.palette.display)).setText("\u2014");
                    // Ellipsizing is turned off so auto-size shrinks the title to fit instead of
                    // cutting it with "…".
                    card.title.setEllipsize(null);
                    // Uniform auto-size runs from 24 to 44 in steps of 2, with unit 2 meaning
                    // scaled pixels. The title therefore shrinks through 44, 42 … 24 sp before it
                    // overflows.
                    card.title.setAutoSizeTextTypeUniformWithConfiguration(24, 44, 2, 2);
                    // Auto-size needs a bounded box to measure against. The fixed 56 dp height
                    // supplies that bound, so this must not become wrap_content.
                    layout.addView(card.title, new LinearLayout.LayoutParams(-1, kit.dp(56.0F)));
                    card.subtitle = kit.text(20.0F, kit.palette.textPrimary, kit.palette.regular);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.topMargin = kit.dp(10.0F);
                    layout.addView(card.subtitle, params);
                    (card.detail = kit.text(17.0F, kit.palette.textSecondary, kit.palette.regular)).setSingleLine(false);
                    // Up to two lines are allowed, so the detail can wrap once before it is cut.
                    card.detail.setMaxLines(2);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(-1, -2);
                    params1.topMargin = kit.dp(6.0F);
                    layout.addView(card.detail, params1);
                    group.addView(layout, new LinearLayout.LayoutParams(-1, 0, 1.0F));
                    (card.actions = new LinearLayout(kit.context)).setOrientation(0);
                    // The action row has a fixed height of 52 dp, which keeps the card layout
                    // stable whether it holds buttons or not.
                    card.actions.setGravity(16);
                    group.addView(card.actions, new LinearLayout.LayoutParams(-1, kit.dp(52.0F)));
                    return group;
                }
            case "apps":
                {
                    ViewGroup group = this.ui.card(14);
                    // The texts are given in Portuguese, Spanish and English order. All three are
                    // the same here.
                    ViewGroup header = this.ui.header("S R4 4 10.5 10.5 2 R13.5 4 20 10.5 2 R4 13.5 10.5 20 2 R13.5 13.5 20 20 2",
                            localized("Apps", "Apps", "Apps"));
                    TextView view = this.ui.text(15.0F, palette.highlight, palette.medium);
                    view.setText(localized("Todos", "Todas", "All"));
                    UiKit.onClick(view, new HomeAction(this, 19));
                    header.addView(view);
                    group.addView(header);
                    ScrollView scroll = new ScrollView(this);
                    scroll.setVerticalScrollBarEnabled(false);
                    // Mode 2 disables the overscroll glow and stretch at the ends of the list.
                    scroll.setOverScrollMode(2);
                    (appsList = new LinearLayout(this)).setOrientation(1);
                    // appsList is replaced every time this card is built. Anything that fills the
                    // list must use the current field, not a reference kept from earlier.
                    scroll.addView(appsList, new FrameLayout.LayoutParams(-1, -2));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    params.topMargin = this.ui.dp(6.0F);
                    group.addView(scroll, params);
                    return group;
                }
            case "trip":
                {
                    VehicleCards cards = this.vehicleCards;
                    UiKit kit = cards.ui;
                    ViewGroup group = kit.card(16);
                    group.addView(kit.header("S O6 18 2 O18 6 2 M8 18 H14 C15.7 18 17 16.7 17 15 C17 13.3 15.7 12 14 12 H10 C8.3 12 7 10.7 7 9 C7 7.3 8.3 6 10 6 H16",
                            kit.localized("Viagem", "Viaje", "Trip")));
                    LinearLayout layout = new LinearLayout(kit.context);
                    // Bottom gravity lines up the small "this trip" label with the bottom of the
                    // large value beside it.
                    layout.setGravity(80);
                    (cards.tripValue = kit.text(32.0F, kit.palette.textPrimary, kit.palette.display)).setText("\u2014");
                    layout.addView(cards.tripValue);
                    TextView view = kit.text(15.0F, kit.palette.textSecondary, kit.palette.regular);
                    view.setText(kit.localized("nesta viagem", "en este viaje", "this trip"));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    params.leftMargin = kit.dp(10.0F);
                    params.bottomMargin = kit.dp(6.0F);
                    layout.addView(view, params);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(-1, -2);
                    params1.topMargin = kit.dp(8.0F);
                    group.addView(layout, params1);
                    LinearLayout rows = new LinearLayout(kit.context);
                    rows.setOrientation(1);
                    // row() returns the label and value views in that order. Index 1 keeps only
                    // the value for later updates.
                    cards.averageValue = kit.row(rows, kit.localized("M\u00e9dia", "Media", "Average"), 17.0F)[1];
                    cards.tripAValue = kit.row(rows, kit.localized("Parcial A", "Parcial A", "Trip A"), 17.0F)[1];
                    cards.tripBValue = kit.row(rows, kit.localized("Parcial B", "Parcial B", "Trip B"), 17.0F)[1];
                    TextView[] views = kit.row(rows, kit.localized("Hod\u00f4metro", "Od\u00f3metro", "Odometer"), 17.0F);
                    cards.odometerLabel = views[0];
                    cards.odometerValue = views[1];
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    params2.topMargin = kit.dp(6.0F);
                    group.addView(rows, params2);
                    return group;
                }
            case "waze":
                {
                    ViewGroup group;
                    // The availability flag is read only once here. A later change needs this card
                    // to be rebuilt before it takes effect.
                    if (this.carControlsAvailable) {
                        CarControls controls = this.carControls;
                        UiKit kit = controls.ui;
                        Palette colors = kit.palette;
                        FrameLayout layout = new FrameLayout(kit.context);
                        group = layout;
                        float cornerRadius = colors.cornerRadius;
                        // The card draws its own background, because the preview image has to sit
                        // underneath the content.
                        kit.applyBackground(group, new CardBackground(kit.palette, kit.radius, 0, false));
                        // Clipping to the outline keeps the full-bleed preview image inside the
                        // card's rounded shape.
                        group.setClipToOutline(true);
                        (controls.wazePreview = new ImageView(kit.context)).setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The preview fills the whole card. Center-crop scales it to cover the
                        // card without distortion.
                        group.addView(controls.wazePreview, UiKit.matchParent());
                        LinearLayout content = new LinearLayout(kit.context);
                        content.setOrientation(1);
                        content.setGravity(17);
                        content.setPadding(kit.dp(18.0F), kit.dp(18.0F), kit.dp(18.0F), kit.dp(18.0F));
                        IconView icon = new IconView(kit.context,
                                "S M5 16.5 C3.8 15 3.5 13.3 3.5 11.5 C3.5 7 7.3 3.5 12 3.5 C16.7 3.5 20.5 7 20.5 11.5 C20.5 16 16.7 19.5 12 19.5 H7.5 L5 21 Z M9 13 C10.5 14.6 13.5 14.6 15 13 | F O9.5 9.5 1 O14.5 9.5 1",
                                colors.highlight);
                        // A small inset keeps the icon strokes clear of the view edges.
                        icon.inset = 0.04F;
                        content.addView(icon, new LinearLayout.LayoutParams(kit.dp(54.0F), kit.dp(54.0F)));
                        (controls.wazeHint = kit.text(16.0F, colors.textSecondary, colors.regular)).setGravity(1);
                        // Multi-line is enabled so the hint can wrap to a third line on narrow
                        // cards.
                        controls.wazeHint.setSingleLine(false);
                        controls.wazeHint.setMaxLines(3);
                        controls.wazeHint.setText(kit.localized("Toque para usar o Waze aqui", "Toca para usar Waze aqu\u00ed",
                                "Tap to use Waze here"));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                        params.topMargin = kit.dp(10.0F);
                        content.addView(controls.wazeHint, params);
                        LinearLayout buttons = new LinearLayout(kit.context);
                        buttons.setGravity(17);
                        LinearLayout openButton = kit.button(kit.localized("Abrir aqui", "Abrir aqu\u00ed", "Open here"),
                                "S M5 16.5 C3.8 15 3.5 13.3 3.5 11.5 C3.5 7 7.3 3.5 12 3.5 C16.7 3.5 20.5 7 20.5 11.5 C20.5 16 16.7 19.5 12 19.5 H7.5 L5 21 Z M9 13 C10.5 14.6 13.5 14.6 15 13 | F O9.5 9.5 1 O14.5 9.5 1",
                                true, new WazeAction(controls, layout, 0));
                        // Both buttons have a fixed height of 46 dp, so the pair stays the same
                        // size whatever the label lengths.
                        buttons.addView(openButton, new LinearLayout.LayoutParams(-2, kit.dp(46.0F)));
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(-2, kit.dp(46.0F));
                        params1.leftMargin = kit.dp(10.0F);
                        buttons.addView(kit.button(kit.localized("Tela cheia", "Pantalla completa", "Full screen"), null, false,
                                new CarControlsAction(controls, 2)), params1);
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-2, -2);
                        params2.topMargin = kit.dp(14.0F);
                        content.addView(buttons, params2);
                        group.addView(content, UiKit.matchParent());
                        // The content layer is kept so it can be shown or hidden over the preview
                        // on its own.
                        controls.wazeOverlay = content;
                        // A tap anywhere on the card reaches the same WazeAction target as the
                        // open button, but with a different code.
                        UiKit.onClick(group, new WazeAction(controls, layout, 1));
                    } else {
                        group = this.carControls.unavailableCard(CardCatalog.titleOf(this.ui, id));
                    }
                    return group;
                }
            case "clock":
                {
                    InfoCards card = this.infoCards;
                    UiKit kit = card.ui;
                    ViewGroup group = kit.card(16);
                    group.addView(kit.header("S R3.5 5 20.5 20 2 M3.5 9.5 H20.5 M8 3 V6.5 M16 3 V6.5 | F O8 13.5 1 O12 13.5 1 O16 13.5 1 O8 17 1 O12 17 1",
                            kit.localized("Rel\u00f3gio", "Reloj", "Clock")));
                    (card.clockTime = kit.text(80.0F, kit.palette.textPrimary, kit.palette.display)).setEllipsize(null);
                    card.clockTime.setText("\u2014");
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                    params.topMargin = kit.dp(2.0F);
                    group.addView(card.clockTime, params);
                    group.addView(card.clockDate = kit.text(18.0F, kit.palette.textSecondary, kit.palette.regular));
                    Locale locale = kit.locale;
                    card.calendar = new MonthView(kit.context, kit.palette, locale);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    params1.topMargin = kit.dp(10.0F);
                    group.addView(card.calendar, params1);
                    return group;
                }
            case "music":
                {
                    LinearLayout layout = this.ui.card(16);
                    layout.setOrientation(0);
                    layout.setGravity(16);
                    (this.albumArt = new ImageView(this)).setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The rounded surface background, together with clipToOutline, clips the cover
                    // art to rounded corners.
                    this.albumArt.setBackground(Shapes.rounded(palette.surface, this.ui.dp(14.0F), 0, 0));
                    this.albumArt.setClipToOutline(true);
                    UiKit.onClick(this.albumArt, new HomeAction(this, 20));
                    layout.addView(this.albumArt, new LinearLayout.LayoutParams(this.ui.dp(136.0F), this.ui.dp(136.0F)));
                    // A frame stacks the controls, the message and the overlay in the same space
                    // beside the art.
                    ViewGroup group = new FrameLayout(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0F);
                    params.leftMargin = this.ui.dp(16.0F);
                    layout.addView(group, params);
                    LinearLayout controls = new LinearLayout(this);
                    controls.setOrientation(1);
                    controls.setGravity(16);
                    LinearLayout source = new LinearLayout(this);
                    source.setGravity(16);
                    musicSourceIcon = new ImageView(this);
                    source.addView(musicSourceIcon, new LinearLayout.LayoutParams(this.ui.dp(20.0F), this.ui.dp(20.0F)));
                    musicSource = this.ui.label("");
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    params1.leftMargin = this.ui.dp(8.0F);
                    source.addView(musicSource, params1);
                    controls.addView(source);
                    trackTitle = this.ui.text(22.0F, palette.textPrimary, palette.medium);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, -2);
                    params2.topMargin = this.ui.dp(10.0F);
                    controls.addView(trackTitle, params2);
                    trackArtist = this.ui.text(17.0F, palette.textSecondary, palette.regular);
                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(-1, -2);
                    params3.topMargin = this.ui.dp(5.0F);
                    controls.addView(trackArtist, params3);
                    musicProgress = new ProgressLine(this, palette.divider, palette.accent);
                    LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(-1, this.ui.dp(4.0F));
                    params4.topMargin = this.ui.dp(12.0F);
                    controls.addView(musicProgress, params4);
                    LinearLayout buttons = new LinearLayout(this);
                    buttons.setGravity(16);
                    IconView previous = this.ui.iconButton("F M18 5.5 V18.5 L9 12 Z R6 5.5 8.5 18.5 1", palette.textPrimary, 0,
                            new HomeAction(this, 21));
                    buttons.addView(previous, new LinearLayout.LayoutParams(this.ui.dp(52.0F), this.ui.dp(52.0F)));
                    playButton = this.ui.iconButton("F M8 5 V19 L19 12 Z", palette.onAccent, palette.accent, new HomeAction(this, 22));
                    LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(this.ui.dp(56.0F), this.ui.dp(56.0F));
                    params5.leftMargin = params5.rightMargin = this.ui.dp(18.0F);
                    buttons.addView(playButton, params5);
                    IconView next = this.ui.iconButton("F M6 5.5 V18.5 L15 12 Z R15.5 5.5 18 18.5 1", palette.textPrimary, 0,
                            new HomeAction(this, 23));
                    buttons.addView(next, new LinearLayout.LayoutParams(this.ui.dp(52.0F), this.ui.dp(52.0F)));
                    LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(-2, -2);
                    params6.topMargin = this.ui.dp(10.0F);
                    controls.addView(buttons, params6);
                    musicControls = controls;
                    // The controls, the message and the overlay share one FrameLayout. Only the
                    // visible layers take part, and the message covers the controls when it is
                    // shown.
                    group.addView(controls, UiKit.matchParent());
                    (musicMessage = this.ui.text(19.0F, palette.textSecondary, palette.regular)).setSingleLine(false);
                    musicMessage.setMaxLines(4);
                    musicMessage.setGravity(16);
                    // The message starts GONE, so the playback controls show first.
                    musicMessage.setVisibility(8);
                    UiKit.onClick(musicMessage, new HomeAction(this, 24));
                    group.addView(musicMessage, UiKit.matchParent());
                    (musicOverlay = new FrameLayout(this)).setVisibility(8);
                    // The overlay is centered in the frame and wraps its content. It starts GONE.
                    group.addView(musicOverlay, new FrameLayout.LayoutParams(-2, -2, 17));
                    return layout;
                }
            case "phone":
                {
                    // phoneCard always points to the wrapper of the most recently built phone
                    // card.
                    FrameLayout layout = phoneCard = new FrameLayout(this);
                    LinearLayout row = this.ui.card(16);
                    row.setOrientation(0);
                    row.setGravity(16);
                    ImageView view = new ImageView(this);
                    AppItem phoneApp = null;
                    // apps must be non-null here. Iterating a null list throws before the card is
                    // built. The first item with id "phone" supplies the icon.
                    for (AppItem item : (List<AppItem>) apps) {
                        if (item.id.equals("phone")) {
                            phoneApp = item;
                            break;
                        }
                    }
                    // If no phone app is found, or it has no icon, the image view stays empty but
                    // keeps its 56 dp slot.
                    if (phoneApp != null) {
                        Drawable icon = phoneApp.icon;
                        if (icon != null) {
                            view.setImageDrawable(icon);
                        }
                    }
                    row.addView(view, new LinearLayout.LayoutParams(this.ui.dp(56.0F), this.ui.dp(56.0F)));
                    LinearLayout texts = new LinearLayout(this);
                    texts.setOrientation(1);
                    TextView title = this.ui.text(20.0F, palette.textPrimary, palette.medium);
                    title.setText(localized("Telefone", "Tel\u00e9fono", "Phone"));
                    texts.addView(title);
                    TextView subtitle = this.ui.text(15.0F, palette.textSecondary, palette.regular);
                    subtitle.setText(localized("Chamadas e contatos pelo Bluetooth", "Llamadas y contactos por Bluetooth",
                            "Calls and contacts over Bluetooth"));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                    params.topMargin = this.ui.dp(4.0F);
                    texts.addView(subtitle, params);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    params1.leftMargin = this.ui.dp(14.0F);
                    row.addView(texts, params1);
                    UiKit.onClick(row, new HomeAction(this, 25));
                    layout.addView(row, UiKit.matchParent());
                    return phoneCard;
                }
            case "quick":
                {
                    VehicleCards cards = this.vehicleCards;
                    UiKit kit = cards.ui;
                    ViewGroup group = kit.card(14);
                    group.addView(kit.header("S M2.5 12 H5.5 L7.5 7 L10.5 17 L13.5 5 L16.5 15 L18.5 12 H21.5",
                            kit.localized("Atalhos do EvSound", "Atajos de EvSound", "EvSound shortcuts")));
                    LinearLayout layout = new LinearLayout(kit.context);
                    layout.setOrientation(1);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    params.topMargin = kit.dp(8.0F);
                    group.addView(layout, params);
                    // Three rows are created up front. Each shortcut below names the row it joins:
                    // two tiles in row 1, two in row 2 and three in row 3.
                    LinearLayout row1 = cards.shortcutRow(layout);
                    LinearLayout row2 = cards.shortcutRow(layout);
                    LinearLayout row3 = cards.shortcutRow(layout);
                    // This call's return value is kept so the tag can be set once the card is
                    // complete.
                    View engine = cards.shortcut(row1,
                            "S M4 10 H7 L8.5 8 H15 V10 H18 L19.5 12 V16 L18 17 H15.5 L14 19 H8 L6.5 16.5 H4 Z M2 11.5 V15.5 M11 5.5 V8 M9 5.5 H13 M21.5 12.5 V15",
                            kit.localized("Som do motor", "Sonido del motor", "Engine sound"), new VehicleCardsAction(cards, 12), null, null);
                    // each shortcut() call leaves its tile and label in lastTile / lastLabel
                    cards.engineTile = cards.lastTile;
                    // Read right after the call. The next shortcut() overwrites lastTile and
                    // lastLabel.
                    cards.engineLabel = cards.lastLabel;
                    cards.shortcut(row1,
                            "S M5 11 L6.5 6.8 C6.8 5.7 7.8 5 8.9 5 H15.1 C16.2 5 17.2 5.7 17.5 6.8 L19 11 M4 11 H20 C20.6 11 21 11.4 21 12 V17 H3 V12 C3 11.4 3.4 11 4 11 Z M5 17 V19 M19 17 V19 | F O7.5 14 1.1 O16.5 14 1.1",
                            kit.localized("Carro", "Veh\u00edculo", "Car"), new VehicleCardsAction(cards, 14),
                            new VehicleCardsAction(cards, 15), new VehicleCardsAction(cards, 1));
                    cards.carTile = cards.lastTile;
                    cards.shortcut(row2, "S K12 13 8.5 140 260 M12 13 L8 9 M8 18.5 H16 | F O12 13 1.4",
                            kit.localized("Skin do painel", "Skin del panel", "Panel skin"), new VehicleCardsAction(cards, 2),
                            new VehicleCardsAction(cards, 3), new VehicleCardsAction(cards, 4));
                    cards.skinTile = cards.lastTile;
                    cards.shortcut(row2,
                            "S M20 14.5 C18.9 15 17.7 15.3 16.4 15.3 C11.9 15.3 8.3 11.6 8.3 7.2 C8.3 5.8 8.6 4.6 9.2 3.5 C5.8 4.6 3.5 7.8 3.5 11.5 C3.5 16.3 7.4 20.3 12.3 20.3 C16 20.3 19.1 18 20 14.5 Z",
                            kit.localized("Claro / escuro", "Claro / oscuro", "Light / dark"), new VehicleCardsAction(cards, 5), null, null);
                    cards.themeTile = cards.lastTile;
                    cards.themeLabel = cards.lastLabel;
                    cards.shortcut(row3,
                            "S M3.5 6.5 L9 4.5 L15 6.5 L20.5 4.5 V17.5 L15 19.5 L9 17.5 L3.5 19.5 Z M9 4.5 V17.5 M15 6.5 V19.5",
                            kit.localized("Mapa no painel", "Mapa en el panel", "Map on the panel"), new VehicleCardsAction(cards, 6), null, null);
                    cards.mapTile = cards.lastTile;
                    // This call's return value is stored as well as lastTile, so both the tile and
                    // the view returned by shortcut() stay reachable.
                    cards.adasView = cards.shortcut(row3, "S R8.5 11 15.5 20.5 2 M9.5 14 H14.5 K12 15 5.5 -140 100 K12 15 9 -140 100",
                            "ADAS", new VehicleCardsAction(cards, 7), null, null);
                    cards.adasTile = cards.lastTile;
                    cards.shortcut(row3, "F R6.5 5 10 19 1 R14 5 17.5 19 1", kit.localized("Pausar", "Pausar", "Pause"),
                            new VehicleCardsAction(cards, 13), null, null);
                    cards.pauseTile = cards.lastTile;
                    cards.pauseLabel = cards.lastLabel;
                    // The tag lets this view be found later with findViewWithTag("engine").
                    engine.setTag("engine");
                    return group;
                }
            case "route":
                {
                    InfoCards card = this.infoCards;
                    UiKit kit = card.ui;
                    ViewGroup group = kit.card(16);
                    ViewGroup header = kit.header("S R6.5 5 17.5 17 2 O12 10.5 2.6 M12 17 V21 M8.5 21 H15.5",
                            kit.localized("Rota", "Ruta", "Route"));
                    header.addView(card.routeStatus = kit.text(15.0F, kit.palette.textSecondary, kit.palette.medium));
                    group.addView(header);
                    card.routeTitle = kit.text(21.0F, kit.palette.textPrimary, kit.palette.medium);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.topMargin = kit.dp(8.0F);
                    group.addView(card.routeTitle, params);
                    card.routeSubtitle = kit.text(15.0F, kit.palette.textSecondary, kit.palette.regular);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(-1, -2);
                    params1.topMargin = kit.dp(3.0F);
                    group.addView(card.routeSubtitle, params1);
                    float lineWidth = kit.dp(4.0F);
                    card.routeView = new RouteView(kit.context, kit.palette, lineWidth);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    params2.topMargin = kit.dp(6.0F);
                    group.addView(card.routeView, params2);
                    (card.routeInfo = kit.text(15.0F, kit.palette.textSecondary, kit.palette.regular)).setSingleLine(false);
                    card.routeInfo.setMaxLines(3);
                    group.addView(card.routeInfo);
                    LinearLayout nextBar = new LinearLayout(kit.context);
                    nextBar.setGravity(16);
                    nextBar.setPadding(kit.dp(12.0F), kit.dp(8.0F), kit.dp(12.0F), kit.dp(8.0F));
                    nextBar.setBackground(Shapes.rounded(kit.palette.surface, kit.dp(12.0F), 0, 0));
                    IconView icon = new IconView(kit.context, "S R6.5 5 17.5 17 2 O12 10.5 2.6 M12 17 V21 M8.5 21 H15.5",
                            kit.palette.routeColor);
                    icon.inset = 0.06F;
                    card.nextIcon = icon;
                    nextBar.addView(icon, new LinearLayout.LayoutParams(kit.dp(26.0F), kit.dp(26.0F)));
                    card.nextStep = kit.text(17.0F, kit.palette.textPrimary, kit.palette.medium);
                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    params3.leftMargin = kit.dp(10.0F);
                    nextBar.addView(card.nextStep, params3);
                    nextBar.addView(card.nextDistance = kit.text(20.0F, kit.palette.textPrimary, kit.palette.regular));
                    card.nextBar = nextBar;
                    // The next-step bar starts GONE and does not take space until there is a step
                    // to show.
                    nextBar.setVisibility(8);
                    LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(-1, -2);
                    params4.topMargin = kit.dp(8.0F);
                    group.addView(nextBar, params4);
                    card.routeNote = kit.text(14.0F, kit.palette.textSecondary, kit.palette.regular);
                    LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(-1, -2);
                    params5.topMargin = kit.dp(6.0F);
                    group.addView(card.routeNote, params5);
                    card.searchButton = kit.button(kit.localized("Buscar destino", "Buscar destino", "Search destination"),
                            "F M12 3 L19 20 L12 16 L5 20 Z", true, new InfoCardsAction(card, 1));
                    LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(-2, kit.dp(46.0F));
                    params6.topMargin = kit.dp(8.0F);
                    group.addView(card.searchButton, params6);
                    return group;
                }
            case "tyres":
                {
                    VehicleCards cards = this.vehicleCards;
                    UiKit kit = cards.ui;
                    ViewGroup group = kit.card(16);
                    group.addView(kit.header("S O12 12 8.5 O12 12 4 M12 3.5 V8 M12 16 V20.5 M3.5 12 H8 M16 12 H20.5",
                            kit.localized("Pneus", "Neum\u00e1ticos", "Tyres")));
                    cards.tyreView = new TyreView(kit.context, kit.palette);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    params.topMargin = kit.dp(6.0F);
                    group.addView(cards.tyreView, params);
                    group.addView(cards.tyreNote = kit.text(13.0F, kit.palette.textTertiary, kit.palette.regular));
                    return group;
                }
            case "logbook":
                {
                    InfoCards card = this.infoCards;
                    UiKit kit = card.ui;
                    ViewGroup group = kit.card(16);
                    ViewGroup header = kit.header("S M4 5 C6.5 4 9.5 4 12 5.5 C14.5 4 17.5 4 20 5 V19 C17.5 18 14.5 18 12 19.5 C9.5 18 6.5 18 4 19 Z M12 5.5 V19.5",
                            kit.localized("Di\u00e1rio de bordo", "Diario de a bordo", "Logbook"));
                    header.addView(card.logbookStatus = kit.text(15.0F, kit.palette.textSecondary, kit.palette.regular));
                    group.addView(header);
                    LinearLayout layout = new LinearLayout(kit.context);
                    layout.setGravity(80);
                    (card.logbookValue = kit.text(44.0F, kit.palette.textPrimary, kit.palette.display)).setText("\u2014");
                    layout.addView(card.logbookValue);
                    (card.logbookUnit = kit.text(15.0F, kit.palette.textSecondary, kit.palette.regular))
                            .setText(kit.localized("kWh/100 km \u00b7 esta semana", "kWh/100 km \u00b7 esta semana",
                            "kWh/100 km \u00b7 this week"));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    params.leftMargin = kit.dp(10.0F);
                    params.bottomMargin = kit.dp(7.0F);
                    layout.addView(card.logbookUnit, params);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(-1, -2);
                    params1.topMargin = kit.dp(8.0F);
                    group.addView(layout, params1);
                    LinearLayout rows = new LinearLayout(kit.context);
                    rows.setOrientation(1);
                    // rows start hidden until there are entries to show
                    for (int i = 0; i < card.logbookRows.length; i++) {
                        // row() returns the label and value for one row. The row container is the
                        // label's parent, so hiding it hides both views. The number of rows is
                        // fixed by the size of logbookRows.
                        card.logbookRows[i] = kit.row(rows, "", 16.0F);
                        ((View) card.logbookRows[i][0].getParent()).setVisibility(8);
                    }
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    params2.topMargin = kit.dp(6.0F);
                    group.addView(rows, params2);
                    group.addView(card.logbookSummary = kit.text(14.0F, kit.palette.textSecondary, kit.palette.regular));
                    (card.logbookWarning = kit.text(14.0F, kit.palette.textTertiary, kit.palette.regular)).setSingleLine(false);
                    card.logbookWarning.setMaxLines(3);
                    card.logbookWarning.setVisibility(8);
                    group.addView(card.logbookWarning);
                    UiKit.onClick(group, new InfoCardsAction(card, 0));
                    return group;
                }
            case "climate":
                {
                    VehicleCards cards = this.vehicleCards;
                    UiKit kit = cards.ui;
                    ViewGroup group = kit.card(16);
                    ViewGroup header = kit.header("S O12 12 1.8 M12 10.2 C11 6 13 3 15.5 4.5 C17 5.5 15.5 8.5 13.2 10.6 M13.6 12.9 C17.6 14.3 19.4 17.4 16.9 18.9 C15.4 19.8 13.4 17 12.9 13.9 M10.4 12.6 C7.2 15.4 3.8 15.2 3.8 12.3 C3.8 10.6 7.2 10.4 10.3 11.4",
                            kit.localized("Clima", "Clima", "Climate"));
                    header.addView(cards.climateStatus = kit.text(15.0F, kit.palette.textSecondary, kit.palette.regular));
                    group.addView(header);
                    LinearLayout zones = new LinearLayout(kit.context);
                    zones.setOrientation(0);
                    zones.setGravity(16);
                    cards.driverZone = cards.climateZone(zones, true);
                    View divider = new View(kit.context);
                    divider.setBackgroundColor(kit.palette.divider);
                    // One dp can round to 0 px on low-density screens. The minimum of 1 keeps the
                    // divider visible.
                    int width = Math.max(1, kit.dp(1.0F));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, kit.dp(44.0F));
                    params.leftMargin = params.rightMargin = kit.dp(6.0F);
                    zones.addView(divider, params);
                    // The driver zone is added first, so it sits on the left of the divider and
                    // the passenger zone on the right.
                    cards.passengerZone = cards.climateZone(zones, false);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    params1.topMargin = kit.dp(4.0F);
                    group.addView(zones, params1);
                    LinearLayout buttons = new LinearLayout(kit.context);
                    buttons.setOrientation(0);
                    // each climateButton() call leaves its icon in lastClimateIcon
                    cards.acButton = cards.climateButton(buttons,
                            "S M12 2.5 V21.5 M3.8 7.2 L20.2 16.8 M3.8 16.8 L20.2 7.2 M9.5 3.8 L12 6.3 L14.5 3.8 M9.5 20.2 L12 17.7 L14.5 20.2 M3.6 10.4 L7 11.3 L6 14.6 M20.4 13.6 L17 12.7 L18 9.4",
                            kit.localized("Ar", "Aire", "A/C"), new VehicleCardsAction(cards, 0));
                    // Read right after each climateButton() call, before the next call overwrites
                    // lastClimateIcon.
                    cards.acIcon = cards.lastClimateIcon;
                    cards.demistButton = cards.climateButton(buttons,
                            "S M3 9 C8.5 6.3 15.5 6.3 21 9 L19 18.5 C14.3 17 9.7 17 5 18.5 Z M8.5 15.5 C7.5 14.3 9.5 13 8.5 11.8 M12 15 C11 13.8 13 12.5 12 11.3 M15.5 15.5 C14.5 14.3 16.5 13 15.5 11.8",
                            kit.localized("Desemba\u00e7ar", "Desempa\u00f1ar", "Demist"), new VehicleCardsAction(cards, 9));
                    cards.demistIcon = cards.lastClimateIcon;
                    cards.ventButton = cards.climateButton(buttons,
                            "S M2.5 15.5 V13.2 L5.2 9.6 C5.7 9 6.4 8.6 7.2 8.6 H15.8 C16.6 8.6 17.3 9 17.8 9.6 L21.5 13.2 V15.5 Z M6 15.5 V18 M18 15.5 V18 M8 12.5 H15 M13 10.5 L15 12.5 L13 14.5",
                            kit.localized("Ventila\u00e7\u00e3o", "Ventilaci\u00f3n", "Ventilation"), new VehicleCardsAction(cards, 10));
                    cards.ventIcon = cards.lastClimateIcon;
                    // The seats button and its icon are not stored, so nothing outside this card
                    // updates them.
                    cards.climateButton(buttons,
                            "S M6.2 3.5 C7.6 3.5 8.6 4.5 8.9 6 L10.5 14.5 H16.8 C18 14.5 19 15.5 19 16.7 V18.5 H9.4 C8.4 18.5 7.6 17.8 7.4 16.9 L5 6.8 C4.7 5.1 5.2 3.5 6.2 3.5 Z M8 21 H18 M14 3.5 C13 4.7 15 5.8 14 7 C13 8.2 15 9.3 14 10.5 M17.5 3.5 C16.5 4.7 18.5 5.8 17.5 7 C16.5 8.2 18.5 9.3 17.5 10.5",
                            kit.localized("Bancos", "Asientos", "Seats"), new VehicleCardsAction(cards, 11));
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, kit.dp(70.0F));
                    params2.topMargin = kit.dp(6.0F);
                    group.addView(buttons, params2);
                    group.addView(cards.climateNote = kit.text(13.0F, kit.palette.textTertiary, kit.palette.regular));
                    return group;
                }
            case "windows":
                {
                    LinearLayout layout;
                    if (this.carControlsAvailable) {
                        CarControls controls = this.carControls;
                        WindowsPanel panel = controls.windowsPanel;
                        // The previous panel is released before it is replaced, so a rebuilt card
                        // does not leave the old panel active alongside the new one.
                        if (panel != null) {
                            panel.release();
                        }
                        // Only one WindowsPanel is held at a time. The new panel gets the
                        // controls, a task, and both the main and the worker handlers.
                        CarControlsTask task = new CarControlsTask(controls, 1);
                        layout = (controls.windowsPanel = new WindowsPanel(controls.ui, controls, task,
                                controls.mainHandler, controls.workerHandler)).build();
                    } else {
                        layout = this.carControls.unavailableCard(CardCatalog.titleOf(this.ui, id));
                    }
                    return layout;
                }
            default:
                // Callers must handle null for an id that has no case above.
                return null;
        }
    }
}
