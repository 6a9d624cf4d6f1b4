package com.fenrilor.evsoundbyd.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

import app.InfoCards;
import app.ChargeCurveView;
import app.CommandTask;
import app.DashboardPanel;
import app.FaultTask;
import app.ClimateTarget;
import apps.AppLabels;
import control.ClimateCommandTask;
import core.AppClickListener;
import core.AppInfo;
import core.AppListener;
import core.AppLoader;
import core.NowCard;
import core.AppTapListener;
import core.HomeEditor;
import core.CardAction;
import core.ChargeSession;
import core.ChargeTracker;
import core.HomeEditorAction;
import core.ClimateController;
import core.ClimateState;
import core.DragPayload;
import core.EditBarAction;
import core.HomePage;
import core.ThemePopup;
import core.HomeState;
import core.IntentFactory;
import core.AppLongClickListener;
import core.MapIndicatorView;
import core.PageDots;
import core.Pricing;
import core.RunClickListener;
import core.WrapRow;
import data.FolderStore;
import format.NumberText;
import l.LocaleStrings;
import l.PollTask;
import launcher.AppItem;
import launcher.AppListListener;
import launcher.DockListener;
import launcher.DragConsumer;
import launcher.Drawables;
import launcher.Folder;
import launcher.FolderClickListener;
import launcher.FolderDragListener;
import launcher.FolderEntry;
import launcher.FolderListener;
import launcher.FolderNameEditorListener;
import launcher.FolderNameFocusListener;
import launcher.HomeReceiver;
import launcher.HomeClickListener;
import launcher.HomeConfig;
import launcher.HomeHost;
import launcher.HomeRole;
import launcher.HomeRunnable;
import launcher.HomeCallbacks;
import launcher.MediaBridge;
import launcher.MediaListener;
import launcher.PanelListener;
import launcher.Restrictions;
import launcher.SettingsListener;
import launcher.Theme;
import launcher.TouchTracker;
import launcher.UiKit;
import launcher.VehicleListener;
import mapping.StateOrdinals;
import o.PageSwipeLayout;
import o.QuickPanel;
import o.QuickPanelCallback;
import o.QuickPanelClick;
import o.QuickPanelDrag;
import o.SectionSlot;
import o.SettingsLongClick;
import o.SliderView;
import o.TileClick;
import o.WindowsPoller;
import strings.TextJoin;
import support.HomeKeyReceiver;
import ui.AlertState;
import ui.AppDrawer;
import ui.BatteryRing;
import ui.RootLayoutListener;
import ui.LayoutEditor;
import ui.CarControls;
import ui.CarControlsAction;
import ui.CarControlsTask;
import ui.CardBackground;
import ui.CarDevices;
import ui.DataStore;
import ui.PageEdgeDragListener;
import ui.PinnedRow;
import ui.HomeIntents;
import ui.IconView;
import ui.InfoCardsAction;
import ui.BrandBadge;
import ui.PagesView;
import ui.LayoutConfig;
import ui.LongPressAction;
import ui.MonthView;
import ui.SwipeHost;
import ui.ClimateApp;
import ui.ProgressLine;
import ui.ReloadTask;
import ui.RouteView;
import ui.ScreenshotTask;
import ui.PageTurnTask;
import ui.ThemeChoice;
import ui.ThemeDefaults;
import ui.TileClickListener;
import ui.TileLongClickListener;
import ui.TyreView;
import ui.VehicleCardsAction;
import ui.VehicleState;
import ui.WallpaperCache;
import ui.WallpaperTask;
import ui.WazeAction;
import ui.WindowsPanel;
import util.AppExecutors;
import util.PageChangeListener;
import util.RecentAppsTask;

/**
 * Home screen activity. It builds the launcher UI and receives app-list, vehicle, media, dock,
 * folder, panel and settings callbacks through the interfaces it implements.
 *
 * It rebuilds the screen when the theme or layout changes. The volatile fields make writes
 * visible across threads, such as tasks run on the executor.
 *
 * Its cards are refreshed on the main thread from the vehicle, media, app-list,
 * window and card data as its callbacks and polls deliver.
 */
public class HomeActivity extends Activity implements HomeHost, AppListListener, VehicleListener, MediaListener, DockListener, FolderListener, PanelListener, SettingsListener {
  /**
   * Built-in car functions that resolved on this head unit, with their icons, shared by every
   * instance of the activity. buildHomeScreen fills it on the first build and again only when the
   * UI language differs from cachedLanguage, so the package manager is not queried on every
   * rebuild of the views.
   */
  public static List cachedApps;
  /**
   * Language code the cachedApps labels were built for. Together with the null check on cachedApps
   * it decides whether buildHomeScreen resolves the list again.
   */
  public static String cachedLanguage = "";
  /**
   * The running home activity. onCreate sets it for everything except the preview subclass, and
   * onDestroy clears it only when it still points at this instance, so a newer activity created
   * before the old one is destroyed keeps the slot. Volatile so a write here is seen by readers on
   * any thread.
   */
  public static volatile HomeActivity instance;
  /**
   * The horizontal pager of card pages; null in clock mode, where setArrangeMode refuses to turn
   * on and setPage only records pageIndex.
   */
  public PagesView pagesView;
  // page-indicator dots along the bottom edge
  public PageDots pageDots;
  /**
   * Root of the map card, made by buildMapPanel; buildHomeScreen drops the reference before each
   * rebuild so no update reaches a view of the old tree.
   */
  public FrameLayout mapCardFrame;
  /**
   * Edge views that turn the page while a card is dragged; updateEditControls shows both only
   * while dragEnabled is set and hides them otherwise.
   */
  public View leftDropZone;
  /**
   * Frame of the phone card, set by createCard("phone").
   */
  public FrameLayout phoneCard;
  public View rightDropZone;
  public LinearLayout mainColumn;
  public FrameLayout mapExtraFrame;
  public FrameLayout rightFrame;
  /**
   * Latest car poll, written on the main thread by the block loadData posts. The refresh methods
   * read it and fall back to it when the detailed values lack a reading.
   */
  public BydVehicle.Snapshot vehicleSnapshot;
  /**
   * Header button that opens the car functions sheet; refreshModeState hides it while the current
   * page already shows a "functions" card.
   */
  public LinearLayout carFunctionsButton;
  public FrameLayout musicOverlay;
  /**
   * Latest detailed readings from carDetails, set together with vehicleSnapshot. refreshStatusCard
   * passes them on only when their timestamp is under a minute old, while refreshDisplay uses them
   * whenever present.
   */
  public BydDetails.Values bydValues;
  /**
   * Index of the page being shown. buildHomeScreen clamps it to the current page count, and
   * refreshModeState reads it to pick the sections that count as active.
   */
  public volatile int pageIndex;
  public LinearLayout mapExtraRow;
  /**
   * Climate reading from climateController, replaced on every loadData; updateClimateControls
   * colours the pinned row's climate icons from it.
   */
  public ClimateState climateState;
  /**
   * Set by refreshModeState to whether settings.indexOf("charge") finds a "charge" section (a
   * result of 0 or more), not to whether data has arrived.
   */
  public volatile boolean dataLoaded;
  public LinearLayout mapPanelBody;
  public LinearLayout bottomBar;
  /**
   * Arrange mode, in which cards can be dragged between slots. Only setArrangeMode turns it on;
   * buildHomeScreen forces it off in clock mode. It decides whether the edit bar and the edge drop
   * zones show.
   */
  public boolean dragEnabled;
  public LinearLayout bottomRow;
  /**
   * Open theme popup, or null. recreateHome reads its strip scroll before rebuilding, so a popup
   * reopened after the rebuild keeps its horizontal position.
   */
  public ThemePopup themePopup;
  public MapIndicatorView mapIndicator;
  /**
   * Set when the theme popup was opened from the home editor. Closing the popup through
   * setPopupVisible then reopens the editor once and clears the flag.
   */
  public boolean reopenEditor;
  public TextView titleText;
  public ChargeTracker chargeTracker;
  public View themeButton;
  public TextView routeLeftText;
  public View editButton;
  public TextView batteryText;
  /**
   * The folder overlay currently inside appsPanel, or null; removeOverlay detaches it and clears
   * this field.
   */
  public FrameLayout folderOverlay;
  /**
   * Background thread for car reads, bridge calls and commands. onCreate starts it before
   * buildHomeScreen, because the car controls and quick panel are handed workerHandler; onDestroy
   * quits it after unregistering the receivers.
   */
  public HandlerThread workerThread;
  public TextView speedText;
  /**
   * Id of the folder whose overlay is open. rebuildAppGrid reopens that folder after redrawing the
   * grid and forgets the id when the folder is gone.
   */
  public String openFolderId;
  public Handler workerHandler;
  /**
   * Saved drawer order and grid sizes. handleTileDrag rewrites the order and saves it;
   * rebuildAppGrid sorts the drawer by it.
   */
  public LayoutConfig layoutConfig;
  public TextView hintText;
  /**
   * Loads the launchable apps; recreateHome clears its cache before rebuilding and reloads through
   * it once the activity is initialized.
   */
  public AppLoader appLoader;
  public boolean isEditMode;
  public MediaBridge mediaBridge;
  /**
   * Container of the recent apps card, replaced by each createRecentRow: a WrapRow in the wide
   * layout, a plain LinearLayout otherwise.
   */
  public ViewGroup recentsContainer;
  public AppListener appListener;
  /**
   * Grid container of the "apps" card, replaced each time that card is built; rebuildRecentGrid
   * fills it and returns early while it is null.
   */
  public LinearLayout appsContainer;
  public ClimateController climateController;
  public FrameLayout appsPanel;
  /**
   * When non-null, updateDrivingState uses this value instead of the speed-based
   * touchState.moving.
   */
  public Boolean movingOverride;
  /**
   * Used for the media volume readout and steps; each call made on it in this class is wrapped in
   * a catch.
   */
  public AudioManager audioManager;
  public FrameLayout carFunctionsFrame;
  /**
   * Charging flag copied from the detailed values on each loadData.
   */
  public boolean isCharging;
  public FrameLayout backPanel;
  /**
   * Set after onCreate's first build and app load. Until then recreateHome does not reload the
   * apps, since onCreate does it itself right after building.
   */
  public boolean initialized;
  public Context appContext;
  public FrameLayout drawerPanel;
  public FrameLayout editPanel;
  public FrameLayout rootFrame;
  public FrameLayout overlayFrame;
  public ImageView backgroundImage;
  /**
   * Whether the drawer grid has been built for the current view tree. buildHomeScreen clears it
   * and rebuildAppGrid sets it, so opening the apps panel rebuilds the grid only when it is not
   * yet built.
   */
  public boolean appGridShown;
  public TextView clockText;
  /**
   * Colours and typefaces loaded by Theme.load in buildHomeScreen; refreshWallpaperIfChanged
   * compares its signature with a freshly loaded one.
   */
  public Theme theme;
  public TextView dateText;
  /**
   * View factory bound to the current theme and locale, replaced on every buildHomeScreen; the
   * card models get it when they are constructed.
   */
  public UiKit ui;
  public TextView trackText;
  /**
   * Home layout parsed from the "home" preferences on each build: pages, the section in each slot,
   * skin, wallpaper, clock mode and the pinned row.
   */
  public HomeConfig settings;
  public IconView wifiIcon;
  /**
   * Card model made per view tree; createCard asks it for card views and the refresh methods write
   * into the views it keeps.
   */
  public DashboardPanel vehicleCards;
  public IconView bluetoothIcon;
  /**
   * Card model for the charging, clock, route and logbook cards, made per view tree like
   * vehicleCards.
   */
  public InfoCards infoCards;
  public VehicleState cardData;
  public IconView signalIcon;
  public AlertState alert;
  /**
   * Model of the "now" card. Its cardView stays null until that card is built, and
   * refreshStatusCard leaves the card alone while it is null.
   */
  public NowCard nowCard;
  public IconView notificationIcon;
  /**
   * Row of pinned shortcuts; updateClimateControls and updateVolumeDisplay write values into it by
   * key.
   */
  public PinnedRow pinnedRow;
  /**
   * Now-playing chip in the header. It starts hidden; refreshModeState hides it while a music card
   * is on the page, and the status banner hides it whenever the banner shows.
   */
  public LinearLayout nowPlayingChip;
  /**
   * The card code treats this flag as "moving". It is volatile because it is read without a
   * lock.
   * Volatile so that a write from one thread is visible to readers on another without extra
   * locking.
   */
  public volatile boolean moving;
  /**
   * Battery ring of the "car" card. updateVehicleStatus returns at once while it is null, which is
   * the case whenever no "car" card exists in the current tree.
   */
  public BatteryRing batteryRing;
  /**
   * Open home editor, or null; refreshWallpaperIfChanged skips its rebuild while one is open.
   */
  public HomeEditor homeEditor;
  public TextView socText;
  public LayoutEditor layoutEditor;
  public AppLabels appLabels;
  public TextView rangeText;
  /**
   * True between onResume and onPause. buildHomeScreen starts the "waze" poll only when it is set
   * and passes it to settings.rowKeys.
   */
  public volatile boolean resumed;
  /**
   * Folders and their member keys, loaded in onCreate; handleTileDrag edits and saves it, and
   * rebuildAppGrid reads it to group the drawer.
   */
  public FolderStore folderStore;
  /**
   * True only when the car's bodywork device class could be loaded in onCreate. The "carctl",
   * "waze" and "windows" cards fall back to an unavailable card while it is false.
   */
  public volatile boolean carControlsAvailable;
  /**
   * Set in onCreate; showQuickPanel does nothing while it is false.
   */
  public volatile boolean quickPanelEnabled;
  public TextView outTempText;
  /**
   * Turns on the side drop zones that reorder tiles in computeDropSide, the saved drawer order and
   * grid sizes in rebuildAppGrid, and dragging folder tiles. Set in onCreate.
   */
  public volatile boolean dropEnabled;
  public TextView gearText;
  public volatile boolean polling;
  public CarDevices carDevices;
  public IconView tertiaryIcon;
  public FrameLayout popupFrame;
  public TextView odoText;
  /**
   * Answer of the bridge's "trips" call, kept until a later non-null answer; it feeds the logbook
   * card and the trip-ended status.
   */
  public JSONObject tripJson;
  public CarControls carControls;
  public TextView readyBadge;
  /**
   * Answer of the bridge's "nav" call. Its "on" flag switches the map card to the route bar and
   * adds the arrival line to the status card.
   */
  public JSONObject navJson;
  public QuickPanel quickPanel;
  public ImageView albumArt;
  /**
   * Answer of the bridge's "quick" call. Its "vol" value becomes currentVolume, and the whole
   * object goes to bindDetails and the status card.
   */
  public JSONObject detailsJson;
  public DataStore dataStore;
  public TextView trackTitle;
  /**
   * Pending destination suggestion, replaced whenever a nav answer arrives and cleared by
   * reloadData; refreshStatusCard withholds it while moving.
   */
  public JSONObject pendingJson;
  public SwipeHost contentHost;
  public TextView trackArtist;
  public JSONObject chargeJson;
  public LinearLayout pinnedRowView;
  public TextView musicSource;
  /**
   * Energy price read on the worker from the "kwh_price" preference, 0 when unset. Pricing.cost
   * uses it for the cost lines, which appear only for a cost above 0.
   */
  public volatile double pricePerKwh;
  public AppDrawer appDrawer;
  public TextView musicMessage;
  public LinearLayout navChip;
  public ImageView musicSourceIcon;
  public TextView navText;
  public IconView playButton;
  public IconView navIcon;
  public FrameLayout quickPanelLayer;
  /**
   * Play state as tracked here; the "toggle" action flips it together with the play icon.
   */
  public boolean mediaPlaying;
  public FrameLayout dataLayer;
  public ProgressLine musicProgress;
  public TextView toastText;
  /**
   * The tracker's current charge session. saveChargeSession writes it to preferences when its tick
   * flag is set.
   */
  public ChargeSession chargeSession;
  public LinearLayout musicControls;
  /**
   * Time of the last saved charge session; loadData saves again only after more than 60 s.
   */
  public long chargeSavedAt;
  /**
   * Touch and motion state. downTime starts at -1, and loadData sets its moving flag from the
   * speed.
   */
  public final TouchTracker touchState;
  public final HomeCallbacks swipeCallbacks;
  public final HomeCallbacks drawerCallbacks;
  /**
   * Ids of the sections on the current page. refreshModeState builds a new set and swaps the
   * reference, so a reader never sees a half-filled set; hasAny copies the reference once for the
   * same reason.
   */
  public volatile HashSet activeModes;
  public Locale locale;
  /**
   * Handler on the main looper; work posted from the worker and the executor comes back to the UI
   * thread through it.
   */
  public final Handler mainHandler;
  /**
   * Single-thread executor, so wallpaper loads and picked-image copies run one at a time in
   * submission order; onDestroy shuts it down.
   */
  public final ExecutorService executor;
  /**
   * Clock text last written. updateClock returns early when the formatted time equals it, and
   * buildHomeScreen clears it so the new clock views get filled.
   */
  public String shownTime;
  /**
   * Package of the navigation app the route bar opens; empty while no route is on.
   */
  public String navPackage;
  /**
   * Package of the current media source; while empty, openMedia falls back to the built-in media
   * function.
   */
  public String mediaPackage;
  public String phonePackage;
  /**
   * Launchable apps as AppItems. The drawer grid, the "apps" card and findAppEntry read it, and
   * the drawer title shows its size.
   */
  public List recentApps;
  /**
   * Apps by key; openMedia looks up mediaPackage here, and buildHomeScreen hands a copy to
   * RecentAppsTask.
   */
  public final HashMap appIndexMap;
  /**
   * Built-in car functions, taken from cachedApps; launchAppById, the car functions sheet, the
   * functions card and the phone card read it.
   */
  public List allApps;
  /**
   * Timestamps of the last update of each kind; -1 means none. buildHomeScreen and
   * updateDrivingState reset some of them to -1 to force the next update of that kind.
   */
  public long dragStartTime;
  public long lastTapTime;
  public long lastTireUpdate;
  public long lastClimateUpdate;
  public long lastChargeUpdate;
  public long lastTripUpdate;
  public long lastEnergyUpdate;
  public long lastMediaUpdate;
  public long lastClockUpdate;
  /**
   * Last time loadData called the bridge; a silent poll calls it again only after more than 10 s.
   */
  public long lastPollTime;
  public long lastLayoutUpdate;
  /**
   * Texts last written, compared before writing so an unchanged value does not touch the view;
   * buildHomeScreen clears them together with the views.
   */
  public String lastRangeText;
  public String lastSocText;
  public String lastSpeedText;
  /**
   * Item count and container width the recent grid was last built for, as "count|width"; an equal
   * key skips the rebuild.
   */
  public String gridKey;
  /**
   * Kind of banner last shown: "", "sugg" or "chg". The banner icon path is set only when this
   * changes.
   */
  public String lastBannerState;
  public int lastBatteryLevel;
  /**
   * Live trip from the bridge's "tripc" call. It starts as an empty object, so the length() checks
   * in buildHomeScreen and loadData need no null test.
   */
  public JSONObject liveTripJson;
  /**
   * Volume value in percent, -1 while unknown. It comes from the "quick" answer or from
   * adjustVolume, which starts from 80 when it is unknown.
   */
  public int currentVolume;
  /**
   * Broadcast receivers, registered in onCreate for package changes, time ticks and the closing of
   * system dialogs, and unregistered in onDestroy.
   */
  public final HomeReceiver packagesReceiver;
  public final HomeReceiver timeReceiver;
  // chaves na ordem de exibição atual (grade plana) — base da reordenação
  // por arraste.
  public final ArrayList dragOrder;
  public final HomeKeyReceiver closeDialogsReceiver;
  /**
   * Refresh task; scheduleRefresh removes a queued copy before posting, and onPause removes it.
   */
  public final HomeRunnable updateRunnable;
  /**
   * Hides the toast; showToast reposts it for each message.
   */
  public final HomeRunnable hideToastRunnable;
  public TextView currentText;

  /**
   * Sets every timestamp and cached value to its "none" state (-1 or empty) so the first refresh
   * of each kind writes. The Handler is tied to the main looper explicitly, and the receivers and
   * runnables are built here once and reused across every rebuild of the views.
   */
  public HomeActivity() {
    TouchTracker state = new TouchTracker();
    state.downTime = -1L;
    touchState = state;
    swipeCallbacks = new HomeCallbacks(this);
    drawerCallbacks = new HomeCallbacks(this);
    activeModes = new HashSet<>();
    locale = Locale.getDefault();
    mainHandler = new Handler(Looper.getMainLooper());
    executor = Executors.newSingleThreadExecutor();
    shownTime = "";
    navPackage = "";
    mediaPackage = "";
    phonePackage = "";
    recentApps = new ArrayList<>();
    appIndexMap = new HashMap<>();
    allApps = new ArrayList<>();
    dragStartTime = -1L;
    lastTapTime = -1L;
    lastTireUpdate = -1L;
    lastClimateUpdate = -1L;
    lastChargeUpdate = -1L;
    lastTripUpdate = -1L;
    lastEnergyUpdate = -1L;
    lastMediaUpdate = -1L;
    lastClockUpdate = -1L;
    lastPollTime = -1L;
    lastLayoutUpdate = -1L;
    lastRangeText = "";
    lastSocText = "";
    lastSpeedText = "";
    gridKey = "";
    lastBannerState = "";
    lastBatteryLevel = -1;
    liveTripJson = new JSONObject();
    currentVolume = -1;
    packagesReceiver = new HomeReceiver(this, 0);
    timeReceiver = new HomeReceiver(this, 1);
    dragOrder = new ArrayList<>();
    closeDialogsReceiver = new HomeKeyReceiver(this, 2);
    updateRunnable = new HomeRunnable(this, 3);
    hideToastRunnable = new HomeRunnable(this, 4);
  }

  /**
   * Returns true when any key names a section on the current page. The field is read once into a
   * local, so a swap by refreshModeState during the loop cannot mix two sets. With no keys it
   * returns false; for example ("map", "now") against {"now", "clock"} returns true.
   */
  public final boolean hasAny(String... keys) {
    HashSet set = activeModes;
    for (String key : keys) {
      if (set.contains(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Shows a message for 2.5 s. Removing the pending hide before posting a new one restarts the
   * timer, so a second toast within 2.5 s is not cut short by the first one's timer. Does nothing
   * before the toast view exists.
   */
  public final void showToast(String message) {
    if (toastText == null) {
      return;
    }
    toastText.setText(message);
    toastText.setVisibility(View.VISIBLE);
    mainHandler.removeCallbacks(hideToastRunnable);
    mainHandler.postDelayed(hideToastRunnable, 2500L);
  }

  /**
   * Opens the notification shade unless Restrictions blocks "notifications" for the application
   * context.
   */
  public final void expandNotifications() {
    if (Restrictions.isBlocked("notifications", appContext)) {
      return;
    }
    // The status bar service has no public API for this, so it is called by reflection.
    try {
      // The service is fetched by name; when the platform returns none, nothing happens.
      Object statusBar = getSystemService("statusbar");
      if (statusBar != null) {
        statusBar.getClass().getMethod("expandNotificationsPanel", null).invoke(statusBar, null);
      }
    } catch (Throwable e) {
      // Any failure, a missing method or a refused call included, is only logged.
      Log.i("EvsHome", "notifica\u00e7\u00f5es: " + e);
    }
  }

  /**
   * Any skin value other than "skin", null included, counts as the standard mode, which adds text
   * shadows, the wallpaper image and the sheet tint.
   */
  public final boolean isStandardMode() {
    return !"skin".equals(settings.skin);
  }

  /**
   * Starts an activity and catches every Throwable, so a missing target or a refused start only
   * logs a warning; callers cannot tell whether it started.
   */
  public final void startSafely(Intent intent) {
    try {
      startActivity(intent);
    } catch (Throwable e) {
      Log.w("EvsHome", "abrir " + intent, e);
    }
  }

  /**
   * Opens the stock launcher activity by its component name through startSafely, so on a unit
   * without it nothing happens beyond a log line.
   */
  public final void openStockLauncher() {
    startSafely(new Intent("android.intent.action.MAIN")
        .setComponent(ComponentName.unflattenFromString("com.android.launcher3/com.android.launcher3.Launcher"))
        .addFlags(270532608).putExtra("from", "Navbar"));
  }

  /**
   * Opens a folder as a full-screen overlay. Map values are looked up with the entries of
   * entry.keys; keys with no AppItem still take a cell.
   */
  public final void showFolder(FolderEntry entry, HashMap appsByKey) {
    // An overlay left from an earlier folder is removed first, so at most one folder overlay sits
    // in appsPanel.
    removeOverlay();
    Folder folder = entry.folder;
    // Remembered so that rebuildAppGrid can open this folder again after the grid is redrawn.
    openFolderId = folder.id;
    FrameLayout overlay = new FrameLayout(this);
    overlay.setBackgroundColor(theme.scrimColor);
    // The overlay is clickable, so a tap outside the panel is taken by its listener instead of
    // reaching the grid below.
    overlay.setClickable(true);
    overlay.setOnClickListener(new HomeClickListener(this, 14));
    // Drags that end over the overlay but outside the panel go to this listener; the hint added
    // below tells the user that dropping there takes an app out.
    overlay.setOnDragListener(new FolderDragListener(this, folder, 0));
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(1);
    // OR-ing 0xff000000 makes the panel colour fully opaque, and the border is at least 1 px even
    // when 1 dp rounds to 0.
    panel.setBackground(Drawables.rounded(theme.panelColor | 0xff000000, this.ui.dp(22.0F), Math.max(1, this.ui.dp(1.0F)), theme.border));
    panel.setPadding(this.ui.dp(20.0F), this.ui.dp(14.0F), this.ui.dp(20.0F), this.ui.dp(14.0F));
    panel.setClickable(true);
    // The panel has its own drag listener, separate from the overlay's, so drops inside the box
    // are handled apart from drops outside it.
    panel.setOnDragListener(new DragConsumer());
    LinearLayout header = new LinearLayout(this);
    // Gravity 16 is CENTER_VERTICAL.
    header.setGravity(16);
    EditText text = new EditText(this);
    text.setSingleLine(true);
    text.setTextSize(2, 22.0F);
    text.setTextColor(theme.textPrimary);
    text.setHintTextColor(theme.textTertiary);
    text.setTypeface(theme.regular);
    text.setHint(pickLocalized("Pasta", "Carpeta", "Folder"));
    text.setText(folder.name);
    text.setBackground(Drawables.rounded(theme.fieldColor, this.ui.dp(12.0F), Math.max(1, this.ui.dp(1.0F)), theme.border));
    text.setPadding(this.ui.dp(14.0F), this.ui.dp(6.0F), this.ui.dp(14.0F), this.ui.dp(6.0F));
    // 6 is IME_ACTION_DONE, so the keyboard shows a done key whose action reaches
    // FolderNameEditorListener.
    text.setImeOptions(6);
    // Folder names are capped at 24 characters as they are typed.
    text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
    text.setOnEditorActionListener(new FolderNameEditorListener(this, folder));
    text.setOnFocusChangeListener(new FolderNameFocusListener(this, folder, text));
    header.addView(text, new LinearLayout.LayoutParams(0, this.ui.dp(50.0F), 1.0F));
    LinearLayout.LayoutParams ungroupParams = new LinearLayout.LayoutParams(-2, this.ui.dp(46.0F));
    ungroupParams.leftMargin = this.ui.dp(12.0F);
    header.addView(this.ui.button(pickLocalized("Desfazer pasta", "Deshacer carpeta", "Ungroup"),
        "S M3.5 7 C3.5 6 4.2 5.2 5.2 5.2 H9.5 L11.5 7.3 H18.8 C19.8 7.3 20.5 8 20.5 9 V17.5 C20.5 18.5 19.8 19.2 18.8 19.2 H5.2 C4.2 19.2 3.5 18.5 3.5 17.5 Z",
        false, new FolderClickListener(this, folder, 1)), ungroupParams);
    LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-2, this.ui.dp(46.0F));
    closeParams.leftMargin = this.ui.dp(10.0F);
    header.addView(this.ui.button(pickLocalized("Fechar", "Cerrar", "Close"), "S M6 6 L18 18 M18 6 L6 18", true, new HomeClickListener(this, 15)),
        closeParams);
    panel.addView(header);
    Theme colors = theme;
    TextView hint = ui.label(14.0F, colors.textSecondary, colors.regular);
    hint.setText(pickLocalized("Arraste um app para fora do quadro para tirar da pasta",
        "Arrastra una app fuera del recuadro para sacarla de la carpeta",
        "Drag an app out of the box to take it out of the folder"));
    LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
    hintParams.topMargin = this.ui.dp(8.0F);
    panel.addView(hint, hintParams);
    // Apps are laid out in rows of six.
    LinearLayout row = null;
    int i = 0;
    List appKeys;
    while (true) {
      appKeys = entry.keys;
      if (i >= appKeys.size()) {
        break;
      }
      // A new row starts at every sixth key: indexes 0, 6, 12 and so on.
      if (i % 6 == 0) {
        row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, this.ui.dp(124.0F));
        rowParams.topMargin = this.ui.dp(8.0F);
        panel.addView(row, rowParams);
      }
      AppItem app = (AppItem) appsByKey.get(appKeys.get(i));
      row.addView(app == null ? new View(this) : createAppTile(app, 60, folder.id), new LinearLayout.LayoutParams(0, -1, 1.0F));
      i++;
    }
    // Example: 8 keys leave 8 % 6 = 2 tiles in the last row, so the loop below adds 4 blanks; 12
    // keys give 0 and it adds none. With no keys row stays null and nothing is added.
    if (row != null) {
      // Fill the last row with empty cells so tiles keep their width.
      for (int cell = appKeys.size() % 6; cell > 0 && cell < 6; cell++) {
        row.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1.0F));
      }
    }
    // The panel is 900 dp wide and centred (17 is CENTER); its height follows its rows.
    overlay.addView(panel, new FrameLayout.LayoutParams(this.ui.dp(900.0F), -2, 17));
    // The overlay lives inside appsPanel, so it hides with the panel, and closing the panel
    // through showAppsPanel(false) removes it.
    appsPanel.addView(overlay, UiKit.matchParent());
    // Kept so removeOverlay can remove this overlay later.
    folderOverlay = overlay;
  }

  /**
   * With no known media package the built-in "media" function opens. A package found in
   * appIndexMap goes through launchAndRecord and enters the recent list; any other package starts
   * from its launch intent with FLAG_ACTIVITY_NEW_TASK and is not recorded; a package with no
   * launch intent does nothing.
   */
  public final void openMedia() {
    if (mediaPackage.isEmpty()) {
      launchAppById("media");
      return;
    }
    AppItem app = (AppItem) appIndexMap.get(mediaPackage);
    if (app != null) {
      launchAndRecord(app.component);
    } else {
      Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(mediaPackage);
      if (launchIntentForPackage != null) {
        startSafely(launchIntentForPackage.addFlags(268435456));
      }
    }
  }

    /**
     * Builds and opens the quick panel: a dimmed scrim, then a card with a header, volume and
     * brightness sliders and a grid of tiles from QuickPanel.TILES, which slides down from above
     * the top edge while the scrim fades in.
     */
    public final void showQuickPanel() {
        // The preview subclass never shows the quick panel.
        if (!quickPanelEnabled || quickPanel == null || this instanceof HomePreviewActivity) {
            return;
        }
        setArrangeMode(false);
        View apps = appsPanel;
        // Arrange mode and the apps panel are closed first, so they never stay on screen with the
        // quick panel.
        if (apps != null && apps.getVisibility() == View.VISIBLE) showAppsPanel(false);
        QuickPanel panel = quickPanel;
        // The panel is built only when it is not already open, so a second call while it is
        // showing does nothing.
        if (!panel.open) {
            panel.open = true;
            CarControls controls = panel.controls;
            // The controls' listener is set on every opening so it belongs to this build of the
            // panel.
            controls.listener = new QuickPanelCallback(panel, 0);

            UiKit ui = panel.ui;
            Theme colors = ui.theme;
            FrameLayout root = panel.root;
            // Views and the tile maps from a previous opening are cleared before the card is
            // rebuilt, so no stale tile stays reachable by key.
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
            // A light theme gets a white card; a dark one blends the background 5% towards white.
            int rgb = colors.light ? 0xFFFFFF : Theme.blend(colors.background, 0xFFFFFF, 0.05);
            ViewGroup panelCard = panel.card = ui.card(20);
            // 0xFF000000 makes the card colour opaque, and the border is at least 1 px.
            panelCard.setBackground(Drawables.rounded(0xFF000000 | rgb, ui.dp(26.0f), Math.max(1, ui.dp(1.0f)), colors.border));
            // eat touches so a tap on the panel's padding / gaps doesn't reach the dismissing scrim
            panelCard.setClickable(true);

            LinearLayout header = new LinearLayout(context);
            header.setGravity(Gravity.CENTER_VERTICAL);
            IconView icon = new IconView(context, "S M6 4 V20 M12 4 V20 M18 4 V20 | F O6 14.5 2.2 O12 8.5 2.2 O18 16.5 2.2", colors.accent);
            icon.inset = 0.06f;
            header.addView(icon, new LinearLayout.LayoutParams(ui.dp(26.0f), ui.dp(26.0f)));
            TextView title = ui.label(20.0f, colors.textPrimary, colors.medium);
            title.setText(ui.pick("Atalhos r\u00e1pidos", "Atajos r\u00e1pidos", "Quick settings"));
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            titleParams.leftMargin = ui.dp(10.0f);
            header.addView(title, titleParams);
            TextView sub = ui.label(14.0f, colors.textTertiary, colors.regular);
            sub.setText(ui.pick("O painel da BYD continua na borda de cima", "El panel de BYD sigue en el borde superior", "BYD's panel stays on the top edge"));
            header.addView(sub);
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44.0f));
            closeParams.leftMargin = ui.dp(12.0f);
            header.addView(ui.button(null, "S M5 15 L12 8 L19 15", false, new QuickPanelClick(panel, 1)), closeParams);

            // A one-element array is a mutable cell the header's touch listener can keep between
            // touch events.
            final float[] dragDY = new float[1];
            header.setOnTouchListener(new QuickPanelDrag(panel, dragDY));

            panelCard.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48.0f)));

            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.HORIZONTAL);
            // The body is 470 dp tall in portrait and 330 dp in landscape.
            int bodyH = ui.dp(portrait ? 470.0f : 330.0f);
            LinearLayout.LayoutParams lpCol = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bodyH);
            lpCol.topMargin = ui.dp(12.0f);
            panelCard.addView(body, lpCol);

            AudioManager audioManager = panel.audioManager;
            // The volume slider's maximum is the music stream's maximum, at least 1; without an
            // audio manager it falls back to 15.
            int mediaMax = audioManager == null ? 15 : Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            String vol = ui.pick("Volume", "Volumen", "Volume");
            SliderView volumeSlider = new SliderView(ui.context, colors, mediaMax,
                    "S M4 9.5 H7.5 L12 5.5 V18.5 L7.5 14.5 H4 Z M15.5 9 C16.4 9.8 16.9 10.9 16.9 12 C16.9 13.1 16.4 14.2 15.5 15 M18 6.5 C19.6 7.9 20.5 9.9 20.5 12 C20.5 14.1 19.6 16.1 18 17.5",
                    vol);
            panel.volumeSlider = volumeSlider;
            volumeSlider.listener = new QuickPanelCallback(panel, 1);
            String bri = ui.pick("Brilho", "Brillo", "Brightness");
            // Brightness runs from 0 to 255.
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
            // Mode 0 is MODE_PRIVATE; the same "home" preferences hold the layout, theme, charge
            // session and recent list.
            SharedPreferences prefs = panel.ui.context.getSharedPreferences("home", 0);
            // The "esc_tile" switch defaults to off.
            boolean escEnabled = prefs.getBoolean("esc_tile", false);
            ArrayList<String> tileList = new ArrayList<>();
            // the ESC tile only shows when it was switched on
            for (String k : QuickPanel.TILES) if (escEnabled || !"esc".equals(k)) tileList.add(k);
            String[] tileKeys = tileList.toArray(new String[0]);
            // Four tiles per row in portrait, seven in landscape.
            int perRow = portrait ? 4 : 7;
            LinearLayout row = null;
            for (int i = 0; i < tileKeys.length; i++) {
                if (i % perRow == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams trLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                    // Only rows after the first get a top gap.
                    if (i > 0) trLp.topMargin = ui.dp(10.0f);
                    grid.addView(row, trLp);
                }
                String key = tileKeys[i];
                LinearLayout tile = new LinearLayout(context);
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setGravity(Gravity.CENTER);
                tile.setPadding(ui.dp(6.0f), ui.dp(6.0f), ui.dp(6.0f), ui.dp(6.0f));
                Theme tileTheme = ui.theme;
                tile.setBackground(Drawables.rounded(tileTheme.tileColor, ui.dp(18.0f), 0, 0));
                // Keys with a drawing of their own get it here; any other key takes its icon from
                // CarControls.iconFor.
                IconView tileIcon = new IconView(context, switch (key) {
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
                }, tileTheme.textPrimary);
                tileIcon.inset = 0.06f;
                tile.addView(tileIcon, new LinearLayout.LayoutParams(ui.dp(30.0f), ui.dp(30.0f)));
                TextView tileLabel = ui.label(14.0f, tileTheme.textPrimary, tileTheme.medium);
                tileLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                // A key with no entry here shows the key itself as its label.
                String label = switch (key) {
                    case "bt" -> "Bluetooth";
                    case "wifi" -> "Wi-Fi";
                    case "mute" -> ui.pick("Mudo", "Silencio", "Mute");
                    case "screen" -> ui.pick("Tela OFF", "Pantalla OFF", "Screen off");
                    case "dark" -> ui.pick("Claro/escuro", "Claro/oscuro", "Light/dark");
                    case "data" -> ui.pick("Dados m\u00f3veis", "Datos m\u00f3viles", "Mobile data");
                    case "esc" -> "ESC";
                    case "energy" -> ui.pick("Energia", "Energ\u00eda", "Energy");
                    case "windows" -> ui.pick("Vidros", "Ventanillas", "Windows");
                    case "lightOn" -> ui.pick("Luz interna ON", "Luz interior ON", "Interior light ON");
                    case "lightOff" -> ui.pick("Luz interna OFF", "Luz interior OFF", "Interior light OFF");
                    case "defrostRear" -> ui.pick("Desemb. traseiro", "Desemp. trasero", "Rear demister");
                    case "seat1" -> ui.pick("Posi\u00e7\u00e3o 1", "Posici\u00f3n 1", "Position 1");
                    case "seat2" -> ui.pick("Posi\u00e7\u00e3o 2", "Posici\u00f3n 2", "Position 2");
                    case "seat3" -> ui.pick("Posi\u00e7\u00e3o 3", "Posici\u00f3n 3", "Position 3");
                    case "seatAdjust" -> ui.pick("Ajuste dos bancos", "Ajuste de asientos", "Seat adjustment");
                    case "heatL" -> ui.pick("Aquec. motorista", "Calef. conductor", "Driver heat");
                    case "heatR" -> ui.pick("Aquec. passageiro", "Calef. pasajero", "Passenger heat");
                    case "ventL" -> ui.pick("Vent. motorista", "Vent. conductor", "Driver vent");
                    case "ventR" -> ui.pick("Vent. passageiro", "Vent. pasajero", "Passenger vent");
                    default -> key;
                };
                tileLabel.setText(label);
                LinearLayout.LayoutParams tileLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tileLabelParams.topMargin = ui.dp(4.0f);
                tile.addView(tileLabel, tileLabelParams);
                TextView tileValue = ui.label(12.0f, tileTheme.textSecondary, tileTheme.regular);
                tileValue.setGravity(Gravity.CENTER_HORIZONTAL);
                tileValue.setText("");
                tile.addView(tileValue, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tile.setOnClickListener(new TileClick(panel, key, 8));
                // Tiles and their value lines are kept by key in the panel's maps, so they can be
                // reached by key after the build.
                panel.tiles.put(key, tile);
                panel.tileValues.put(key, tileValue);
                // A key with a settings page (an id above 0) also opens that page on long press;
                // other tiles have no long-press action.
                int pageId = Drawables.settingsPageFor(key);
                if (pageId > 0) tile.setOnLongClickListener(new SettingsLongClick(controls, pageId));
                LinearLayout.LayoutParams trL = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                // Every tile but the first in its row gets a 10 dp left gap.
                if (i % perRow > 0) trL.leftMargin = ui.dp(10.0f);
                row.addView(tile, trL);
            }
            // pad the last row with empty cells so its tiles keep the same width
            if (row != null) for (int cell = tileKeys.length % perRow; cell > 0 && cell < perRow; cell++) {
                // Example: with 9 keys and 7 per row, 9 % 7 = 2 tiles sit in the last row, so this
                // runs 5 times; a full last row gives 0 and it does not run. Each blank gets the
                // same 10 dp gap as a tile.
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                sp.leftMargin = ui.dp(10.0f);
                row.addView(new View(context), sp);
            }

            FrameLayout.LayoutParams lpPanel = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
            lpPanel.leftMargin = lpPanel.rightMargin = ui.dp(16.0f);
            lpPanel.topMargin = ui.dp(10.0f);
            // The card spans the width less 16 dp on each side and sits 10 dp below the top.
            root.addView(panel.card, lpPanel);
            root.setVisibility(View.VISIBLE);
            // Alpha starts at 0 so the fade-in begins from fully transparent.
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(220L).setInterpolator(new DecelerateInterpolator()).start();
            // The card starts 420 dp above its place and animates down over the same 220 ms as the
            // scrim.
            panel.card.setTranslationY(-ui.dp(420.0f));
            // the card slides down from above the top edge while the scrim fades in
            panel.card.animate().translationY(0f).setDuration(220L).setInterpolator(new DecelerateInterpolator()).start();
            PollTask refresh = panel.refreshTask;
            Handler h = panel.handler;
            // Removing before posting leaves at most one queued refresh of the panel's values.
            h.removeCallbacks(refresh);
            h.post(refresh);
        }
    }

    // launches the car function that has this id, if it is among allApps
    public final void launchAppById(String id) {
        AppInfo match = null;
        for (Object item : allApps) {
            AppInfo info = (AppInfo) item;
            if (info.id.equals(id)) {
                match = info;
                break;
            }
        }
        // An id that is not among allApps, for example a function that did not resolve on this
        // unit, launches nothing.
        if (match != null) startSafely(match.intent);
    }

    /**
     * Recomputes the sections on the current page and brings the functions button, page dots,
     * music chip and windows poller in line with them.
     */
    public final void refreshModeState() {
        HashSet modes = new HashSet<>();
        // A locked layout yields an empty set, so no section counts as active and the functions
        // button shows.
        if (!settings.locked) {
            for (String slot : HomeConfig.SLOTS) {
                // One entry per slot of the current page; duplicates collapse in the set, and
                // "none" can be among them.
                modes.add(settings.sectionAt(slot, pageIndex));
            }
        }
        // The new set replaces the field in one write, which is what makes reading it without a
        // lock possible.
        activeModes = modes;
        dataLoaded = settings.indexOf("charge") >= 0;
        if (carFunctionsButton != null) {
            // The functions button is hidden whenever a "functions" section is on the current page.
            carFunctionsButton.setVisibility(modes.contains("functions") ? View.GONE : View.VISIBLE);
        }
        if (pageDots != null) {
            int num = settings.pages.size(), page = pageIndex;
            // The dots are redrawn only when the page count or the current page changed.
            if (num != pageDots.count || page != pageDots.current) {
                pageDots.count = num;
                pageDots.current = page;
                pageDots.invalidate();
            }
            // A single page hides the dots.
            pageDots.setVisibility(settings.pages.size() <= 1 ? View.GONE : View.VISIBLE);
        }
        // A music card on the page makes the header chip redundant, so it is hidden; this method
        // never shows it again.
        if (nowPlayingChip != null && modes.contains("music"))
            nowPlayingChip.setVisibility(View.GONE);
        // With a windows card on the page the windows poller starts. running is set before the
        // post, so a second call while it runs does not queue a second poll loop.
        if (carControls != null && modes.contains("windows")) {
            WindowsPoller poller = carControls.windowsPoller;
            if (poller != null && !poller.running) {
                poller.running = true;
                PollTask task = poller.pollTask;
                poller.handler.post(task);
            }
        }
    }

    /**
     * Builds one page: three weighted columns of two slots each, plus a centred hint when the page
     * is empty. Each slot, column and hint is also registered with layoutEditor, so arrange mode
     * can find and show them.
     */
    public final FrameLayout buildPage(int page) {
        FrameLayout root = new FrameLayout(this);
        LinearLayout columns = new LinearLayout(this);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        PageSwipeLayout swipeLayout = new PageSwipeLayout(this, columns);
        root.addView(swipeLayout, UiKit.matchParent());
        // Row weights per column, then column width shares of 27%, 40% and 33% of the width.
        // Example: in column b the top slot gets 1.25 and the bottom 1.0 of the column height.
        float[][] rowWeights = { { 1.6f, 1.0f }, { 1.25f, 1.0f }, { 1.45f, 1.0f } };
        float[] columnWeights = { 0.27f, 0.40f, 0.33f };
        char[] columnIds = { 'a', 'b', 'c' };
        for (int col = 0; col < 3; col++) {
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            // each column holds two slots, "a1"/"a2" and so on
            for (int row = 0; row < 2; row++) {
                String slotId = "" + columnIds[col] + (row + 1);
                // A hidden slot adds no view, so the other slot in that column takes the full
                // height.
                if (settings.isHidden(slotId, page)) continue;
                String mode = settings.sectionAt(slotId, page);
                // A "none" section still gets a SectionSlot with null content, so arrange mode has
                // a place to drop a card.
                ViewGroup sectionLayout = "none".equals(mode) ? null : createCard(mode);
                boolean isMini = "s".equals(settings.sizeAt(slotId, page));
                // Small slots take 55% of their weight: a small top slot in column a gets 1.6 ×
                // 0.55 = 0.88 against 1.0 below it.
                float weight = rowWeights[col][row] * (isMini ? 0.55f : 1.0f);
                LayoutEditor editor = this.layoutEditor;
                View sectionFrame = new SectionSlot(editor.ui.context, editor, page, slotId, sectionLayout);
                editor.slots.add(sectionFrame);
                // The weight is also kept as the view's tag.
                sectionFrame.setTag(Float.valueOf(weight));
                column.addView(sectionFrame, new LinearLayout.LayoutParams(-1, 0, weight));
            }
            columns.addView(column, new LinearLayout.LayoutParams(0, -1, columnWeights[col]));
            LayoutEditor editor = this.layoutEditor;
            // A column counts as filled when at least one of its two slots is not "none".
            boolean hasVisibleSection = !("none".equals(settings.sectionAt(columnIds[col] + "1", page))
                    && "none".equals(settings.sectionAt(columnIds[col] + "2", page)));
            editor.columns.add(column);
            editor.columnFilled.add(new boolean[]{hasVisibleSection});
            // Empty columns disappear outside editing and stay visible while editing, so cards can
            // be dropped into them.
            column.setVisibility(!hasVisibleSection && !editor.editing ? View.GONE : View.VISIBLE);
        }
        this.layoutEditor.rows.add(columns);
        columns.setOnLongClickListener(new LongPressAction(this, 1));
        ArrayList pages = settings.pages;
        // The page index is clamped to the list, so an index past the end reads the last page.
        if (((HomePage) pages.get(Math.max(0, Math.min(pages.size() - 1, page)))).isEmpty()) {
            LinearLayout emptyRow = new LinearLayout(this);
            emptyRow.setOrientation(LinearLayout.VERTICAL);
            emptyRow.setGravity(Gravity.CENTER_HORIZONTAL);
            IconView icon = new IconView(this, "S R3 5 15 19 2 M18 7 V17 M21 9 V15", theme.textTertiary);
            icon.inset = 0.04f;
            emptyRow.addView(icon, new LinearLayout.LayoutParams(ui.dp(48.0f), ui.dp(48.0f)));
            TextView headline = ui.label(22.0f, theme.textPrimary, theme.medium);
            applyShadow(headline);
            headline.setText(pickLocalized("P\u00e1gina vazia", "P\u00e1gina vac\u00eda", "Empty page"));
            LinearLayout.LayoutParams headlineParams = new LinearLayout.LayoutParams(-2, -2);
            headlineParams.topMargin = ui.dp(10.0f);
            emptyRow.addView(headline, headlineParams);
            TextView caption = ui.label(16.0f, theme.textSecondary, theme.regular);
            applyShadow(caption);
            caption.setText(pickLocalized("Toque e segure para p\u00f4r widgets aqui", "Mant\u00e9n pulsado para poner widgets aqu\u00ed", "Touch and hold to put widgets here"));
            LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(-2, -2);
            captionParams.topMargin = ui.dp(6.0f);
            emptyRow.addView(caption, captionParams);
            LinearLayout.LayoutParams organizeParams = new LinearLayout.LayoutParams(-2, ui.dp(46.0f));
            organizeParams.topMargin = ui.dp(16.0f);
            String label = pickLocalized("Arrumar", "Organizar", "Arrange");
            String svgPath = "S M12 3 V21 M3 12 H21 M9 6 L12 3 L15 6 M9 18 L12 21 L15 18 M6 9 L3 12 L6 15 M18 9 L21 12 L18 15";
            HomeClickListener organizeAction = new HomeClickListener(this, 13);
            emptyRow.addView(ui.button(label, svgPath, true, organizeAction), organizeParams);
            FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
            root.addView(emptyRow, emptyParams);
            LayoutEditor editor = this.layoutEditor;
            editor.emptyHints.add(emptyRow);
            // the hint is hidden while the layout is being edited
            emptyRow.setVisibility(editor.editing ? View.GONE : View.VISIBLE);
        }
        return root;
    }

    /**
     * Returns true after sending the user to the default-home settings and finishing, when this
     * app is not the default launcher. The preview subclass always passes. A failure to open the
     * settings is ignored but finish still runs; onCreate returns at once on true, so workerThread
     * stays null, which onDestroy checks.
     */
    public final boolean redirectIfNotHome() {
        if (!(this instanceof HomePreviewActivity) && !HomeRole.isDefaultLauncher(this)) {
            try {
                startActivity(HomeRole.settingsIntent().addFlags(268435456));
            } catch (Throwable e) {}
            finish();
            return true;
        }
        return false;
    }

    /**
     * Asks for an image to use as wallpaper. Returns false when no app handles the request or the
     * start fails; a picked image comes back through onActivityResult.
     */
    public final boolean openImagePicker() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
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

    /**
     * The width less 32 dp of margins and the height go to Drawables.isUpright. When this is true
     * the header splits into two rows, panel buttons and status icons grow to 48 dp, and the
     * recents card wraps.
     */
    public final boolean isWideLayout() {
        Configuration config = getResources().getConfiguration();
        return Drawables.isUpright(
                Math.max(0, config.screenWidthDp - 2 * 16), config.screenHeightDp);
    }

    /**
     * Runs a CommandTask on the worker with an icon key and a message; adjustVolume uses it with
     * "vol".
     */
    public final void postToast(String icon, String message) {
        workerHandler.post(new CommandTask(this, icon, message, 1));
    }

    /**
     * Rebuilds the view tree in place, reloads apps once initialized, queues a refresh, and
     * reopens the theme popup if one was open.
     */
    public final void recreateHome() {
        ThemePopup current = themePopup;
        int storedPage;
        if (current != null) {
            View strip = current.strip;
            // An open popup with no strip restores to offset 0.
            if (strip == null) {
                storedPage = 0;
            } else {
                storedPage = strip.getScrollX();
            }
        } else {
            storedPage = -1;
        }
        // The app cache is cleared first, so the rebuild and the reload below do not reuse stale
        // app entries.
        appLoader.clearCache();
        buildHomeScreen();
        // Before onCreate marks initialized, it reloads the apps itself right after building, so
        // doing it here too would be a second load.
        if (initialized) appLoader.reloadApps();
        // A fresh data refresh is queued so the new views get filled without waiting for the next
        // poll.
        scheduleRefresh();
        // storedPage is a horizontal scroll offset in pixels, not a page number. -1 means no popup
        // existed, so nothing is restored. It must be read before buildHomeScreen replaces the
        // views the old popup scrolled.
        if (storedPage >= 0) {
            (themePopup = new ThemePopup(ui, this, overlayFrame, !"skin".equals(settings.skin))).scrollTo(storedPage);
        }
    }

    /**
     * Builds the recents card: a header and a container that the recents task fills.
     */
    public final LinearLayout createRecentRow() {
        LinearLayout section = ui.card(16);
        section.addView(ui.header("S O12 12 8.5 M12 7 V12 L15.5 14",
                pickLocalized("Recentes", "Recientes", "Recent")));

        // The container is replaced each time, and buildHomeScreen hands the current field to
        // RecentAppsTask.
        recentsContainer = isWideLayout()
                ? new WrapRow(this, ui.dp(88.0F), ui.dp(8.0F))
                : new LinearLayout(this);

        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
                -1, 0, 1.0F);
        row.topMargin = ui.dp(6.0F);
        section.addView(recentsContainer, row);
        return section;
    }

    /**
     * Applies a custom label to a system app entry. Only a real change is saved and followed by a
     * redraw post; the keyboard is hidden and focus cleared either way when a view is given.
     */
    public final void changeSystemApp(AppInfo appInfo, String label, View view) {
        String oldLabel = appInfo.label;
        AppLabels.setCustomLabel(appInfo, label);

        if (!oldLabel.equals(appInfo.label)) {
            appLabels.save(this);
            // The same HomeRunnable case 2 that handleTileDrag posts after changing the drawer.
            mainHandler.post(new HomeRunnable(this, 2));
        }

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    /**
     * Rebuilds the home only when a freshly loaded theme has a different signature from the one in
     * use; onResume calls it so a theme or wallpaper change made elsewhere is picked up.
     */
    public final void refreshWallpaperIfChanged() {
        if (theme == null || settings == null) return; // not built yet
        // Skipped while the editor is open so a rebuild does not tear down the editor in use.
        if (homeEditor != null) return;
        Theme fresh = Theme.load(this, isStandardMode());
        if (fresh.signature.equals(theme.signature)) return;
        recreateHome();
    }

    /**
     * Writes the charge session to the "charge" preference. The tick flag is consumed first, so a
     * second call without a new sample writes nothing. Each point is [time, SOC, kW] rounded to
     * one decimal: 57.36% becomes round(573.6) / 10.0 = 57.4.
     */
    public final void saveChargeSession(long time) {
        if (chargeSession == null || !chargeSession.tick) return;
        chargeSession.tick = false;
        chargeSavedAt = time;
        SharedPreferences.Editor editor = getSharedPreferences("home", 0).edit();
        String json = "{}";
        try {
            JSONArray pts = new JSONArray();
            for (int i = 0; i < chargeSession.count; i++) {
                pts.put(new JSONArray()
                        .put(chargeSession.times[i])
                        .put(Math.round(chargeSession.socPct[i] * 10f) / 10.0)
                        .put(Math.round(chargeSession.powerKw[i] * 10f) / 10.0));
            }
            // "v" tags the stored session so a reader can tell the format apart.
            json = new JSONObject()
                    .put("v", 1).put("start", chargeSession.startTime).put("last", chargeSession.endTime)
                    .put("step", chargeSession.step).put("soc0", chargeSession.startSoc)
                    .put("kwh", chargeSession.addedKwh).put("on", chargeSession.active)
                    .put("pts", pts).toString();
        } catch (Exception ignored) {
        }
        // If building the JSON fails, "{}" is stored in its place; apply writes in the background.
        editor.putString("charge", json).apply();
    }

    /**
     * Adds a glow behind text drawn over a wallpaper or in the standard mode; otherwise the text
     * is left as it is.
     */
    public final void applyShadow(TextView text) {
        if (isStandardMode() || theme.hasWallpaperImage())
            text.setShadowLayer(ui.dp(6.0F), 0.0F, ui.dp(1.0F), theme.glowColor);
    }

    /**
     * Clears the given panel and fills it with a padded column holding a header: the title, an
     * extra button on the apps panel only, and a close button that runs onClose. The returned
     * column's child 0 is that header, which rebuildAppGrid relies on when it adds the grid-size
     * button.
     */
    public final LinearLayout buildSheetPanel(FrameLayout panel, String title, Runnable onClose) {
        panel.removeAllViews();
        panel.setBackgroundColor(isStandardMode() ? theme.panelColor : theme.background);
        panel.setClickable(true);

        LinearLayout contentWrapper = new LinearLayout(this);
        contentWrapper.setOrientation(LinearLayout.VERTICAL);
        contentWrapper.setPadding(
                ui.dp(16.0F), ui.dp(10.0F),
                ui.dp(16.0F), ui.dp(8.0F));
        if (isStandardMode()) {
            // Standard mode adds an almost opaque tint (alpha 0xF0) over the panel colour.
            contentWrapper.setBackgroundColor(theme.light
                    ? 0xF0F2F5F8 : 0xF00B0F14);
        }
        panel.addView(contentWrapper, UiKit.matchParent());

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        UiKit factory = ui;
        Theme colors = theme;
        TextView titleView = factory.label(22.0F, colors.textPrimary, colors.medium);
        titleView.setText(title);
        header.addView(titleView,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        // Only the apps panel gets the extra button.
        if (panel == appsPanel) {
            addPanelButton(header, ui.button(
                    pickLocalized("Apps da BYD", "Apps de BYD", "BYD apps"),
                    "S R4 4 10.5 10.5 2 R13.5 4 20 10.5 2 R4 13.5 10.5 20 2 R13.5 13.5 20 20 2", false,
                    new HomeClickListener(this, 2)));
        }
        addPanelButton(header, ui.button(
                pickLocalized("Fechar", "Cerrar", "Close"),
                "S M6 6 L18 18 M18 6 L6 18", true, new RunClickListener(onClose, 0)));
        contentWrapper.addView(header, new LinearLayout.LayoutParams(-1, ui.dp(56.0F)));
        return contentWrapper;
    }

    /**
     * Brings the edge drop zones and the arrange-mode bar in line with dragEnabled. The bar is
     * rebuilt from scratch on each call; with drag off the panel is emptied and hidden.
     */
    public final void updateEditControls() {
        if (leftDropZone != null)
            leftDropZone.setVisibility(dragEnabled ? View.VISIBLE : View.GONE);
        if (rightDropZone != null)
            rightDropZone.setVisibility(dragEnabled ? View.VISIBLE : View.GONE);
        if (editPanel == null) return;
        editPanel.removeAllViews();
        if (!dragEnabled) {
            editPanel.setVisibility(View.GONE);
            return;
        }
        // 48 is Gravity.TOP; the bar is 56 dp tall with 16 dp side margins and a top gap of 10 dp
        // in compact layouts, 6 dp otherwise.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, ui.dp(56.0F), 48);
        params.leftMargin = params.rightMargin = ui.dp(16.0F);
        float spaceDp = settings.compact ? 10.0F : 6.0F;
        params.topMargin = ui.dp(spaceDp);
        ViewGroup container = editPanel;
        LinearLayout barLayout = new LinearLayout(layoutEditor.ui.context);
        barLayout.setOrientation(LinearLayout.HORIZONTAL);
        barLayout.setGravity(Gravity.CENTER_VERTICAL);
        barLayout.setPadding(layoutEditor.ui.dp(18.0F), 0, layoutEditor.ui.dp(10.0F), 0);
        UiKit barUi = layoutEditor.ui;
        // The bar colour is made opaque and its border is at least 1 px.
        barLayout.setBackground(Drawables.rounded(barUi.theme.backgroundTint | 0xff000000, barUi.dp(28.0F),
                Math.max(1, layoutEditor.ui.dp(1.0F)), layoutEditor.ui.theme.border));
        barLayout.setClickable(true);
        UiKit iconUi = layoutEditor.ui;
        IconView moveIcon = new IconView(iconUi.context,
                "S M12 3 V21 M3 12 H21 M9 6 L12 3 L15 6 M9 18 L12 21 L15 18 M6 9 L3 12 L6 15 M18 9 L21 12 L18 15",
                iconUi.theme.accent);
        moveIcon.inset = 0.04F;
        barLayout.addView(moveIcon, new LinearLayout.LayoutParams(layoutEditor.ui.dp(24.0F), layoutEditor.ui.dp(24.0F)));
        UiKit hintUi = layoutEditor.ui;
        Theme hintColors = hintUi.theme;
        TextView hint = hintUi.label(16.0F, hintColors.textPrimary, hintColors.regular);
        hint.setText(layoutEditor.ui.pick("Arraste um cart\u00e3o para trocar de lugar; segure na borda para mudar de p\u00e1gina",
                "Arrastra una tarjeta para cambiarla de lugar; mantenla en el borde para cambiar de p\u00e1gina",
                "Drag a card to swap places; hold it at the edge to change page"));
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        hintParams.leftMargin = layoutEditor.ui.dp(12.0F);
        barLayout.addView(hint, hintParams);
        UiKit wallpaperUi = layoutEditor.ui;
        layoutEditor.addButton(barLayout,
                wallpaperUi.button(wallpaperUi.pick("Papel de parede", "Fondo de pantalla", "Wallpaper"),
                "S R3.5 4.5 20.5 19.5 2 M3.5 16 L9 11 L13 14.5 L16 12 L20.5 16 | F O16 8.5 1.6", false,
                new EditBarAction(layoutEditor, 0)));
        // Remove is offered only with more than one page and when the current page reports itself
        // removable.
        if (settings.pages.size() > 1) {
            int index = pageIndex;
            ArrayList pages = settings.pages;
            if (((HomePage) pages.get(Math.max(0, Math.min(pages.size() - 1, index)))).isRemovable()) {
                UiKit removeUi = layoutEditor.ui;
                layoutEditor.addButton(barLayout,
                        removeUi.button(removeUi.pick("Remover p\u00e1gina", "Quitar p\u00e1gina", "Remove page"),
                        "S M6 6 L18 18 M18 6 L6 18", false, new EditBarAction(layoutEditor, 1)));
            }
        }
        // A page can be added while there are fewer than 5, so this bar never takes the layout
        // past 5 pages.
        if (settings.pages.size() < 5) {
            UiKit pageUi = layoutEditor.ui;
            layoutEditor.addButton(barLayout, pageUi.button(pageUi.pick("P\u00e1gina", "P\u00e1gina", "Page"),
                    "S M6 12 H18 M12 6 V18", false, new EditBarAction(layoutEditor, 2)));
        }
        UiKit doneUi = layoutEditor.ui;
        layoutEditor.addButton(barLayout, doneUi.button(doneUi.pick("Pronto", "Listo", "Done"),
                "S M5 12.5 L10 17.5 L19 7", true, new EditBarAction(layoutEditor, 3)));
        container.addView(barLayout, params);
        editPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the "car" card from a poll. Its views are all created by createCard("car") together
     * with batteryRing, and buildHomeScreen nulls the ring, so its null check covers the card not
     * being on screen.
     */
    public final void updateVehicleStatus(BydVehicle.Snapshot snapshot) {
        if (batteryRing == null) return;
        // Only a percentage from 0 to 100 counts; anything else shows a dash and an empty ring
        // (-1).
        boolean valid = snapshot.socPct > -999 && snapshot.socPct >= 0 && snapshot.socPct <= 100;
        float soc = valid ? (float) snapshot.socPct : -1f;
        // The ring is redrawn only for a change of 0.25 points or more: 56.1 to 56.3 keeps the old
        // drawing, 56.1 to 56.4 redraws.
        if (!(Math.abs(soc - batteryRing.value) < 0.25F)) {
            batteryRing.value = soc;
            batteryRing.invalidate();
        }
        String socLabel = valid ? String.valueOf(Math.round(snapshot.socPct)) : "\u2014";
        // The SOC text is rebuilt only when its rounded label changes; the % sign is drawn at 42%
        // size.
        if (!socLabel.equals(lastSocText)) {
            lastSocText = socLabel;
            if (valid) {
                SpannableString socSpan = new SpannableString(socLabel + "%");
                socSpan.setSpan(new RelativeSizeSpan(0.42F), socLabel.length(), socLabel.length() + 1, 0);
                socText.setText(socSpan);
            } else {
                socText.setText(socLabel);
            }
        }
        // Range shows as whole km, or nothing when missing or negative.
        UiKit.setText(rangeText,
                snapshot.rangeKm > -999 && snapshot.rangeKm >= 0 ? Math.round(snapshot.rangeKm) + " km" : "");
        // Outside temperature shows with one decimal only strictly between -100 and 100 °C,
        // otherwise a dash.
        UiKit.setText(outTempText,
                snapshot.outTempC > -100 && snapshot.outTempC < 100
                        ? String.format(locale, "%.1f \u00b0C", snapshot.outTempC) : "\u2014");
        String gear = snapshot.hasGear() ? snapshot.gearLetter() : "\u2014";
        UiKit.setText(gearText, gear);
        // R takes the reverse colour, D the accent, any other gear the normal text colour.
        gearText.setTextColor("R".equals(gear) ? theme.reverseColor
                : "D".equals(gear) ? theme.accent : theme.textPrimary);
        // The odometer uses the locale's grouping, so 12345.6 km shows as "12,346 km" with
        // Locale.US; 0 or less shows a dash.
        UiKit.setText(odoText, snapshot.odoKm > 0
                ? NumberFormat.getIntegerInstance(locale).format(Math.round(snapshot.odoKm)) + " km"
                : "\u2014");
        // INVISIBLE keeps the badge's space when okInd is not 1.
        readyBadge.setVisibility(snapshot.okInd == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Passes the climate reading to the climate card and colours the pinned row's climate icons
     * and temperatures.
     */
    public final void updateClimateControls() {
        if (vehicleCards == null) return;
        BydVehicle.Snapshot snapshot = vehicleSnapshot;
        double outTempC;
        // The outside temperature comes from the poll when above -100, else from the detailed
        // values, else -999.
        if (snapshot == null || !((outTempC = snapshot.outTempC) > -100.0)) {
            BydDetails.Values values = bydValues;
            outTempC = values != null ? values.outC : -999.0;
        }
        ClimateState state = climateState;
        Object current = ClimateTarget.current();
        // The last argument says whether ClimateTarget has a current target.
        vehicleCards.update(state, outTempC, current != null);
        ClimateState latest = climateState;
        if (latest != null) {
            Theme colors = pinnedRow.ui.theme;
            int ac = latest.ac;
            // Anything other than off (0) or on (1) means the climate values are unavailable
            boolean unavailable = (ac != 0 && ac != 1) || ac == -999;
            // On (1) takes the accent, unavailable the dim colour, off the normal text colour;
            // defrost and vent follow the same rule, with availability judged from the A/C value.
            int acColor = ac == 1 ? colors.accent : unavailable ? colors.dimColor : colors.textPrimary;
            HashMap icons = pinnedRow.icons;
            IconView acIcon = (IconView) icons.get("ac");
            if (acIcon != null) {
                acIcon.setColor(acColor);
            }
            int defrostColor = latest.defrost == 1 ? colors.accent : unavailable ? colors.dimColor : colors.textPrimary;
            IconView defrostIcon = (IconView) icons.get("defrost");
            if (defrostIcon != null) {
                defrostIcon.setColor(defrostColor);
            }
            int ventColor = latest.vent == 1 ? colors.accent : unavailable ? colors.dimColor : colors.textPrimary;
            IconView ventIcon = (IconView) icons.get("vent");
            if (ventIcon != null) {
                ventIcon.setColor(ventColor);
            }
            // Both temperatures are dimmed together with the icons when the A/C value is
            // unavailable.
            pinnedRow.setValue("tempL", ClimateController.formatTemp(latest.tempLeft), unavailable ? colors.dimColor : colors.textPrimary);
            pinnedRow.setValue("tempR", ClimateController.formatTemp(latest.tempRight), unavailable ? colors.dimColor : colors.textPrimary);
        }
    }

    /**
     * Adds a header button with a 10 dp left gap: 48 dp tall and at least 48 dp wide in the wide
     * layout, 46 dp tall otherwise.
     */
    public final void addPanelButton(LinearLayout parent, LinearLayout button) {
        if (isWideLayout())
            button.setMinimumWidth(ui.dp(48.0F));

        float touchSizeDp = !isWideLayout() ? 46.0F : 48.0F;
        int touchSize = ui.dp(touchSizeDp);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, touchSize);
        params.leftMargin = ui.dp(10.0F);
        parent.addView(button, params);
    }

    /**
     * Shows the confirmation for returning to the stock home screen, or hides it. Showing ends
     * arrange mode first and rebuilds the dialog each time.
     */
    public final void showBackToBydDialog(boolean visible) {
        if (!visible) {
            backPanel.setVisibility(View.GONE);
            return;
        }
        setArrangeMode(false);

        backPanel.removeAllViews();
        // A black scrim at alpha 0x99; taps on it go to its own listener.
        backPanel.setBackgroundColor(0x99000000);
        backPanel.setClickable(true);
        backPanel.setOnClickListener(new HomeClickListener(this, 28));

        LinearLayout dialog = ui.card(26);
        // A dark theme gets the tint blended 6% towards white, a light one white; 0xff000000 makes
        // it opaque.
        dialog.setBackground(Drawables.rounded(
                0xff000000 | (!theme.light ? Theme.blend(theme.backgroundTint, 0xFFFFFF, 0.06) : 0xFFFFFF),
                ui.dp(18.0F), 0, 0));
        dialog.setClickable(true);

        TextView title = ui.label(26.0F, theme.textPrimary, theme.medium);
        title.setSingleLine(false);
        title.setText(pickLocalized("Voltar para a tela da BYD?",
                "\u00bfVolver a la pantalla de BYD?",
                "Go back to BYD's screen?"));
        dialog.addView(title);

        TextView body = ui.label(18.0F, theme.textSecondary, theme.regular);
        body.setSingleLine(false);
        body.setMaxLines(5);
        body.setLineSpacing(ui.dp(3.0F), 1.0F);
        body.setText(pickLocalized(
                "A tela inicial volta a ser a original da BYD. Para usar a do EvSound de novo, ligue \"Usar a tela inicial do EvSound\" em Ajustes do EvSound.",
                "La pantalla de inicio vuelve a ser la original de BYD. Para usar la de EvSound de nuevo, activa \"Usar la pantalla de inicio de EvSound\" en Ajustes de EvSound.",
                "The home screen goes back to BYD's original. To use EvSound's again, turn on \"Use EvSound's home screen\" in EvSound's Settings."));
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.topMargin = ui.dp(12.0F);
        dialog.addView(body, bodyParams);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        buttons.addView(ui.button(
                pickLocalized("Cancelar", "Cancelar", "Cancel"),
                null, false, new HomeClickListener(this, 29)),
                new LinearLayout.LayoutParams(-2, ui.dp(50.0F)));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(-2, ui.dp(50.0F));
        backParams.leftMargin = ui.dp(12.0F);
        buttons.addView(ui.button(
                pickLocalized("Voltar para a BYD", "Volver a BYD", "Back to BYD"),
                "S M3.5 11 L12 4 L20.5 11 M6 9.5 V20 H18 V9.5 M10 20 V14.5 H14 V20", true,
                new HomeClickListener(this, 0)), backParams);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
        buttonsParams.topMargin = ui.dp(22.0F);
        dialog.addView(buttons, buttonsParams);

        backPanel.addView(dialog, new FrameLayout.LayoutParams(ui.dp(620.0F), -2, Gravity.CENTER));
        backPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a drawer tile for an app. The long press starts a drag carrying the component name
     * and folder id.
     */
    public final LinearLayout createAppTile(AppItem app, int sizeDp, String folderId) {
        String componentName = app.component.flattenToString();
        Drawable appIcon = app.icon;
        AppClickListener listener = new AppClickListener(this, app, 1);
        LinearLayout tile = createAppIcon(appIcon, app.label, sizeDp, listener);
        // The listener carries the component name and folder id for the long-press drag.
        tile.setOnLongClickListener(new AppLongClickListener(componentName, folderId));
        // Only tiles without a folder id accept drops.
        if (folderId == null) {
            tile.setOnDragListener(new FolderDragListener(this, componentName, 2));
        }
        return tile;
    }

    // Refreshes the battery, charging, cell, tyre and consumption readouts from the latest vehicle data.
    public final void refreshDisplay() {
        // vehicleCards is null only before the first build.
        if (vehicleCards == null) return;

        if (vehicleCards.socText != null) {
            double soc = -999;
            // SOC prefers the detailed value and falls back to the poll only when that is between
            // 0 and 100; -999 marks none.
            if (bydValues != null && NowCard.isValid(bydValues.socPct))      soc = bydValues.socPct;
            else if (vehicleSnapshot != null) {
                final double v = vehicleSnapshot.socPct;
                soc = (v >= 0 && v <= 100) ? v : -999;
            }
            if (NowCard.isValid(soc)) {
                SpannableString s = new SpannableString(Math.round(soc) + "%");
                int last = s.length();
                // The % sign is drawn at 45% size.
                s.setSpan(new RelativeSizeSpan(0.45f), last - 1, last, 0);
                // The text is set only when it differs, so an unchanged value does not trigger a
                // relayout.
                if (!TextUtils.equals(vehicleCards.socText.getText(), s)) vehicleCards.socText.setText(s);
                // The gauge level is a 0–1 fraction, so 87% becomes 0.87.
                vehicleCards.socGauge.setLevel((float) soc / 100f);
                // Below 10% the gauge is critical, below 20% warning, else success: 15% gives
                // warning, 20% success.
                int gaugeColor = soc < 10 ? vehicleCards.ui.theme.critical
                        : soc < 20 ? vehicleCards.ui.theme.warning : vehicleCards.ui.theme.success;
                // The gauge is redrawn only when its colour actually changes.
                if (vehicleCards.socGauge.color != gaugeColor) {
                    vehicleCards.socGauge.color = gaugeColor;
                    vehicleCards.socGauge.invalidate();
                }
            }
            // The BMS line is empty when that reading is missing.
            UiKit.setText(vehicleCards.bmsText, bydValues != null && NowCard.isValid(bydValues.socBms)
                    ? NumberText.appendFormatted(vehicleCards.numberFormat, bydValues.socBms,
                            new StringBuilder().append(vehicleCards.ui.pick("BMS ", "BMS ", "BMS ")), " %")
                    : "");

            double range = -999;
            // Range follows the same rule, but the poll's value only needs to be 0 or more.
            if (bydValues != null && NowCard.isValid(bydValues.rangeKm)) range = bydValues.rangeKm;
            else if (vehicleSnapshot != null) {
                final double r = vehicleSnapshot.rangeKm;
                range = (r >= 0) ? r : -999;
            }
            UiKit.setText(vehicleCards.rangeText,
                    NowCard.isValid(range) ? vehicleCards.formatNumber(range) + " km" : "—");
            UiKit.setText(vehicleCards.energyText,
                    bydValues != null && NowCard.isValid(bydValues.energyKwh)
                            ? vehicleCards.numberFormat.format(bydValues.energyKwh) + " kWh " + vehicleCards.ui.pick("restantes", "restantes", "left")
                            : "");
            UiKit.setText(vehicleCards.lowVoltText, bydValues != null && NowCard.isValid(bydValues.v12)
                    ? NumberText.appendFormatted(vehicleCards.numberFormat, bydValues.v12, new StringBuilder("12 V: "), " V")
                    : "");

            int chCol = vehicleCards.ui.theme.textSecondary;
            String chLine;
            // Charge line: the first matching case wins, in this order: charging, charge complete,
            // cable connected (or supplying power when chgGun is 5), flow 4 to 6, power while
            // okInd is 1, then not charging.
            if (bydValues != null && bydValues.charging()) {
                // Remaining minutes split into hours and minutes: 135 gives 2 h 15 min; 0 or less
                // drops that part.
                int h = bydValues.chgRestMin / 60, mi = bydValues.chgRestMin % 60;
                String rest = bydValues.chgRestMin > 0
                        ? " · " + vehicleCards.ui.pick("faltam " + h + " h " + mi + " min", "faltan " + h + " h " + mi + " min", h + " h " + mi + " min left") : "";
                chLine = vehicleCards.ui.pick("Carregando", "Cargando", "Charging")
                        + (NowCard.isValid(bydValues.chgKw) && bydValues.chgKw > 0
                                ? NumberText.appendFormatted(vehicleCards.numberFormat, bydValues.chgKw, new StringBuilder(" · "), " kW") : "")
                        + rest;
                chCol = vehicleCards.ui.theme.accent;
            } else if (bydValues != null && bydValues.chgState == 3 && bydValues.plugged()) {
                // chgState 3 with a cable plugged shows as charge complete.
                chLine = vehicleCards.ui.pick("Carga completa", "Carga completa", "Charge complete");
                chCol = vehicleCards.ui.theme.accent;
            } else if (bydValues != null && bydValues.plugged()) {
                chLine = bydValues.chgGun == 5
                        ? vehicleCards.ui.pick("Fornecendo energia (V2L)", "Suministrando energía (V2L)", "Supplying power (V2L)")
                        : vehicleCards.ui.pick("Cabo de carga conectado", "Cable de carga conectado", "Charging cable connected");
            } else if (bydValues != null && bydValues.flow >= 4 && bydValues.flow <= 6) {
                // Flow values 4 to 6 show as regenerating.
                chLine = vehicleCards.ui.pick("Regenerando", "Regenerando", "Regenerating");
                chCol = vehicleCards.ui.theme.accent;
            } else if (vehicleSnapshot != null && vehicleSnapshot.powerKw > -999 && vehicleSnapshot.okInd == 1) {
                chLine = vehicleCards.ui.pick("Potência agora: ", "Potencia ahora: ", "Power now: ")
                        + vehicleCards.formatNumber(vehicleSnapshot.powerKw) + " kW";
            } else {
                chLine = vehicleCards.ui.pick("Sem carregar", "Sin cargar", "Not charging");
            }
            UiKit.setText(vehicleCards.chargeStatusText, chLine);
            if (vehicleCards.chargeStatusText.getCurrentTextColor() != chCol) vehicleCards.chargeStatusText.setTextColor(chCol);
            // The charge icon takes the same colour as its text.
            vehicleCards.chargeIcon.setColor(chCol);
        }

        // Battery health: state of health, cell voltages, temperatures and pack readings.
        if (vehicleCards.sohText != null && bydValues != null) {
            UiKit.setText(vehicleCards.sohText,
                    NowCard.isValid(bydValues.sohPct) ? vehicleCards.formatNumber(bydValues.sohPct) + "%" : "—");
            String cellLine;
            // Cell voltages show only when both ends are valid, each with exactly three decimals.
            if (NowCard.isValid(bydValues.cellMinV) && NowCard.isValid(bydValues.cellMaxV)) {
                NumberFormat minFormat = NumberFormat.getNumberInstance(vehicleCards.ui.locale);
                minFormat.setMinimumFractionDigits(3);
                minFormat.setMaximumFractionDigits(3);
                StringBuilder builder = new StringBuilder().append(minFormat.format(bydValues.cellMinV)).append(" / ");
                NumberFormat maxFormat = NumberFormat.getNumberInstance(vehicleCards.ui.locale);
                maxFormat.setMinimumFractionDigits(3);
                maxFormat.setMaximumFractionDigits(3);
                cellLine = TextJoin.join(builder, maxFormat.format(bydValues.cellMaxV), " V");
            } else {
                cellLine = "—";
            }
            UiKit.setText(vehicleCards.cellVoltText, cellLine);
            double cellDiff = bydValues.cellDiffMv();
            UiKit.setText(vehicleCards.cellDiffText,
                    NowCard.isValid(cellDiff) ? vehicleCards.formatNumber(cellDiff) + " mV" : "—");
            UiKit ui = vehicleCards.ui;
            if (NowCard.isValid(cellDiff)) {
                // A spread above 100 mV turns to the warning colour; when the spread is invalid
                // the colour is left as it was.
                vehicleCards.cellDiffText.setTextColor(cellDiff > 100 ? ui.theme.warning : ui.theme.textPrimary);
            }
            UiKit.setText(vehicleCards.batTempText,
                    NowCard.isValid(bydValues.batMinC) && NowCard.isValid(bydValues.batMaxC)
                            ? vehicleCards.formatNumber(bydValues.batMinC) + " / " + vehicleCards.formatNumber(bydValues.batMaxC) + " °C"
                            : "—");
            // Pack line: volts, then amps joined with " · " only when both are valid; either alone
            // shows by itself, and both missing give a dash.
            StringBuilder packBuilder = new StringBuilder()
                    .append(NowCard.isValid(bydValues.packV) ? vehicleCards.formatNumber(bydValues.packV) + " V" : "");
            String current = NowCard.isValid(bydValues.packA)
                    ? NumberText.appendFormatted(vehicleCards.numberFormat, bydValues.packA,
                            new StringBuilder().append(NowCard.isValid(bydValues.packV) ? " · " : ""), " A")
                    : "";
            String packLine = packBuilder.append(current).toString();
            UiKit.setText(vehicleCards.packText, packLine.isEmpty() ? "—" : packLine);
            // The note appears only when none of SOH, max cell voltage, max battery temperature
            // and pack voltage is valid.
            boolean hasData = NowCard.isValid(bydValues.sohPct) || NowCard.isValid(bydValues.cellMaxV)
                    || NowCard.isValid(bydValues.batMaxC) || NowCard.isValid(bydValues.packV);
            UiKit.setText(vehicleCards.batteryNoteText,
                    hasData ? ""
                            : ui.pick("A central deste carro não informa estes dados agora.",
                                    "El sistema multimedia de este vehículo no informa estos datos ahora.",
                                    "This car's head unit isn't reporting these values now."));
        }

        // Tyre pressures and temperatures, shown in the unit the car reports.
        if (vehicleCards.tyreView != null && bydValues != null) {
            String[] pressures = new String[4];
            String[] temps = new String[4];
            int[] colors = new int[4];
            int unit = bydValues.tyreUnit;
            String unitLabel;
            // Tyre unit 1 is bar, 3 is kPa, anything else psi.
            if (unit == 1) {
                unitLabel = "bar";
            } else if (unit == 3) {
                unitLabel = "kPa";
            } else {
                unitLabel = "psi";
            }
            UiKit ui = vehicleCards.ui;
            for (int i = 0; i < 4; i++) {
                int[] tyreKpa = bydValues.tyreKpa;
                String pressure;
                // Readings are used only when there are exactly four.
                if (tyreKpa.length == 4) {
                    int kpa = tyreKpa[i];
                    int tyreUnit = bydValues.tyreUnit;
                    // Pressure is stored in kPa. bar is kPa / 100 with one decimal and a comma
                    // (250 gives "2,5"); psi is kPa × 0.145038 rounded (250 gives 36).
                    pressure = tyreUnit == 1 ? String.format(Locale.US, "%.1f", kpa / 100.0).replace('.', ',')
                            : tyreUnit == 3 ? String.valueOf(kpa) : String.valueOf(Math.round(kpa * 0.145038));
                } else {
                    pressure = "—";
                }
                pressures[i] = pressure;
                // Temperatures are blank unless there are four of them.
                temps[i] = bydValues.tyreC.length == 4 ? bydValues.tyreC[i] + " °C" : "";
                int[] tyreState = bydValues.tyreState;
                // A nonzero tyre state marks that tyre in the warning colour.
                colors[i] = tyreState.length == 4 && tyreState[i] != 0 ? ui.theme.warning : ui.theme.textPrimary;
            }
            TyreView tyreView = vehicleCards.tyreView;
            // The drawing is replaced and invalidated only when a pressure, temperature, colour or
            // the unit changed.
            if (!Arrays.equals(pressures, tyreView.pressures) || !Arrays.equals(temps, tyreView.temps)
                    || !Arrays.equals(colors, tyreView.colors) || !unitLabel.equals(tyreView.unit)) {
                tyreView.pressures = pressures;
                tyreView.temps = temps;
                tyreView.colors = colors;
                tyreView.unit = unitLabel;
                tyreView.invalidate();
            }
            // The note shows when there is no set of four pressures.
            UiKit.setText(vehicleCards.tyreNote,
                    bydValues.tyreKpa.length == 4 ? ""
                            : ui.pick("Sem leitura dos pneus agora.", "Sin lectura de los neumáticos ahora.",
                                    "No tyre reading right now."));
        }

        // Consumption, total energy and current power.
        if (vehicleCards.cons50Text != null) {
            if (bydValues != null) {
                NumberFormat nf = vehicleCards.numberFormat;
                UiKit.setText(vehicleCards.cons50Text,
                        NowCard.isValid(bydValues.cons50) ? nf.format(bydValues.cons50) : "—");
                UiKit.setText(vehicleCards.consAvgText, NowCard.isValid(bydValues.consAvg)
                        ? NumberText.appendFormatted(nf, bydValues.consAvg, new StringBuilder(), " kWh/100 km") : "—");
                UiKit.setText(vehicleCards.energyTotalText, NowCard.isValid(bydValues.energyTotalKwh)
                        ? vehicleCards.formatNumber(bydValues.energyTotalKwh) + " kWh" : "—");
            }
            if (vehicleSnapshot != null) {
                double powerKw = vehicleSnapshot.powerKw;
                // Power counts as valid strictly between -999 and 1000 kW; negative values take
                // the accent colour.
                boolean powerValid = powerKw > -999 && powerKw < 1000;
                UiKit.setText(vehicleCards.powerText,
                        powerValid ? vehicleCards.formatNumber(vehicleSnapshot.powerKw) + " kW" : "—");
                if (powerValid) {
                    Theme palette = vehicleCards.ui.theme;
                    vehicleCards.powerText.setTextColor(vehicleSnapshot.powerKw < 0 ? palette.accent : palette.textPrimary);
                }
            }
        }

        // This runs even when bydValues or detailsJson is null.
        vehicleCards.bindDetails(bydValues, detailsJson);

        // Charging card: status, charge curve, energy added, cost and finish time.
        InfoCards card = infoCards;
        // Fields are read once into locals so the whole card uses one consistent session, price
        // and time. pricePerKwh is volatile and is read only here.
        ChargeSession session = chargeSession;
        // One timestamp for the whole card, so the finish time and the minutes left agree.
        long now = System.currentTimeMillis();
        double price = pricePerKwh;
        // The charging card section runs only while card.socText is set.
        if (card.socText != null) {
            double cardSoc = -999;
            if (bydValues != null && NowCard.isValid(bydValues.socPct)) cardSoc = bydValues.socPct;
            else if (vehicleSnapshot != null) {
                final double v = vehicleSnapshot.socPct;
                cardSoc = (v >= 0 && v <= 100) ? v : -999;
            }
            // An invalid SOC leaves the previous text in place.
            if (NowCard.isValid(cardSoc)) {
                SpannableString s = new SpannableString(Math.round(cardSoc) + "%");
                int last = s.length();
                s.setSpan(new RelativeSizeSpan(0.45f), last - 1, last, 0);
                if (!TextUtils.equals(card.socText.getText(), s)) card.socText.setText(s);
            }
            boolean charging = bydValues != null && bydValues.charging();
            UiKit ui = card.ui;
            int statusCol = ui.theme.textSecondary;
            NumberFormat nf = card.numberFormat;
            String status;
            if (charging) {
                int gun = bydValues.chgGun;
                String gunLabel;
                // chgGun 3 is labelled DC and 2 AC; other values add no prefix.
                if (gun == 3) {
                    gunLabel = "DC";
                } else if (gun == 2) {
                    gunLabel = "AC";
                } else {
                    gunLabel = "";
                }
                StringBuilder builder = new StringBuilder().append(gunLabel.isEmpty() ? "" : gunLabel.concat(" · "));
                // Power shows when above 0, after the "DC · " or "AC · " prefix; otherwise the
                // line just says charging.
                String power = NowCard.isValid(bydValues.chgKw) && bydValues.chgKw > 0
                        ? NumberText.appendFormatted(nf, bydValues.chgKw, new StringBuilder(), " kW")
                        : ui.pick("Carregando", "Cargando", "Charging");
                status = builder.append(power).toString();
                statusCol = ui.theme.accent;
            } else if (bydValues != null && bydValues.chgState == 3 && bydValues.plugged()) {
                status = ui.pick("Carga completa", "Carga completa", "Charge complete");
                statusCol = ui.theme.accent;
            } else {
                // Without detailed values the status is empty; with them, a plugged cable shows as
                // connected or, with chgGun 5, as supplying power, and no cable as not plugged in.
                status = bydValues != null && bydValues.plugged()
                        ? bydValues.chgGun == 5
                                ? ui.pick("Fornecendo energia (V2L)", "Suministrando energía (V2L)", "Supplying power (V2L)")
                                : ui.pick("Cabo conectado", "Cable conectado", "Cable connected")
                        : bydValues == null ? "" : ui.pick("Sem cabo", "Sin cable", "Not plugged in");
            }
            UiKit.setText(card.statusText, status);
            if (card.statusText.getCurrentTextColor() != statusCol) card.statusText.setTextColor(statusCol);
            card.statusIcon.setColor(charging ? ui.theme.accent : ui.theme.textSecondary);

            // A session counts only once it has at least one sample.
            boolean hasSession = session != null && session.count > 0;
            ChargeCurveView curve = card.curveView;
            ChargeSession shown = hasSession ? session : null;
            int count = shown == null ? 0 : shown.count;
            long lastTime = shown == null ? 0L : shown.times[Math.max(0, count - 1)];
            // The curve is redrawn only when the session object, its sample count or its last
            // sample time changes.
            if (shown != curve.session || count != curve.sampleCount || lastTime != curve.lastSampleTime) {
                curve.session = shown;
                curve.sampleCount = count;
                curve.lastSampleTime = lastTime;
                curve.invalidate();
            }
            // INVISIBLE keeps the curve's space when there is no session.
            card.curveView.setVisibility(hasSession ? View.VISIBLE : View.INVISIBLE);

            double added = -999;
            // Only a positive energy added is shown.
            if (session != null && NowCard.isValid(session.addedKwh) && session.addedKwh > 0) added = session.addedKwh;
            UiKit.setText(card.addedText,
                    NowCard.isValid(added) ? NumberText.appendFormatted(nf, added, new StringBuilder("+"), " kWh") : "");
            // -1 marks no cost; the cost text below appears only for a cost above 0.
            double cost = NowCard.isValid(added) ? Pricing.cost(added, price) : -1.0;
            String detail = hasSession && NowCard.isValid(session.startSoc) && session.startSoc >= 0
                    ? ui.pick("desde ", "desde ", "from ") + Math.round(session.startSoc) + "% · " + card.formatTime(session.startTime)
                    : "";
            // Detail line: the cost with two decimals in the UI locale, then " · " and the start
            // SOC and time when known. The money format is made once and kept on the card.
            if (cost > 0) {
                StringBuilder builder = new StringBuilder("R$ ");
                if (card.moneyFormat == null) {
                    card.moneyFormat = NumberFormat.getNumberInstance(ui.locale);
                    card.moneyFormat.setMinimumFractionDigits(2);
                    card.moneyFormat.setMaximumFractionDigits(2);
                }
                detail = builder.append(card.moneyFormat.format(cost)).append(detail.isEmpty() ? "" : " · ".concat(detail)).toString();
            }
            UiKit.setText(card.detailText, detail);

            float peak = 0f;
            if (hasSession) {
                // Peak is the largest sampled power; 0 hides the line.
                for (int i = 0; i < session.count; i++) {
                    peak = Math.max(peak, session.powerKw[i]);
                }
            }
            UiKit.setText(card.peakText,
                    peak > 0f ? NumberText.appendFormatted(nf, peak, new StringBuilder().append(ui.pick("Pico: ", "Pico: ", "Peak: ")), " kW")
                            : "");

            String eta;
            if (charging) {
                // A finish time above 0 means an estimate exists.
                long finish = ChargeSession.estimateFinish(now, bydValues.chgRestMin, bydValues.chgKw, bydValues.energyKwh, cardSoc);
                String finishLine;
                if (finish > 0L) {
                    String at = card.formatTime(finish);
                    // Minutes left are at least 1, so a finish 30 s away still reads one minute.
                    String left = InfoCards.formatDuration(Math.max(1L, (finish - now) / 60000L));
                    finishLine = ui.pick("Termina por volta de " + at + " · faltam " + left,
                            "Termina alrededor de las " + at + " · faltan " + left,
                            "Done around " + at + " · " + left + " left");
                } else {
                    finishLine = ui.pick("Calculando a hora de terminar…", "Calculando la hora de terminar…",
                            "Working out the finish time…");
                }
                long at80 = ChargeSession.estimateTime80(bydValues.chgKw, bydValues.energyKwh, cardSoc, now);
                // The 80% time leads the line only when it exists and comes before the finish, or
                // when the finish is unknown.
                eta = at80 > 0L && (finish <= 0L || at80 < finish)
                        ? TextJoin.join(new StringBuilder().append(ui.pick("80% às ", "80% a las ", "80% at "))
                                .append(card.formatTime(at80)), " · ", finishLine)
                        : finishLine;
            } else if (hasSession) {
                // Not charging but with a stored session: when the last charge ended, and the SOC
                // range it covered.
                StringBuilder builder = new StringBuilder()
                        .append(ui.pick("Última carga: terminou às ", "Última carga: terminó a las ",
                                "Last charge: finished at ")).append(card.formatTime(session.endTime));
                String socRange = "";
                if (NowCard.isValid(session.startSoc) && session.startSoc >= 0) {
                    int samples = session.count;
                    if (samples > 0) {
                        float[] socs = session.socPct;
                        // The end SOC is shown only when the last sample has a non-negative value.
                        if (socs[samples - 1] >= 0f) {
                            socRange = " · " + Math.round(session.startSoc) + "% → " + Math.round(socs[session.count - 1]) + "%";
                        }
                    }
                }
                eta = builder.append(socRange).toString();
            } else {
                eta = ui.pick("Sem carregar agora. Com o cabo, aparecem a potência, a curva da carga e a hora de terminar.",
                        "Sin cargar ahora. Con el cable, aparecen la potencia, la curva de carga y la hora de terminar.",
                        "Not charging now. With the cable in, the power, the charging curve and the finish time show up.");
            }
            UiKit.setText(card.etaText, eta);
        }

        BydVehicle.Snapshot s = vehicleSnapshot;
        double bm = -999;
        // The climate card is refreshed again with the same outside-temperature rule as
        // updateClimateControls: the poll above -100, else the detailed value.
        if (s != null && s.outTempC > -100) bm = s.outTempC;
        else if (bydValues != null) bm = bydValues.outC;
        vehicleCards.update(climateState, bm, ClimateTarget.current() != null);
    }

    // Dropping beside a tile moves it in the order; dropping onto a tile groups both into a folder.
    public final boolean handleTileDrag(View view, DragEvent event, String key, String folderId) {
        boolean accept = true;
        Object localStateObj = event.getLocalState();
        if (!(localStateObj instanceof DragPayload)) {
            return false;
        }
        DragPayload payload = (DragPayload) localStateObj;
        // A folder tile is identified by LayoutConfig.keyFor(folderId), an app tile by its own
        // key.
        String targetKey = folderId != null ? LayoutConfig.keyFor(folderId) : key;
        String payloadId = payload.key;
        // Payload keys starting with "f:" belong to folders.
        boolean draggingFolder = payloadId != null && payloadId.startsWith("f:");
        Folder folder = null;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // A tile never accepts a drag of itself.
                if (payload.key.equals(targetKey)) {
                    return false;
                }
                // Refuses payloads that carry a folderId, and refuses folder drags unless folder
                // ordering is on. Otherwise this tile accepts the drag.
                return payload.folderId != null || !dropEnabled && draggingFolder ? false : accept;
            // Location and enter events both update the highlight as the pointer crosses zones.
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_ENTERED: {
                int position = computeDropSide(view, event, draggingFolder);
                // The tag encodes the zone as 2 + side, so 1, 2 or 3; the background is rebuilt
                // only when the drag moves into a different zone.
                Integer tag = 2 + position;
                if (!tag.equals(view.getTag())) {
                    view.setTag(tag);
                    Drawable highlight;
                    if (position == 0) {
                        // Middle zone: a tinted accent fill (alpha 0x30) with a 2 dp accent
                        // border.
                        highlight = Drawables.rounded(theme.accent & 0xFFFFFF | 0x30000000, ui.dp(16f), ui.dp(2f), theme.accent);
                    } else {
                        // A thin bar on the side where the tile will be inserted.
                        boolean before = position < 0;
                        GradientDrawable line = new GradientDrawable();
                        line.setColor(theme.accent);
                        line.setCornerRadius(ui.dp(3f));
                        LayerDrawable marker = new LayerDrawable(new Drawable[]{line});
                        marker.setLayerGravity(0, (before ? Gravity.START : Gravity.END) | Gravity.FILL_VERTICAL);
                        marker.setLayerWidth(0, ui.dp(6f));
                        marker.setLayerInsetTop(0, ui.dp(10f));
                        marker.setLayerInsetBottom(0, ui.dp(10f));
                        highlight = marker;
                    }
                    view.setBackground(highlight);
                }
                return true;
            }
            case DragEvent.ACTION_DROP: {
                // The highlight and zone tag are cleared before the drop is handled.
                view.setTag(null);
                view.setBackground(null);
                // The side is computed again from the drop point; 0 means a drop in the middle.
                int position = computeDropSide(view, event, draggingFolder);
                if (position != 0) {
                    LayoutConfig config = layoutConfig;
                    // Work on a copy of the displayed order, so a failed check leaves dragOrder
                    // untouched.
                    ArrayList<String> current = new ArrayList<>(dragOrder);
                    String movedId = payload.key;
                    boolean after = position > 0;
                    // Both keys must be distinct and on screen; otherwise the drop is accepted and
                    // changes nothing.
                    if (movedId != null && targetKey != null && !movedId.equals(targetKey) && current.contains(movedId) && current.contains(targetKey)) {
                        ArrayList<String> reordered = new ArrayList<>(current);
                        reordered.remove(movedId);
                        int index = reordered.indexOf(targetKey);
                        // Example: [A, B, C, D] with D dropped on B's left edge removes D, finds B
                        // at 1 and inserts there: [A, D, B, C]. On B's right edge D goes to index
                        // 2: [A, B, D, C].
                        reordered.add(after ? index + 1 : index, movedId);
                        // An unchanged order writes nothing.
                        if (!reordered.equals(current)) {
                            ArrayList<String> order = config.order;
                            for (String entry : order) {
                                // Keys in the saved order that are not on screen now are appended
                                // after, so they keep a place instead of being dropped.
                                if (!reordered.contains(entry)) {
                                    reordered.add(entry);
                                }
                            }
                            order.clear();
                            // The saved order holds at most 400 keys.
                            for (int n = 0; n < reordered.size() && n < 400; n++) {
                                order.add(reordered.get(n));
                            }
                            layoutConfig.save(this);
                            mainHandler.post(new HomeRunnable(this, 2));
                        }
                    }
                    return true;
                }
                FolderStore store = folderStore;
                if (folderId != null) {
                    // Dropped on a folder tile: the payload joins that folder.
                    folder = store.addToFolder(store.findFolder(folderId), payload.key);
                } else {
                    String movedId = payload.key;
                    // Dropped on the middle of an app: both keys must be non-empty and distinct.
                    if (movedId != null && key != null && !movedId.isEmpty() && !key.isEmpty() && !movedId.equals(key)) {
                        ArrayList<Folder> folders = store.folders;
                        Folder existing = null;
                        for (Folder candidate : folders) {
                            // When the target already sits in a folder, the moved app joins that
                            // folder.
                            if (candidate.items.contains(key)) {
                                existing = candidate;
                                break;
                            }
                        }
                        if (existing != null) {
                            folder = store.addToFolder(existing, movedId);
                        } else {
                            // Otherwise both apps leave any folder they were in, and a new folder
                            // holds the target first and the moved app second.
                            store.detach(movedId);
                            store.detach(key);
                            String newId;
                            do {
                                // Folder ids are "f" plus a counter, skipping any id already used:
                                // with f1 and f2 taken and the counter at 1, the new id is f3 and
                                // the counter ends at 4.
                                newId = "f" + store.nextFolderNumber++;
                            } while (store.findFolder(newId) != null);
                            Folder created = new Folder(newId);
                            ArrayList<String> items = created.items;
                            items.add(key);
                            items.add(movedId);
                            folders.add(created);
                            // prune may remove folders; the new one is used only if it survives.
                            store.prune();
                            if (folders.contains(created)) {
                                folder = created;
                            }
                        }
                    }
                }
                if (folder != null) {
                    folderStore.save(this);
                    // A new folder made in the grid takes the saved position of the tile it was
                    // dropped on. Example: a target at index 5 puts the folder key at 5 and moves
                    // the target to 6.
                    if (dropEnabled && folderId == null) {
                        // Put the new folder where the tile it was dropped on sits.
                        String folderKey = LayoutConfig.keyFor(folder.id);
                        ArrayList<String> order = layoutConfig.order;
                        if (!order.contains(folderKey)) {
                            int index = order.indexOf(key);
                            if (index >= 0) {
                                order.add(index, folderKey);
                            }
                        }
                        layoutConfig.save(this);
                    }
                    mainHandler.post(new HomeRunnable(this, 2));
                }
                return true;
            }
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
                // Leaving a tile or ending the drag clears its highlight and zone tag.
                view.setTag(null);
                view.setBackground(null);
                return true;
            default:
                return true;
        }
    }

    public final void showAppsPanel(boolean enabled) {
        // Opening the panel ends arrange mode first. The grid is rebuilt only when the grid was
        // not already built.
        if (enabled) setArrangeMode(false);
        // Closing forgets the open folder and removes its overlay.
        if (!enabled) { openFolderId = null; removeOverlay(); }
        if (enabled && !appGridShown) rebuildAppGrid();
        appsPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Label of an app key: the app's own label when found; otherwise the package of the component
     * after the first four characters, or the key itself when that does not parse.
     */
    public final String getAppLabel(String key) {
        AppItem app = findAppEntry(key);
        if (app != null) return app.label;

        ComponentName cn = ComponentName.unflattenFromString(key.substring(Math.min(key.length(), 4)));
        return cn != null ? cn.getPackageName() : key;
    }

    /**
     * Opens or closes the home editor. Opening is refused while moving; closing is always allowed
     * and drops the editor object.
     */
    public final void showHomeEditor(boolean show) {
        if (show) {
            if (rejectIfMoving()) return;
        }
        if (!show) {
            homeEditor = null;
            drawerPanel.removeAllViews();
            drawerPanel.setVisibility(View.GONE);
            return;
        }

        setArrangeMode(false);
        // A new editor is created on every opening, bound to the current settings and page.
        homeEditor = new HomeEditor(ui, this, settings, drawerPanel, pageIndex);
        HomeEditor editor = homeEditor;
        FrameLayout overlay = editor.container;
        overlay.removeAllViews();

        UiKit ui = editor.ui;
        overlay.setBackgroundColor(ui.theme.background);
        overlay.setClickable(true);

        LinearLayout panel = new LinearLayout(ui.context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Opaque surface colour and a border at least 1 px wide.
        panel.setBackground(Drawables.rounded(ui.theme.surface | 0xFF000000, ui.dp(22), Math.max(1, ui.dp(1)), ui.theme.border));
        panel.setPadding(ui.dp(22), ui.dp(16), ui.dp(22), ui.dp(16));
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(-1, -1);
        panelLp.setMargins(ui.dp(40), ui.dp(24), ui.dp(40), ui.dp(24));
        overlay.addView(panel, panelLp);

        LinearLayout header = new LinearLayout(ui.context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        IconView pencil = new IconView(ui.context,
                "S M4 20 L4.8 16.2 L15.8 5.2 C16.6 4.4 17.9 4.4 18.7 5.2 C19.5 6 19.5 7.3 18.7 8.1 L7.7 19.1 Z M14 7 L17 10",
                ui.theme.iconColor);
        pencil.inset = 0.04f;
        header.addView(pencil, new LinearLayout.LayoutParams(ui.dp(26), ui.dp(26)));
        TextView title = ui.label(24f, ui.theme.textPrimary, ui.theme.medium);
        title.setText(ui.pick("Editar a tela inicial", "Editar la pantalla de inicio", "Edit the home screen"));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f);
        tlp.leftMargin = ui.dp(12);
        header.addView(title, tlp);
        editor.addButton(header, ui.button(ui.pick("Padrão", "Predeterminado", "Default"), null, false, new HomeEditorAction(editor, 0)));
        // The theme button is added only when the editor's host is this activity type.
        if (editor.host instanceof HomeActivity) {
            editor.addButton(header, ui.button(ui.pick("Tema", "Tema", "Theme"),
                    "S M12 3.5 C7.3 3.5 3.5 7.3 3.5 12 C3.5 16.7 7.3 20.5 12 20.5 C13.1 20.5 13.8 19.7 13.8 18.8 C13.8 17.6 12.8 17.2 12.8 16.1 C12.8 15.1 13.6 14.4 14.6 14.4 H16.6 C18.8 14.4 20.5 12.7 20.5 10.5 C20.5 6.6 16.7 3.5 12 3.5 Z | F O8 11.2 1.3 O10.5 7.6 1.3 O15 7.8 1.3",
                    false, new HomeEditorAction(editor, 8)));
        }
        editor.addButton(header, ui.button(ui.pick("Cancelar", "Cancelar", "Cancel"), null, false, new HomeEditorAction(editor, 9)));
        editor.addButton(header, ui.button(ui.pick("Pronto", "Listo", "Done"), "S M5 12.5 L10 17.5 L19 7", true, new HomeEditorAction(editor, 10)));
        panel.addView(header, new LinearLayout.LayoutParams(-1, ui.dp(50)));

        editor.scrollView = new ScrollView(ui.context);
        editor.scrollView.setVerticalScrollBarEnabled(false);
        editor.scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        editor.itemsLayout = new LinearLayout(ui.context);
        editor.itemsLayout.setOrientation(LinearLayout.VERTICAL);
        editor.scrollView.addView(editor.itemsLayout, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, 0, 1f);
        slp.topMargin = ui.dp(12);
        panel.addView(editor.scrollView, slp);

        // populate fills the scrolling list with the editable items; the overlay shows only after
        // that.
        editor.populate();
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Finds an app by key in recentApps: the part after the first four characters must equal a
     * component's flattened name. Non-app keys and misses return null.
     */
    public final AppItem findAppEntry(String key) {
        if (!HomeConfig.isAppKey(key)) return null;
        String cn = key.substring(4);
        for (AppItem app : (List<AppItem>) recentApps) {
            if (app.component.flattenToString().equals(cn)) return app;
        }
        return null;
    }

    /**
     * Opens the car functions sheet, or hides it. Opening ends arrange mode and rebuilds the sheet
     * each time.
     */
    public final void showCarFunctions(boolean show) {
        if (carFunctionsFrame == null) return;
        if (!show) {
            carFunctionsFrame.setVisibility(View.GONE);
            return;
        }

        setArrangeMode(false);
        LinearLayout panel = buildSheetPanel(carFunctionsFrame,
            pickLocalized("Funções do carro", "Funciones del vehículo", "Car functions"),
            new HomeRunnable(this, 7));

        // Columns: half the app count rounded up, between 4 and 7. 9 apps give 5; 15 give 8,
        // capped at 7; 3 give 2, raised to 4.
        int colCount = Math.min(7, Math.max(4, (allApps.size() + 1) / 2));
        // At most 21 functions, with 72 dp icons.
        LinearLayout grid = buildAppGrid(colCount, 21, 72);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, 0, 1f);
        glp.topMargin = ui.dp(20);
        glp.bottomMargin = ui.dp(40);
        panel.addView(grid, glp);
        carFunctionsFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes the whole system UI flag set from settings and theme and applies it only when it
     * differs from what the decor view has.
     */
    public final void applySystemUiFlags() {
        View decor = getWindow().getDecorView();
        int flags = 0;
        // Immersive mode hides both bars and lays the content under them; the sticky variant
        // brings them back only for a moment after a swipe from the edge.
        if (settings != null && settings.immersive)
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                   | View.SYSTEM_UI_FLAG_FULLSCREEN
                   | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                   | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // A light theme asks for dark status bar icons.
        if (theme != null && theme.light)
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (decor.getSystemUiVisibility() != flags)
            decor.setSystemUiVisibility(flags);
    }

    /**
     * Builds one HomeState from the latest readings, then fills the "now" card for its state and
     * shows or hides the header banner.
     */
    public final void refreshStatusCard() {
        if (this.nowCard != null && settings != null) {
            HomeState state = new HomeState();
            state.snapshot = vehicleSnapshot;
            // Details older than a minute are treated as missing
            state.details = bydValues != null && Math.abs(System.currentTimeMillis() - bydValues.timeMs) < 60000L ? bydValues : null;
            state.chargeSession = chargeSession;
            state.climate = climateState;
            ChargeTracker tracker = chargeTracker;
            // Whether the tracker has a session running right now.
            state.hasActiveCharge = tracker != null && tracker.activeSession() != null;
            state.liveTripJson = liveTripJson;
            state.tripJson = tripJson;
            state.navJson = navJson;
            state.infoJson = detailsJson;
            // While moving is set, no suggestion is passed on, so the card cannot build a
            // suggestion from stale data while the car is moving.
            state.suggestionJson = this.moving ? null : pendingJson;
            state.pricePerKwh = this.pricePerKwh;
            state.moving = this.moving;
            state.nowMs = System.currentTimeMillis();
            String bannerLine;
            // The card is filled only when a "now" section is on the current page and its view
            // exists.
            if (activeModes.contains("now")) {
                NowCard model = this.nowCard;
                if (model.cardView == null) {
                    bannerLine = "";
                } else {
                    // 0 = driving, 1 = charging, 2 = plugged in, 3 = suggestion, 4 = trip ended, 5 = low battery
                    int kind = StateOrdinals.indexOf(NowCard.stateOf(state));
                    NumberFormat numberFormat = model.decimalFormat;
                    UiKit ui = model.ui;
                    if (kind != 0) {
                        if (kind != 1) {
                            if (kind != 2) {
                                if (kind == 3) {
                                    JSONObject suggestion = state.suggestionJson;
                                    // Title from the "to" field: "work" and "home" have their own
                                    // questions, other targets use the name.
                                    String name = suggestion.optString("name", "");
                                    String target = suggestion.optString("to", "");
                                    String title = "work".equals(target)
                                            ? ui.pick("Indo para o trabalho?", "\u00bfVas al trabajo?", "Heading to work?")
                                            : "home".equals(target)
                                            ? ui.pick("Indo para casa?", "\u00bfVas a casa?", "Heading home?")
                                            : ui.pick("Indo para ", "\u00bfVas a ", "Heading to ") + name
                                            + ui.pick("?", "?", "?");
                                    long secs = suggestion.optLong("secs", -1L);
                                    String timeText = suggestion.optString("timeTxt", "");
                                    // With a travel time in seconds the line reads duration ·
                                    // arrival clock: 1500 s gives 25 minutes and an arrival 25
                                    // minutes from now. An empty "timeTxt" is replaced by the
                                    // formatted minutes.
                                    if (secs > 0L) {
                                        StringBuilder builder = new StringBuilder();
                                        if (timeText.isEmpty()) {
                                            timeText = NowCard.formatMinutes(Math.max(1L, secs / 60L));
                                        }
                                        timeText = builder.append(timeText).append(" \u00b7 ")
                                                .append(ui.pick("chegada ", "llegada ", "arrival "))
                                                .append(model.formatClock(secs * 1000L + state.nowMs)).toString();
                                    }
                                    // A traffic flag adds a note after the time.
                                    String detail = suggestion.optBoolean("traffic", false)
                                            ? timeText
                                            + ui.pick(" (com tr\u00e2nsito)", " (con tr\u00e1fico)", " (with traffic)")
                                            : timeText;
                                    model.showCard(ui.pick("Sugest\u00e3o", "Sugerencia", "Suggestion"), ui.theme.routeColor, title, detail, model.statusLine(state));
                                    // Actions are passed as flat groups of four: label, icon path,
                                    // a "1" or "0" string and the action; Go gets "1", Not now
                                    // "0".
                                    Object[] actions = new Object[8];
                                    actions[0] = ui.pick("Ir", "Ir", "Go");
                                    actions[1] = "F M12 3 L19 20 L12 16 L5 20 Z";
                                    actions[2] = "1";
                                    CardAction goAction = new CardAction(model, 4);
                                    String notNowLabel = ui.pick("Agora n\u00e3o", "Ahora no", "Not now");
                                    CardAction dismissAction = new CardAction(model, 5);
                                    actions[3] = goAction;
                                    actions[4] = notNowLabel;
                                    actions[5] = "S M6 6 L18 18 M18 6 L6 18";
                                    actions[6] = "0";
                                    actions[7] = dismissAction;
                                    model.setActions(actions);
                                    bannerLine = "";
                                } else {
                                    if (kind != 4) {
                                        if (kind != 5) {
                                            model.showDefault(state);
                                        } else {
                                            // Low battery: the range line shows only when the
                                            // range is valid.
                                            double rangeKm = NowCard.rangeKm(state);
                                            model.showCard(ui.pick("Bateria baixa", "Bater\u00eda baja", "Low battery"), ui.theme.warning,
                                                    model.statusLine(state),
                                                    NowCard.isValid(rangeKm)
                                                    ? ui.pick("D\u00e1 para uns ", "Alcanza para unos ", "Good for about ")
                                                    + model.integerFormat.format(Math.round(rangeKm)) + " km" : "",
                                                    ui.pick("Bom momento para carregar.", "Buen momento para cargar.",
                                                    "A good time to charge."));
                                            model.setActions(ui.pick("Energia", "Energ\u00eda", "Energy"),
                                                    "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z", "0", new CardAction(model, 7));
                                        }
                                    } else {
                                        // The live trip is shown only when the poll reports
                                        // gearRaw 3; otherwise the first stored trip is used, and
                                        // with neither the default card shows.
                                        JSONObject trip = state.tripJson.optJSONObject("live");
                                        JSONArray trips = state.tripJson.optJSONArray("trips");
                                        BydVehicle.Snapshot snapshot;
                                        if (trip == null || (snapshot = state.snapshot) == null || snapshot.gearRaw != 3) {
                                            trip = trips == null ? null : trips.optJSONObject(0);
                                        }
                                        if (trip == null) {
                                            model.showDefault(state);
                                        } else {
                                            String summary = numberFormat.format(trip.optDouble("km", 0.0)) + " km \u00b7 "
                                                    + NowCard.formatMinutes(trip.optLong("min", 0L));
                                            StringBuilder builder = new StringBuilder();
                                            // Consumption is added only when valid and above 0.
                                            double per100 = trip.optDouble("p100", -999.0);
                                            if (NowCard.isValid(per100) && per100 > 0.0) {
                                                builder.append(numberFormat.format(per100));
                                                builder.append(" kWh/100 km");
                                            }
                                            long startPct = trip.optLong("c0", -1L);
                                            long endPct = trip.optLong("c1", -1L);
                                            // The SOC range is added only when both ends are above
                                            // 0.
                                            if (startPct > 0L && endPct > 0L) {
                                                builder.append(builder.length() > 0 ? " \u00b7 " : "");
                                                builder.append(startPct);
                                                builder.append(ui.pick("% a ", "% a ", "% to "));
                                                builder.append(endPct);
                                                builder.append('%');
                                            }
                                            double cost = trip.optDouble("cost", -1.0);
                                            // A cost above 0 adds a cost line.
                                            String costLine = cost > 0.0
                                                    ? ui.pick("Custo: ", "Costo: ", "Cost: ") + model.formatCost(cost) : "";
                                            model.showCard(ui.pick("Viagem que acabou", "Viaje que termin\u00f3", "Trip just ended"),
                                                    ui.theme.trip, summary, builder.toString(), costLine);
                                            model.setActions(ui.pick("Di\u00e1rio", "Diario", "Logbook"),
                                                    "S M4 5 C6.5 4 9.5 4 12 5.5 C14.5 4 17.5 4 20 5 V19 C17.5 18 14.5 18 12 19.5 C9.5 18 6.5 18 4 19 Z M12 5.5 V19.5",
                                                    "0", new CardAction(model, 1));
                                        }
                                    }
                                    bannerLine = "";
                                }
                            } else {
                                BydDetails.Values details = state.details;
                                String title;
                                String label;
                                // Plugged state: chgGun 5 is supplying power, chgState 3 is
                                // complete, anything else is waiting to charge.
                                if (details.chgGun == 5) {
                                    title = ui.pick("Fornecendo energia", "Suministrando energ\u00eda", "Supplying power");
                                    label = "V2L";
                                } else if (details.chgState == 3) {
                                    label = ui.pick("Cabo conectado", "Cable conectado", "Cable connected");
                                    title = ui.pick("Carga completa", "Carga completa", "Charge complete");
                                } else {
                                    label = ui.pick("Cabo conectado", "Cable conectado", "Cable connected");
                                    title = ui.pick("Esperando para carregar", "Esperando para cargar", "Waiting to charge");
                                }
                                ChargeSession session = state.chargeSession;
                                String lastChargeLine;
                                // Last charge line: energy added and, with a price, its cost;
                                // empty without a positive amount.
                                if (session != null && session.count > 0 && NowCard.isValid(session.addedKwh) && session.addedKwh > 0.0) {
                                    StringBuilder builder = new StringBuilder()
                                            .append(ui.pick("\u00daltima carga: +", "\u00daltima carga: +",
                                            "Last charge: +"));
                                    String added = NumberText.appendFormatted(numberFormat, session.addedKwh, builder, " kWh");
                                    double cost = Pricing.cost(session.addedKwh, state.pricePerKwh);
                                    lastChargeLine = cost > 0.0 ? NumberText.builderOf(added, " \u00b7 ").append(model.formatCost(cost)).toString() : added;
                                } else {
                                    lastChargeLine = "";
                                }
                                model.showCard(label, ui.theme.success, title, model.statusLine(state), lastChargeLine);
                                model.setActions(ui.pick("Energia", "Energ\u00eda", "Energy"),
                                        "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z", "0", new CardAction(model, 6));
                                bannerLine = "";
                            }
                        } else {
                            BydDetails.Values details = state.details;
                            double soc = NowCard.socPercent(state);
                            int chgGun = details.chgGun;
                            String gunType;
                            if (chgGun == 3) {
                                gunType = "DC";
                            } else if (chgGun == 2) {
                                gunType = "AC";
                            } else {
                                gunType = "";
                            }
                            String headline;
                            if (NowCard.isValid(soc)) {
                                // Headline: SOC as a whole percent, or a dash, followed by the
                                // power when above 0.
                                headline = Math.round(soc) + "%";
                            } else {
                                headline = "\u2014";
                            }
                            if (NowCard.isValid(details.chgKw) && details.chgKw > 0.0) {
                                StringBuilder builder = NumberText.builderOf(headline, " \u00b7 ");
                                headline = NumberText.appendFormatted(numberFormat, details.chgKw, builder, " kW");
                            }
                            StringBuilder builder = new StringBuilder();
                            long now = state.nowMs;
                            // The 80% time and the finish time are each added only when their
                            // estimate is above 0; minutes left are at least 1.
                            long eightyAt = ChargeSession.estimateTime80(details.chgKw, details.energyKwh, soc, now);
                            if (eightyAt > 0L) {
                                builder.append(ui.pick("80% \u00e0s ", "80% a las ", "80% at "));
                                builder.append(model.formatClock(eightyAt));
                            }
                            long finishAt = ChargeSession.estimateFinish(state.nowMs, details.chgRestMin, details.chgKw, details.energyKwh, soc);
                            if (finishAt > 0L) {
                                if (builder.length() > 0) {
                                    builder.append(" \u00b7 ");
                                }
                                builder.append(ui.pick("termina ", "termina ", "done "));
                                builder.append(model.formatClock(finishAt));
                                builder.append(" (");
                                builder.append(NowCard.formatMinutes(Math.max(1L, (finishAt - state.nowMs) / 60000L)));
                                builder.append(')');
                            }
                            ChargeSession session = state.chargeSession;
                            double addedKwh;
                            // Energy this charge: the running session's amount when active and
                            // valid, else the head unit's chgKwh, else none.
                            if (session != null && session.active && NowCard.isValid(session.addedKwh)) {
                                addedKwh = state.chargeSession.addedKwh;
                            } else if (NowCard.isValid(details.chgKwh)) {
                                addedKwh = details.chgKwh;
                            } else {
                                addedKwh = -999.0;
                            }
                            String addedLine;
                            if (NowCard.isValid(addedKwh) && addedKwh > 0.0) {
                                String added = "+" + numberFormat.format(addedKwh)
                                        + ui.pick(" kWh nesta carga", " kWh en esta carga", " kWh this charge");
                                double cost = Pricing.cost(addedKwh, state.pricePerKwh);
                                addedLine = cost > 0.0 ? NumberText.builderOf(added, " \u00b7 ").append(model.formatCost(cost)).toString() : added;
                            } else {
                                addedLine = "";
                            }
                            // The small label gets "DC · " or "AC · " before "Charging" when the
                            // gun type is known.
                            model.showCard(new StringBuilder().append(gunType.isEmpty() ? "" : gunType.concat(" \u00b7 "))
                                    .append(ui.pick("Carregando", "Cargando", "Charging")).toString(), ui.theme.success, headline,
                                    builder.length() == 0
                                    ? ui.pick("Calculando a hora de terminar\u2026",
                                    "Calculando la hora de terminar\u2026", "Working out the finish time\u2026")
                                    : builder.toString(), addedLine);
                            model.setActions(ui.pick("Energia", "Energ\u00eda", "Energy"), "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z",
                                    "0", new CardAction(model, 0));
                            bannerLine = "";
                        }
                    } else {
                        JSONObject tripData = state.tripJson;
                        JSONObject live;
                        // Driving: the trip line from the live trip and the arrival line from an
                        // active route.
                        if (tripData == null) {
                            live = null;
                        } else {
                            live = tripData.optJSONObject("live");
                        }
                        String tripLine;
                        if (live != null) {
                            StringBuilder builder = new StringBuilder()
                                    .append(ui.pick("Nesta viagem: ", "En este viaje: ", "This trip: "));
                            String distance = NumberText.appendFormatted(numberFormat, live.optDouble("km", 0.0), builder, " km");
                            double per100 = live.optDouble("p100", -999.0);
                            tripLine = NowCard.isValid(per100) && per100 > 0.0
                                    ? NumberText.appendFormatted(numberFormat, per100, NumberText.builderOf(distance, " \u00b7 "), " kWh/100 km") : distance;
                        } else {
                            tripLine = "";
                        }
                        JSONObject nav = state.navJson;
                        String navLine;
                        if (nav != null && nav.optBoolean("on", false)) {
                            JSONObject navData = state.navJson;
                            bannerLine = "";
                            String eta = navData.optString("etaTxt", "");
                            String left = state.navJson.optString("leftTxt", "");
                            // The arrival line needs an ETA text; the time left is appended only
                            // when present.
                            if (!eta.isEmpty()) {
                                navLine = new StringBuilder().append(ui.pick("Chegada ", "Llegada ", "Arrival ")).append(eta)
                                        .append(left.isEmpty() ? "" : " \u00b7 ".concat(left)).toString();
                            } else {
                                navLine = "";
                            }
                        } else {
                            bannerLine = "";
                            navLine = "";
                        }
                        BydVehicle.Snapshot snapshot = state.snapshot;
                        String portuguese;
                        String spanish;
                        String english;
                        // gearRaw 1 is labelled reverse; any other gear shows as driving.
                        if (snapshot != null && snapshot.gearRaw == 1) {
                            portuguese = "R\u00e9";
                            spanish = "Reversa";
                            english = "Reverse";
                        } else {
                            portuguese = "Dirigindo";
                            spanish = "Conduciendo";
                            english = "Driving";
                        }
                        model.showCard(ui.pick(portuguese, spanish, english), ui.theme.routeColor, model.statusLine(state), tripLine, navLine);
                        // No actions while driving.
                        model.setActions();
                    }
                }
            } else {
                bannerLine = "";
            }
            if (navChip != null) {
                String bannerKind;
                // The banner shows only when stopped and no "now" card is on the page.
                if (!state.moving && !activeModes.contains("now")) {
                    // This is the raw NowCard.stateOf code, not the StateOrdinals index used for
                    // the card above. Here 4 reads the suggestion JSON and 2 reads charging
                    // details, so the numbers do not match the card's kinds.
                    int stateCode = NowCard.stateOf(state);
                    if (stateCode == 4) {
                        // Suggestion banner: the same question as the card, plus the "timeTxt"
                        // text when present.
                        String target = state.suggestionJson.optString("to", "");
                        String timeText = state.suggestionJson.optString("timeTxt", "");
                        bannerLine = new StringBuilder()
                                .append("work".equals(target)
                                ? pickLocalized("Indo para o trabalho?", "\u00bfVas al trabajo?", "Heading to work?")
                                : "home".equals(target) ? pickLocalized("Indo para casa?", "\u00bfVas a casa?", "Heading home?")
                                : pickLocalized("Indo para ", "\u00bfVas a ", "Heading to ") + state.suggestionJson.optString("name", "") + "?")
                                .append(timeText.isEmpty() ? "" : " \u00b7 ".concat(timeText)).toString();
                        bannerKind = "sugg";
                    } else if (stateCode == 2 && !activeModes.contains("charge")) {
                        // The charging banner appears only when no charge card is on the page.
                        BydDetails.Values details = state.details;
                        double socPct = details.socPct;
                        // A detailed SOC of -998 or below means none; the poll's value is used
                        // instead, or -999 without a poll.
                        if (!(socPct > -998.0)) {
                            BydVehicle.Snapshot snapshot = state.snapshot;
                            if (snapshot != null) {
                                socPct = snapshot.socPct;
                            } else {
                                socPct = -999.0;
                            }
                        }
                        StringBuilder builder = new StringBuilder();
                        // The percentage appears only when between 0 and 100.
                        if (socPct >= 0.0 && socPct <= 100.0) {
                            builder.append(Math.round(socPct));
                            builder.append('%');
                        }
                        if (details.chgKw > 0.0) {
                            if (builder.length() > 0) {
                                bannerLine = " \u00b7 ";
                            }
                            builder.append(bannerLine);
                            // Power uses one decimal in the UI locale, for example 7.4 kW.
                            builder.append(String.format(locale, "%.1f kW", Double.valueOf(details.chgKw)));
                        }
                        long now = state.nowMs;
                        long eightyAt = ChargeSession.estimateTime80(details.chgKw, details.energyKwh, socPct, now);
                        if (eightyAt > 0L) {
                            builder.append(" \u00b7 ");
                            builder.append(pickLocalized("80% \u00e0s ", "80% a las ", "80% at "));
                            // The 80% time follows the device's 24-hour setting.
                            builder.append(new SimpleDateFormat(DateFormat.is24HourFormat(this) ? "HH:mm" : "h:mm a", locale)
                                    .format(new Date(eightyAt)));
                        }
                        // With nothing else known the banner just says charging.
                        bannerLine = builder.length() == 0 ? pickLocalized("Carregando", "Cargando", "Charging") : builder.toString();
                        bannerKind = "chg";
                    } else {
                        bannerKind = "";
                    }
                } else {
                    bannerKind = "";
                }
                boolean visible = !bannerKind.isEmpty();
                // The icon path is set only when the banner kind changes; the text is updated
                // every time.
                if (!bannerKind.equals(lastBannerState)) {
                    lastBannerState = bannerKind;
                    if (visible) {
                        navIcon.setPath("sugg".equals(bannerKind) ? "F M12 3 L19 20 L12 16 L5 20 Z"
                                : "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z");
                    }
                }
                navChip.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) {
                    UiKit.setText(navText, bannerLine);
                    if (nowPlayingChip != null) {
                        // Showing the banner always hides the music chip.
                        nowPlayingChip.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Turns arrange mode on or off. Turning it on is refused while moving.
     */
    public final void setArrangeMode(boolean enabled) {
        if (enabled && rejectIfMoving()) {
            return;
        }
        // Without settings, with a locked layout or without a pager (clock mode) the mode is
        // forced off.
        if (settings == null || settings.locked || pagesView == null) {
            enabled = false;
        }
        // An unchanged state returns early, so the editor is not cleared or the panels refreshed
        // twice.
        if (enabled == dragEnabled) {
            return;
        }
        dragEnabled = enabled;
        // Pending editor content is cleared only when leaving the mode, and before the editor is
        // deactivated.
        if (!enabled) {
            layoutEditor.clear();
        }
        // The editor and the edit bar follow the new state, and refreshModeState updates the
        // functions button and dots.
        layoutEditor.setActive(enabled);
        updateEditControls();
        refreshModeState();
    }

    /**
     * Shows or closes the theme popup. Opening is refused while moving.
     */
    public final void setPopupVisible(boolean visible, boolean returnToEditor) {
        if (visible && rejectIfMoving()) {
            return;
        }
        if (!visible) {
            themePopup = null;
            // The popup's icon cache is static, so it is cleared under its own lock when the popup
            // closes.
            HashMap cache = ThemePopup.iconCache;
            synchronized (cache) {
                cache.clear();
            }
            overlayFrame.removeAllViews();
            overlayFrame.setVisibility(View.GONE);
            // A popup opened from the home editor returns to the editor once; the flag is cleared
            // before reopening.
            if (reopenEditor) {
                reopenEditor = false;
                showHomeEditor(true);
            }
            return;
        }
        // This remembers whether closing should return to the home editor. settings must be set
        // here. The "skin" theme passes false as the popup's last flag.
        reopenEditor = returnToEditor;
        (themePopup = new ThemePopup(ui, this, overlayFrame, !"skin".equals(settings.skin))).showPage(0);
    }

    /**
     * Returns true and shows a toast while moving; callers return at once on true.
     */
    public final boolean rejectIfMoving() {
        if (!moving) {
            return false;
        }
        showToast(pickLocalized("Dispon\u00edvel com o carro parado", "Disponible con el veh\u00edculo detenido",
                "Available when the car is stopped"));
        return true;
    }

    /**
     * Writes the media and app volume into the volume card and the pinned row.
     */
    public final void updateVolumeDisplay() {
        int mediaVol = -1;
        int mediaMax = 0;
        // Any failure leaves mediaVol at -1 and mediaMax at 0, so the media values below stay as
        // they were.
        try {
            mediaVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mediaMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Throwable ignored) {}
        if (vehicleCards != null) {
            int evs = currentVolume;
            TextView mediaText = vehicleCards.mediaValue;
            if (mediaText != null) {
                if (mediaVol >= 0 && mediaMax > 0) {
                    UiKit.setText(mediaText, String.valueOf(mediaVol));
                    // The gauge takes a 0–1 fraction: 9 of 15 gives 0.6.
                    vehicleCards.mediaGauge.setLevel((float) mediaVol / mediaMax);
                }
                // The app volume is a percentage, so 80 gives 0.8; it is written only when the
                // media value view exists.
                if (evs >= 0) {
                    UiKit.setText(vehicleCards.evsValue, evs + "%");
                    vehicleCards.evsGauge.setLevel(evs / 100.0F);
                }
            }
        }
        PinnedRow row = this.pinnedRow;
        if (row != null) {
            int evs = currentVolume;
            UiKit ui = row.ui;
            // The pinned row needs only the current media level, not the maximum.
            if (mediaVol >= 0) {
                row.setValue("mediaVol", String.valueOf(mediaVol), ui.theme.highlight);
            }
            if (evs >= 0) {
                row.setValue("evsVol", String.valueOf(evs), ui.theme.highlight);
            }
        }
    }

	/**
	 * Rebuilds the whole home screen from the stored layout and can run again on a live activity.
	 * The old layout editor, quick panel, audio panel and open drawer are released or closed, and
	 * the remembered values are reset so the new, empty views get filled.
	 */
	public final void buildHomeScreen() {
		// Mode 0 is MODE_PRIVATE; an empty or unreadable layout is handed to HomeConfig.parse as
		// it is.
		String layoutJson = getSharedPreferences("home", 0).getString("layout", "");
		HomeConfig settingsStore = HomeConfig.parse(layoutJson);
		// A stored layout older than format version 2 is written back in the current format.
		if (layoutJson != null && !layoutJson.trim().isEmpty()) {
			boolean needsSave;
			try {
				// Only non-empty text reaches this check, and text that is not JSON is not
				// rewritten.
				needsSave = new JSONObject(layoutJson).optInt("v", 1) < 2;
			} catch (Exception ignored) {
				needsSave = false;
			}
			if (needsSave)
				settingsStore.save(this);
		}
		settings = settingsStore;

		// The theme depends on settings.skin, so it must be loaded after settings is set.
		theme = Theme.load(this, isStandardMode());

		ExecutorService sharedExecutor = AppExecutors.executor;
		String lang = LocaleStrings.language(this);
		// pt maps to Brazilian Portuguese, es to Spanish, zh to Traditional Chinese, anything else
		// to US English.
		Locale locale = "pt".equals(lang) ? new Locale("pt", "BR")
				: "es".equals(lang) ? new Locale("es") : "zh".equals(lang) ? Locale.TRADITIONAL_CHINESE : Locale.US;

		this.locale = locale;
		ui = new UiKit(this, theme, locale);

		vehicleCards = new DashboardPanel(ui, this);

		infoCards = new InfoCards(ui, this);

		nowCard = new NowCard(ui, this);

		pinnedRow = new PinnedRow(ui, this);
		// The previous editor is released before its replacement is made.
		if (layoutEditor != null) {
			layoutEditor.release();
		}

		layoutEditor = new LayoutEditor(ui, this);

		// The old car controls are released before new ones take the handlers.
		if (carControls != null)
			carControls.release();
		carControls = new CarControls(ui, this, workerHandler, mainHandler, carDevices);

		// Clock mode has no pager, so arrange mode is switched off.
		if (settings.clockMode)
			dragEnabled = false;
		// Clamped to the pages: with 3 pages an index of 4 becomes 2; with no pages it becomes 0.
		pageIndex = Math.max(0, Math.min(settings.pages.size() - 1, pageIndex));

		// The built-in car apps are resolved once and again only when the language changes.
		if (cachedApps == null || !lang.equals(cachedLanguage)) {
			PackageManager packageManager = getPackageManager();

			List<AppInfo> appList = new ArrayList<>();
			List<AppInfo> baseList = new ArrayList<>();

			// The list order is the order shown in the car functions sheet and the functions card.
			baseList.add(new AppInfo("carsettings", LocaleStrings.pick(this, "Ajustes do carro", "Ajustes del vehículo", "Car settings"), HomeIntents.componentIntent(
					"com.byd.carsettings",
					"com.byd.carsettings.MainActivity")));

			// The energy and tyre entries use the same action with different FUNCTION_ID extras
			// and this app's package as FROM.
			baseList.add(new AppInfo("energy", LocaleStrings.pick(this, "Energia", "Energía", "Energy"),
					new Intent("android.intent.action.BYD_DILINK").putExtra("FUNCTION_ID", "00500300000000")
							.putExtra("FROM",
							getPackageName())
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));

			baseList.add(new AppInfo("tyre", LocaleStrings.pick(this, "Pneus", "Neumáticos", "Tyres"),
					new Intent("android.intent.action.BYD_DILINK").putExtra("FUNCTION_ID", "01300200000000")
							.putExtra("FROM",
							getPackageName())
							.addFlags(268435456)));

			Intent camerasIntent = HomeIntents.componentIntent("com.byd.avc", "com.byd.avc.AutoVideoActivity").putExtra("from_launcher", true);
			baseList.add(new AppInfo("avc", LocaleStrings.pick(this, "Câmeras", "Cámaras", "Cameras"), camerasIntent));

			baseList.add(new AppInfo("cdr", LocaleStrings.pick(this, "Câmera veicular", "Cámara del vehículo", "Dashcam"),
					HomeIntents.componentIntent("com.byd.cdr", "com.byd.cdr.main.CDRActivity")));

			baseList.add(new AppInfo("phone", LocaleStrings.pick(this, "Telefone", "Teléfono", "Phone"), HomeIntents.componentIntent(
					"com.byd.bluetoothcall",
					"com.byd.bluetoothcall.BluetoothCallActivity")));
			baseList.add(new AppInfo("media", LocaleStrings.pick(this, "Mídia", "Multimedia", "Media"), HomeIntents.componentIntent(
					"com.byd.mediacenter",
					"com.byd.mediacenter.main.MediaActivity")));

			// The first installed navigation app wins.
			Intent navIntent = null;
			// Candidates are tried in this order; the first with a launch intent wins, and with
			// none the map entry has a null intent and is dropped below.
			String[] nav = { "com.telenav.app.arp", "com.telenav.app.cvs", "com.byd.automap", "com.neusoft.na.navigation" };
			for (int i = 0; i < nav.length; i++) {
				navIntent = HomeIntents.launchIntent(nav[i], this);
				if (navIntent != null)
					break;
			}
			ExecutorService executorRef = AppExecutors.executor;
			baseList.add(new AppInfo("map", LocaleStrings.pick(this, "Mapa", "Mapa", "Map"), navIntent));
			baseList.add(new AppInfo("carplay", "CarPlay", HomeIntents.componentIntent(
					"com.byd.carplay.ui",
					"com.byd.carplay.ui.MainActivity")));

			Intent autoIntent = HomeIntents.launchIntent("com.byd.androidauto", this);
			// A second package is tried when the first has no launch intent.
			if (autoIntent == null)
				autoIntent = HomeIntents.launchIntent("com.google.android.projection.sink", this);
			baseList.add(new AppInfo("aa", "Android Auto", autoIntent));

			Intent themes = HomeIntents.launchIntent("com.byd.automultipletheme", this);
			// The extra is added only when the themes app exists.
			if (themes != null)
				themes.putExtra("app_type", 2);
			baseList.add(new AppInfo("theme", LocaleStrings.pick(this, "Temas", "Temas", "Themes"), themes));
			baseList.add(new AppInfo("manual", LocaleStrings.pick(this, "Manual", "Manual", "Manual"),
					HomeIntents
					.launchIntent("com.byd.auto_emanual", this)));
			baseList.add(new AppInfo("store", LocaleStrings.pick(this, "Loja", "Tienda", "Store"), HomeIntents.launchIntent("com.byd.overseaappstore", this)));
			baseList.add(new AppInfo("voice", LocaleStrings.pick(this, "Voz", "Voz", "Voice"), HomeIntents.launchIntent(
					"com.byd.vrsettings",
					this)));

			// Only apps that resolve on this head unit are kept, with their icons.
			for (AppInfo app : baseList) {
				// At most 99 entries are kept.
				if (appList.size() >= 99)
					break;
				// Entries with no intent are skipped.
				if (app.intent == null)
					continue;
				try {
					// An intent no activity answers, one whose answer has no activityInfo, or one
					// that throws is dropped.
					ResolveInfo resolveInfo = packageManager.resolveActivity(app.intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (resolveInfo != null) {
						PackageItemInfo activityInfo = resolveInfo.activityInfo;
						if (activityInfo == null)
							continue;
						// The icon comes from the resolved activity.
						app.icon = activityInfo.loadIcon(packageManager);
						appList.add(app);
					}
				} catch (Throwable ignored) {
				}
			}
			cachedApps = appList;
			cachedLanguage = lang;
		}
		allApps = cachedApps;

		// Views of the previous tree are dropped before the screen is rebuilt.
		pagesView = null;
		pageDots = null;
		carFunctionsButton = null;
		rightDropZone = null;
		leftDropZone = null;
		batteryRing = null;
		readyBadge = null;
		outTempText = null;
		rangeText = null;
		trackTitle = null;
		albumArt = null;
		hintText = null;
		navText = null;
		musicSourceIcon = null;
		playButton = null;
		musicProgress = null;
		musicControls = null;
		musicOverlay = null;
		mapExtraFrame = null;
		phoneCard = null;
		mapCardFrame = null;
		mapExtraRow = null;
		bottomBar = null;
		mapPanelBody = null;
		mapIndicator = null;
		hintText = null;
		speedText = null;
		batteryText = null;
		routeLeftText = null;
		titleText = null;
		recentsContainer = null;
		appsContainer = null;
		backgroundImage = null;
		trackText = null;
		nowPlayingChip = null;
		navChip = null;
		this.navText = null;
		navIcon = null;
		notificationIcon = null;
		signalIcon = null;
		bluetoothIcon = null;
		wifiIcon = null;

		// "system" shows the device wallpaper behind a transparent window; any other value paints
		// the theme background.
		boolean isAlphaMode = "system".equals(settings.wallpaper);

		if (isAlphaMode) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			getWindow().setBackgroundDrawable(new ColorDrawable(theme.background));
		}

		// Status and navigation bars take the background colour in both cases.
		getWindow().setStatusBarColor(theme.background);
		getWindow().setNavigationBarColor(theme.background);
		applySystemUiFlags();

		rootFrame = new FrameLayout(this);

		if (isAlphaMode) {
			rootFrame.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// A diagonal gradient from the accent background at top-left into the plain
			// background.
			rootFrame.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
					new int[] { theme.backgroundAccent, theme.background, theme.background }));
		}

		// A wallpaper image view exists only when the system wallpaper is not shown and either
		// isStandardMode() holds or the theme has an image.
		if (!isAlphaMode && (isStandardMode() || theme.hasWallpaperImage())) {
			// FIT_XY stretches the image to fill the root.
			backgroundImage = new ImageView(this);
			backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
			rootFrame.addView(backgroundImage, UiKit.matchParent());
			String wallpaper = settings.wallpaper;
			Theme currentTheme = theme;
			DisplayMetrics metrics = new DisplayMetrics();
			// Real metrics include the system bars, so the wallpaper is sized for the whole
			// display.
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			ImageView imageView = backgroundImage;
			// The wallpaper is loaded on the executor and set on the image view.
			executor.execute(new WallpaperTask(this, wallpaper, currentTheme, metrics, imageView, 0));
		} else {
			Bitmap previous = WallpaperCache.bitmap;
			// Without an image view the cached wallpaper bitmap and its key are dropped under the
			// class lock.
			synchronized (WallpaperCache.class) {
				WallpaperCache.bitmap = null;
				WallpaperCache.key = "";
			}
		}

		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		// The top padding is 10 dp when compact is set and 6 dp otherwise; the sides stay
		// 16 dp.
		column.setPadding(ui.dp(16), ui.dp(settings.compact ? 10 : 6), ui.dp(16), ui.dp(10));
		// SwipeHost wraps the whole column and reports swipes through swipeCallbacks.
		contentHost = new SwipeHost(this, swipeCallbacks);
		rootFrame.addView(contentHost, UiKit.matchParent());
		contentHost.addView(column, UiKit.matchParent());
		LinearLayout actionBar = new LinearLayout(this);
		actionBar.setOrientation(LinearLayout.HORIZONTAL);
		actionBar.setGravity(Gravity.CENTER_VERTICAL);
		// brandBadge can return null, in which case no badge is added.
		BrandBadge logo = ui.brandBadge(true);

		if (logo != null) {
			ui.addBadge(actionBar, logo);
			actionBar.setPadding(ui.dp(4), 0, ui.dp(6), 0);
		}
		// The logo button is left out only in clock mode with the logo switched off.
		if (!settings.clockMode || settings.showLogo) {
			LinearLayout logoBtn = ui.button("EvSound",
					"S M2.5 12 H5.5 L7.5 7 L10.5 17 L13.5 5 L16.5 15 L18.5 12 H21.5", true,
					new HomeClickListener(this, 3));
			actionBar.addView(logoBtn, new LinearLayout.LayoutParams(-2, ui.dp(48)));
		}

		LinearLayout npBlock = new LinearLayout(this);
		npBlock.setOrientation(LinearLayout.HORIZONTAL);
		npBlock.setGravity(Gravity.CENTER_VERTICAL);
		// The header clock and date exist only outside clock mode; clock mode draws a large clock
		// in the body instead.
		if (!settings.clockMode) {
			TextView clock = ui.label(30, theme.textPrimary, theme.medium);
			applyShadow(clock);
			clockText = clock;
			clock.setEllipsize(null);
			npBlock.addView(clockText);
			TextView date = ui.label(17, theme.textSecondary, theme.regular);
			applyShadow(date);
			dateText = date;
			LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(0, -2, 1f);
			dlp.leftMargin = ui.dp(14);
			npBlock.addView(dateText, dlp);
		}
		LinearLayout.LayoutParams nbp = new LinearLayout.LayoutParams(0, -2, 1f);
		// Left gap: 16 dp in the wide layout, 18 dp in clock mode without the logo, 92 dp
		// otherwise.
		nbp.leftMargin = ui.dp(isWideLayout() ? 16 : (settings.clockMode && !settings.showLogo) ? 18 : 92);
		actionBar.addView(npBlock, nbp);
		boolean isPreview = this instanceof HomePreviewActivity;
		if (isPreview) {
			TextView previewLabel = ui.label(14, theme.highlight, theme.medium);
			previewLabel.setText(pickLocalized(
					"PRÉVIA",
					"VISTA PREVIA",
					"PREVIEW"));
			LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-2, -2);
			previewParams.rightMargin = ui.dp(12);
			actionBar.addView(previewLabel, previewParams);
		}

		// Navigation chip: arrow icon and text, hidden until there is something to show.
		LinearLayout navHost = new LinearLayout(this);
		navHost.setGravity(Gravity.CENTER_VERTICAL);
		navHost.setPadding(ui.dp(14), 0, ui.dp(16), 0);
		// Accent colour at alpha 0x2E as fill, with an accent border at least 1 px wide.
		navHost.setBackground(Drawables.rounded((theme.accent & 0x00FFFFFF) | 0x2E000000,
				ui.dp(22), Math.max(1, ui.dp(1)), theme.accent));
		IconView arrowIcon = new IconView(this, "F M12 3 L19 20 L12 16 L5 20 Z", theme.iconColor);
		arrowIcon.inset = 0.06f;
		navIcon = arrowIcon;
		navHost.addView(arrowIcon, new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)));

		this.navText = ui.label(17, theme.textPrimary, theme.medium);
		this.navText.setMaxWidth(ui.dp(330));
		LinearLayout.LayoutParams navTextParams = new LinearLayout.LayoutParams(-2, -2);
		navTextParams.leftMargin = ui.dp(8);
		navHost.addView(this.navText, navTextParams);
		// Hidden until refreshStatusCard has a banner for it.
		navHost.setVisibility(View.GONE);
		navHost.setOnClickListener(new HomeClickListener(this, 4));
		navChip = navHost;
		LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(-2, ui.dp(44));
		navParams.rightMargin = ui.dp(14);
		actionBar.addView(navHost, navParams);

		// Now-playing chip: note icon and track text.
		LinearLayout trackHost = new LinearLayout(this);
		trackHost.setGravity(Gravity.CENTER_VERTICAL);
		IconView noteIcon = new IconView(this, "S M9 18 V5.5 L20 3.5 V16 O6.5 18 2.5 O17.5 16 2.5", theme.iconColor);
		noteIcon.inset = .08f;
		trackHost.addView(noteIcon, new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
		TextView track = ui.label(16, theme.textPrimary, theme.regular);
		applyShadow(track);
		trackText = track;
		track.setMaxWidth(ui.dp(220));
		LinearLayout.LayoutParams trackTextParams = new LinearLayout.LayoutParams(-2, -2);
		trackTextParams.leftMargin = ui.dp(6);
		trackHost.addView(trackText, trackTextParams);
		// The now-playing chip starts hidden.
		trackHost.setVisibility(View.GONE);
		trackHost.setOnClickListener(new HomeClickListener(this, 5));
		nowPlayingChip = trackHost;
		LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(-2, -2);
		trackParams.rightMargin = ui.dp(16);
		actionBar.addView(trackHost, trackParams);

		LinearLayout statusIcons = new LinearLayout(this);
		statusIcons.setGravity(Gravity.CENTER_VERTICAL);
		signalIcon = addSlot(statusIcons, "F R4 15 6.5 20 1 R9 11 11.5 20 1 R14 7 16.5 20 1 R19 3 21.5 20 1");
		// The signal icon starts hidden; the other status icons start visible.
		signalIcon.setVisibility(View.GONE);
		wifiIcon = addSlot(statusIcons, "S K12 19 5 -135 90 K12 19 9.5 -135 90 K12 19 14 -135 90 | F O12 19 1.4");
		bluetoothIcon = addSlot(statusIcons, "S M7 7.5 L17 16.5 L12 21 V3 L17 7.5 L7 16.5");
		IconView bell = notificationIcon = addSlot(statusIcons, "S M6 16.5 V11 C6 7.7 8.7 5 12 5 C15.3 5 18 7.7 18 11 V16.5 L19.5 18 H4.5 Z M10 20.5 C10.4 21.4 11.1 22 12 22 C12.9 22 13.6 21.4 14 20.5 M12 3 V5");
		// The bell is the only status icon with a tap action.
		bell.setOnClickListener(new HomeClickListener(this, 6));
		actionBar.addView(statusIcons);

		LinearLayout carFnBtn = ui.button(null,
				"S M5 11 L6.5 6.8 C6.8 5.7 7.8 5 8.9 5 H15.1 C16.2 5 17.2 5.7 17.5 6.8 L19 11 M4 11 H20 C20.6 11 21 11.4 21 12 V17 H3 V12 C3 11.4 3.4 11 4 11 Z M5 17 V19 M19 17 V19 | F O7.5 14 1.1 O16.5 14 1.1",
				false, new HomeClickListener(this, 7));
		carFnBtn.setContentDescription(pickLocalized(
				"Funções do carro",
				"Funciones del vehículo", "Car functions"));
		carFunctionsButton = carFnBtn;
		// addPanelButton sizes each header button for the layout.
		addPanelButton(actionBar, carFnBtn);

		LinearLayout appsBtn = ui.button(null,
				"S R4 4 10.5 10.5 2 R13.5 4 20 10.5 2 R4 13.5 10.5 20 2 R13.5 13.5 20 20 2", false, new HomeClickListener(this, 8));
		appsBtn.setContentDescription(
				pickLocalized(
						"Todos os apps",
						"Todas las apps", "All apps"));
		addPanelButton(actionBar, appsBtn);

		LinearLayout themeBtn = ui.button(null,
				"S M12 3.5 C7.3 3.5 3.5 7.3 3.5 12 C3.5 16.7 7.3 20.5 12 20.5 C13.1 20.5 13.8 19.7 13.8 18.8 C13.8 17.6 12.8 17.2 12.8 16.1 C12.8 15.1 13.6 14.4 14.6 14.4 H16.6 C18.8 14.4 20.5 12.7 20.5 10.5 C20.5 6.6 16.7 3.5 12 3.5 Z | F O8 11.2 1.3 O10.5 7.6 1.3 O15 7.8 1.3",
				false, new HomeClickListener(this, 9));
		themeBtn.setContentDescription(
				pickLocalized(
						"Tema da tela inicial",
						"Tema de la pantalla de inicio", "Home screen theme"));
		addPanelButton(actionBar, themeBtn);

		LinearLayout editBtn = ui.button(null,
				"S M4 20 L4.8 16.2 L15.8 5.2 C16.6 4.4 17.9 4.4 18.7 5.2 C19.5 6 19.5 7.3 18.7 8.1 L7.7 19.1 Z M14 7 L17 10",
				false, new HomeClickListener(this, 10));
		editBtn.setContentDescription(
				pickLocalized(
						"Editar a tela inicial",
						"Editar la pantalla de inicio", "Edit the home screen"));
		addPanelButton(actionBar, editBtn);

		// The theme and edit buttons are the last two children; they are dimmed while restricted.
		int n = actionBar.getChildCount();
		themeButton = actionBar.getChildAt(n - 2);
		editButton = actionBar.getChildAt(n - 1);

		// When the screen is built while moving, theme and edit start dimmed, matching
		// updateDrivingState.
		if (moving) {
			themeButton.setAlpha(.4f);
			editButton.setAlpha(.4f);
		}

		// The preview gets a close button; the real home gets a button for the stock screen.
		if (isPreview) {
			addPanelButton(actionBar,
					ui.button(
							pickLocalized(
									"Fechar a prévia",
									"Cerrar la vista previa", "Close preview"),
							"S M6 6 L18 18 M18 6 L6 18", true, new HomeClickListener(this, 11)));
		} else {
			addPanelButton(actionBar,
					ui.button(
							pickLocalized(
									"Tela da BYD",
									"Pantalla de BYD", "BYD screen"),
							"S M3.5 11 L12 4 L20.5 11 M6 9.5 V20 H18 V9.5 M10 20 V14.5 H14 V20", false,
							new HomeClickListener(this, 12)));
		}

		// Two-row header: logo, title and the last button on top, the rest in a scrolling row below.
		if (isWideLayout()) {
			// The single header row is split: logo, clock block and the last button go to a top
			// row, and the remaining buttons scroll horizontally below.
			LinearLayout twoRow = new LinearLayout(this);
			twoRow.setOrientation(LinearLayout.VERTICAL);

			LinearLayout top = new LinearLayout(this);
			top.setGravity(Gravity.CENTER_VERTICAL);
			if (logo != null)
				ui.addBadge(top, ui.brandBadge(true));
			View logoView;
			if (settings.clockMode && !settings.showLogo) {
				logoView = null;
			} else {
				// Child 0 of the header row moves to the top row unless clock mode hides the logo.
				logoView = actionBar.getChildAt(0);
			}
			if (logoView != null) {
				actionBar.removeView(logoView);
				top.addView(logoView, new LinearLayout.LayoutParams(-2, ui.dp(48)));
			}
			actionBar.removeView(npBlock);
			top.addView(npBlock, nbp);
			// The last child, the close or stock-screen button, moves to the top row.
			View actionBarChild = actionBar.getChildAt(actionBar.getChildCount() - 1);
			actionBar.removeView(actionBarChild);
			top.addView(actionBarChild, new LinearLayout.LayoutParams(-2, ui.dp(48)));
			twoRow.addView(top, new LinearLayout.LayoutParams(-1, ui.dp(56)));

			HorizontalScrollView right = new HorizontalScrollView(this);
			right.setFillViewport(true);
			right.setHorizontalScrollBarEnabled(true);
			right.addView(actionBar, new FrameLayout.LayoutParams(-2, -1));
			twoRow.addView(right, new LinearLayout.LayoutParams(-1, ui.dp(56)));
			actionBar = twoRow;
		}

		// 112 dp holds the two 56 dp rows of the wide header, 56 dp the single row.
		column.addView(actionBar, new LinearLayout.LayoutParams(-1,
				ui.dp(isWideLayout() ? 112 : 56)));

		if (settings.clockMode) {
			FrameLayout center = new FrameLayout(this);
			LinearLayout clockColumn = new LinearLayout(this);
			clockColumn.setOrientation(LinearLayout.VERTICAL);
			clockColumn.setGravity(Gravity.CENTER_HORIZONTAL);
			TextView clock = ui.label(150, theme.textPrimary, theme.display);
			applyShadow(clock);
			clockText = clock;
			clock.setEllipsize(null);
			clockText.setGravity(Gravity.CENTER_HORIZONTAL);
			clockColumn.addView(clockText, new LinearLayout.LayoutParams(-1, -2));
			TextView date = ui.label(26, theme.textSecondary, theme.regular);
			applyShadow(date);
			dateText = date;
			LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-2, -2);
			dateParams.topMargin = ui.dp(2);
			clockColumn.addView(dateText, dateParams);
			center.addView(clockColumn, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
			center.setOnLongClickListener(new LongPressAction(this, 0));
			column.addView(center, new LinearLayout.LayoutParams(-1, 0, 1));
		} else {
			FrameLayout gridHost = new FrameLayout(this);
			LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, 0, 1);
			gridParams.topMargin = ui.dp(10);
			column.addView(gridHost, gridParams);
			pagesView = new PagesView(this);
			// One built page per entry in settings.pages.
			for (int page = 0; page < settings.pages.size(); page++)
				pagesView.addView(buildPage(page));
			gridHost.addView(pagesView, UiKit.matchParent());
			// Drop zones on both edges turn the page while an item is dragged.
			Context ctx = layoutEditor.ui.context;
			View leftZone = new View(ctx);
			// Each zone is 56 dp wide and gets a PageTurnTask: true for the left edge, false for
			// the right.
			leftZone.setOnDragListener(new PageEdgeDragListener(layoutEditor, new PageTurnTask(layoutEditor, true), 3));
			leftDropZone = leftZone;
			Context ctx2 = layoutEditor.ui.context;
			View rightZone = new View(ctx2);
			rightZone.setOnDragListener(new PageEdgeDragListener(layoutEditor, new PageTurnTask(layoutEditor, false), 3));
			rightDropZone = rightZone;
			gridHost.addView(leftDropZone, new FrameLayout.LayoutParams(ui.dp(56), -1, Gravity.START));
			gridHost.addView(rightDropZone, new FrameLayout.LayoutParams(ui.dp(56), -1, Gravity.END));

			PageDots dots = new PageDots(this, theme);
			pageDots = dots;
			dots.pager = pagesView;
			column.addView(dots, new LinearLayout.LayoutParams(-1, ui.dp(18)));

			// The saved page is shown without animation; the page listener is attached after this
			// first call.
			pagesView.showPage(pageIndex, false);
			pagesView.pageListener = new PageChangeListener(this, 3);
		}
		// rowKeys receives whether the activity is resumed.
		ArrayList rowKeys = settings.rowKeys(resumed);
		this.pinnedRowView = null;
		// The row is added only when shortcuts are enabled, non-empty and actually built. Otherwise
		// pinnedRowView stays null, and so does the pinned row.
		if (settings.showRow && !rowKeys.isEmpty()) {
			LinearLayout row = pinnedRow.build(rowKeys);
			if (row != null) {
				LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
				rp.topMargin = ui.dp(10);
				column.addView(row, rp);
				this.pinnedRowView = row;
			}
		}

		contentHost.pinnedRow = this.pinnedRowView;
		// Overlay layers are added to rootFrame in this order, so each draws above the ones before
		// it and all draw above the content; the toast, added last, sits above them all.
		appsPanel = createHiddenOverlay();
		carFunctionsFrame = createHiddenOverlay();
		backPanel = createHiddenOverlay();
		drawerPanel = createHiddenOverlay();
		editPanel = createHiddenOverlay();
		FrameLayout sheetLayer = createHiddenOverlay();
		layoutEditor.overlayLayer = sheetLayer;
		overlayFrame = createHiddenOverlay();
		dataLayer = createHiddenOverlay();
		quickPanelLayer = createHiddenOverlay();
		FrameLayout panelLayer = createHiddenOverlay();
		// The car controls draw their panel into a layer of their own.
		carControls.layer = panelLayer;

		// A drawer still open from the previous tree is closed.
		AppDrawer oldDrawer = appDrawer;
		// A drawer left open on the previous tree has its layer cleared and hidden before a new
		// drawer replaces it.
		if (oldDrawer != null && oldDrawer.open) {
			oldDrawer.open = false;
			FrameLayout drawerFrame = oldDrawer.layer;
			drawerFrame.removeAllViews();
			drawerFrame.setVisibility(View.GONE);
		}
		FrameLayout drawerLayer = createHiddenOverlay();
		appDrawer = new AppDrawer(ui, drawerCallbacks, drawerLayer);

		// The old quick panel is released before the new one is made.
		if (quickPanel != null)
			quickPanel.release();
		quickPanel = new QuickPanel(ui, carControls, this, workerHandler, mainHandler, quickPanelLayer,
				audioManager);
		dataStore = new DataStore(ui, this, dataLayer);
		toastText = ui.label(18, theme.onAccent, theme.medium);
		toastText.setBackground(Drawables.rounded(theme.accent, ui.dp(24),
				0, 0));
		toastText.setPadding(ui.dp(22), ui.dp(12), ui.dp(22),
				ui.dp(12));
		toastText.setVisibility(View.GONE);
		FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		tp.topMargin = ui.dp(78);
		rootFrame.addView(toastText, tp);

		// The new tree replaces the old one here; the views above were built while detached.
		setContentView(rootFrame);
		// The "waze" poll starts only while resumed, when the layout has that section and a source
		// exists; polling is set before the post so it is not queued twice.
		if (resumed && settings.indexOf("waze") >= 0) {
			if (!carControls.polling && carControls.source != null) {
				carControls.polling = true;
				PollTask task = carControls.pollTask;
				carControls.workerHandler.post(task);
			}
		}
		refreshModeState();
		layoutEditor.setEditing(dragEnabled);
		updateEditControls();

		// These caches are reset after the new views exist, so each refresh below writes into the
		// new views instead of skipping an unchanged value. Example: shownTime is cleared, so
		// updateClock fills the new clock even within the same minute.
		isEditMode = false;
		appGridShown = false;
		shownTime = "";
		lastBannerState = "";
		gridKey = "";
		lastSpeedText = "";
		navPackage = "";
		phonePackage = "";
		lastSocText = "";
		mediaPackage = "";
		lastLayoutUpdate = -1L;
		lastClockUpdate = -1L;
		lastMediaUpdate = -1L;
		lastEnergyUpdate = -1L;
		lastTripUpdate = -1L;
		lastChargeUpdate = -1L;
		lastClimateUpdate = -1L;
		lastTireUpdate = -1L;
		lastTapTime = -1L;
		dragStartTime = -1L;
		lastRangeText = "";

		// A new layout listener is attached to each new root.
		rootFrame.getViewTreeObserver().addOnGlobalLayoutListener(new RootLayoutListener(this));

		updateClock();

		// With apps already loaded, the recents task gets a copy of appIndexMap, so the worker
		// reads a map the main thread no longer changes.
		if (!recentApps.isEmpty()) {
			if (workerHandler != null && recentsContainer != null) {
				HashMap appsCopy = new HashMap(appIndexMap);
				ViewGroup container = recentsContainer;
				workerHandler.post(new RecentAppsTask(this, appsCopy, container, 8));
			}
			// The apps card is filled right away from the loaded list.
			rebuildRecentGrid();
			if (appsPanel != null && appsPanel.getVisibility() == View.VISIBLE)
				rebuildAppGrid();
		}
		// The last known readings are written into the new views so they do not wait for the next
		// poll.
		BydVehicle.Snapshot snapshot = vehicleSnapshot;
		if (snapshot != null)
			updateVehicleStatus(snapshot);

		refreshDisplay();
		// The last known readings are applied again so the card is not blank until the next update.
		if (tripJson != null)
			infoCards.updateLogbook(tripJson, System.currentTimeMillis());
		if (navJson != null)
			infoCards.updateRoute(navJson);
		updateClimateControls();
		if (liveTripJson.length() > 0)
			vehicleCards.update(liveTripJson);
		refreshStatusCard();
		updateVolumeDisplay();
	}

    /**
     * Adds a status icon to the header: 48 dp in the wide layout, 34 dp otherwise, with a 6 dp
     * gap.
     */
    public final IconView addSlot(LinearLayout into, String svgPath) {
        IconView icon = new IconView(this, svgPath, theme.iconColor);
        icon.inset = 0.12f;
        int size = ui.dp(isWideLayout() ? 48 : 34);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.leftMargin = ui.dp(6);
        into.addView(icon, lp);
        return icon;
    }

    // ==================== GRID DE APPS ====================
    // arraste-para-combinar: monta lista plana (pasta + apps soltos) e renderiza

    public final void rebuildAppGrid() {
        // Rebuilds the drawer grid inside appsPanel. The title carries the app count after a dot.
        LinearLayout list = buildSheetPanel(appsPanel, pickLocalized("Todos os apps", "Todas las apps", "All apps") + "  ·  " + recentApps.size(), new HomeRunnable(this, 1));

        // With drop enabled the grid uses the saved order and grid size and supports reorder
        // zones.
        final boolean canCompose = dropEnabled;

        // colunas × linhas da grade
        int bCols = 8, bRows = 4;
        boolean port = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Saved grid counts are used in compose mode.
        if (canCompose) {
            bCols = port ? layoutConfig.portraitCount : layoutConfig.landscapeCount;
            bRows = port ? layoutConfig.landscapeCount : layoutConfig.portraitCount;
        } else {
            // Fixed grid otherwise: 4 columns in portrait, 8 in landscape, 4 rows.
            bCols = port ? 4 : 8;
            bRows = 4;
        }

        if (canCompose) {
            LinearLayout bar = (LinearLayout) list.getChildAt(0);
            {
                int s = ui.dp(46);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, s);
                lp.leftMargin = ui.dp(10);
                // Index 1 puts the grid button right after the title in the header row.
                bar.addView(ui.button(pickLocalized("Grade", "Cuadrícula", "Grid") + " " + bCols + "×" + bRows, "S R4 4 10.5 10.5 2 R13.5 4 20 10.5 2 R4 13.5 10.5 20 2 R13.5 13.5 20 20 2", false, new HomeClickListener(this, 1)), 1, lp);
            }
        }
        {
            TextView hint = ui.label(14, theme.textTertiary, theme.regular);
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
        scrollLp.topMargin = ui.dp(10);
        list.addView(scroll, scrollLp);

        // índice chave → app carregada
        HashMap loaded = new HashMap();
        ArrayList loadedOrder = new ArrayList();
        {
            Iterator it = recentApps.iterator();
            while (it.hasNext()) {
                AppItem a = (AppItem) it.next();
                String k = a.component.flattenToString();
                // a mesma activity aparece uma vez só
                if (loaded.put(k, a) == null) loadedOrder.add(k);
            }
        }
        // pastas com 2 ou mais apps presentes viram um item; o resto entra solto
        HashSet present = new HashSet(loadedOrder);
        HashSet inFolder = new HashSet();
        ArrayList items = new ArrayList();
        for (Folder folder : (ArrayList<Folder>) folderStore.folders) {
            ArrayList members = new ArrayList();
            for (String key : (ArrayList<String>) folder.items) {
                if (present.contains(key)) members.add(key);
            }
            // A folder with fewer than two installed members is not shown as a folder, and its
            // member stays loose. Example: a folder of three with one installed shows that one app
            // on its own.
            if (members.size() < 2) continue;
            inFolder.addAll(members);
            // The entry keeps only installed members, in folder order.
            items.add(new FolderEntry(folder, members));
        }
        for (String key : (ArrayList<String>) loadedOrder) {
            // Loose apps keep the load order.
            if (!inFolder.contains(key)) items.add(new FolderEntry(key));
        }
        if (canCompose) {
            HashMap byKey = new HashMap();
            ArrayList plain = new ArrayList();
            Iterator it = items.iterator();
            while (it.hasNext()) {
                FolderEntry entry = (FolderEntry) it.next();
                String entryKey = entry.folder != null
                        ? LayoutConfig.keyFor(entry.folder.id) : entry.key;
                byKey.put(entryKey, entry);
                plain.add(entryKey);
            }
            // ordem salva primeiro, depois o que ainda não tem posição
            HashSet presentKeys = new HashSet(plain);
            ArrayList orderedKeys = new ArrayList();
            HashSet seen = new HashSet();
            // Saved order first, skipping keys no longer present and duplicates, then any new key
            // in load order. Example: saved [B, X, A] with A, B, C present gives [B, A, C].
            for (String key : (ArrayList<String>) layoutConfig.order) {
                if (presentKeys.contains(key) && seen.add(key)) orderedKeys.add(key);
            }
            for (String key : (ArrayList<String>) plain) {
                if (seen.add(key)) orderedKeys.add(key);
            }
            ArrayList sorted = new ArrayList();
            Iterator keys = orderedKeys.iterator();
            while (keys.hasNext()) sorted.add((FolderEntry) byKey.get(keys.next()));
            items = sorted;
        }
        // chaves na ordem final, para os drops
        dragOrder.clear();
        Iterator entries = items.iterator();
        while (entries.hasNext()) {
            FolderEntry entry = (FolderEntry) entries.next();
            dragOrder.add(entry.folder != null ? LayoutConfig.keyFor(entry.folder.id) : entry.key);
        }
        final int cols = bCols;
        // altura conhecida → tiles que preenchem as linhas da página
        int availH = Math.max(0, rootFrame.getHeight() - ui.dp(150));
        final int tileH;
        // Rows fill the root height less 150 dp. In compose mode each row takes an equal share, at
        // least 96 dp: 800 px over 4 rows gives 200 px. Before layout the height is 0, and then,
        // or outside compose mode, rows are 128 dp.
        if (canCompose && availH > 0) {
            tileH = Math.max(ui.dp(96), availH / bRows);
        } else if (!canCompose) {
            tileH = ui.dp(128);
        } else {
            tileH = ui.dp(128);
        }
        // Icon size scales with columns in compose mode from 64 dp for a 4- or 8-column grid,
        // clamped to 44–76: 6 landscape columns give 85 → 76, 10 give 51, and 5 portrait columns
        // give 51.
        final int ICON = canCompose
                ? Math.max(44, Math.min(76, Math.round((port ? 4f : 8f) * 64f / cols))) : 64;
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // A new row every cols items.
            if (i % cols == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(-1, tileH));
            }
            final FolderEntry item = (FolderEntry) items.get(i);
            View v;
                if (item.folder != null) {
                // pasta: ícone = mosaico dos 4 primeiros apps, título abaixo
                String title = item.folder.name.isEmpty() ? pickLocalized("Pasta", "Carpeta", "Folder") : item.folder.name;
                Resources res = getResources();
                {
                    List members = item.keys;
                    int sz = ui.dp(ICON);
                    Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                    bg.setColor(theme.tileColor);
                    // The mosaic background is a rounded square with a 22% corner radius.
                    float r = sz * 0.22f;
                    canvas.drawRoundRect(0, 0, sz, sz, r, r, bg);
                    float pad = sz * 0.1f;
                    float gap = sz * 0.06f;
                    // Each of the four cells is (size − 2 × pad − gap) / 2, 37% of the size: a 128
                    // px icon gives 47.36 px cells.
                    float cell = (sz - pad * 2 - gap) / 2f;
                    Rect saved = new Rect();
                    // Up to 4 members in a 2×2 mosaic: slot % 2 picks the column, slot / 2 the row.
                    for (int slot = 0; slot < Math.min(4, members.size()); slot++) {
                        AppItem src = (AppItem) loaded.get(members.get(slot));
                        // Members without an icon leave their cell empty.
                        if (src == null || src.icon == null) continue;
                        int cx = Math.round(pad + (slot % 2) * (cell + gap));
                        int cy = Math.round(pad + (slot / 2) * (cell + gap));
                        // Bounds are saved and restored because the same Drawable also draws the
                        // app's own tile.
                        src.icon.copyBounds(saved);
                        src.icon.setBounds(cx, cy, Math.round(cx + cell), Math.round(cy + cell));
                        src.icon.draw(canvas);
                        src.icon.setBounds(saved);
                    }
                    v = createAppIcon(new BitmapDrawable(res, bmp), title, ICON,
                            new TileClickListener(this, item, loaded, 0));
                }
                v.setOnDragListener(new FolderDragListener(this, item, 1));
                if (canCompose) {
                    final String folderKey = LayoutConfig
                            .keyFor(item.folder.id);
                    // Folders can be long-pressed to drag them only in compose mode.
                    v.setOnLongClickListener(new TileLongClickListener(folderKey, 0));
                }
            } else {
                // Loose apps pass a null folder id, so their tiles accept drops.
                v = createAppTile((AppItem) loaded.get(item.key), ICON, null);
            }
            row.addView(v, new LinearLayout.LayoutParams(0, -1, 1));
        }
        if (row != null) {
            // Blank cells pad the last row so the tiles keep their width.
            for (int i = items.size() % cols; i > 0 && i < cols; i++)
                row.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1));
        }

        // Marks the grid as built, so showAppsPanel(true) does not rebuild it until the next view
        // tree.
        appGridShown = true;
        if (openFolderId != null) {
            // The open folder is found again by identity among the new entries; when it is gone or
            // has fewer than two installed members, the id is forgotten.
            Folder openFolder = folderStore.findFolder(openFolderId);
            FolderEntry match = null;
            for (Iterator it = items.iterator(); it.hasNext(); ) {
                FolderEntry entry = (FolderEntry) it.next();
                if (openFolder != null && entry.folder == openFolder) match = entry;
            }
            if (match != null) {
                showFolder(match, loaded);
            } else {
                openFolderId = null;
            }
        }
    }

    /**
     * Reloads data on request. The pending suggestion is cleared and the status card redrawn
     * first, so an old suggestion vanishes at once; the reload runs on the worker.
     */
    public final void reloadData(boolean silent) {
        pendingJson = null;
        refreshStatusCard();
        workerHandler.post(new ReloadTask(this, silent, 2));
        dragStartTime = -1;
        // HomeRunnable case 9 follows 500 ms later, the same case onAction posts after 350 ms.
        mainHandler.postDelayed(new HomeRunnable(this, 9), 500);
    }

    /**
     * Runs a named action from a shortcut or card. Some actions run on the worker, others here;
     * step carries a plus or minus adjustment for temperatures and volumes.
     */
    public final void handleAction(String action, int step) {
        switch (action) {
            case "home":
                closeAllPanels();
                break;
            case "recents":
                // Recents, back, notifications and screen run on the worker through HomeRunnable.
                workerHandler.post(new HomeRunnable(this, 12));
                break;
            case "back":
                workerHandler.post(new HomeRunnable(this, 11));
                break;
            case "apps":
                openStockLauncher();
                break;
            case "notif":
                workerHandler.post(new HomeRunnable(this, 6));
                break;
            case "screen":
                workerHandler.post(new HomeRunnable(this, 10));
                break;
            case "quickPanel":
                showQuickPanel();
                break;
            case "functions":
                showCarFunctions(true);
                break;
            case "evsound":
                startSafely(HomeIntents.guardIntent(this));
                break;
            case "climate":
                startSafely(ClimateApp.launchIntent());
                break;
            case "ac":
            case "defrost":
            case "vent":
            case "seat":
                // These climate switches are sent with value 0.
                openClimateSetting(action, 0);
                break;
            case "tempL":
            case "tempR":
                // A nonzero step value is passed on as the adjustment; zero opens the climate app.
                if (step != 0) openClimateSetting("tempL".equals(action) ? "tempL" : "tempR", step);
                else startSafely(ClimateApp.launchIntent());
                break;
            case "allApps":
                showAppsPanel(true);
                break;
            case "evsVol":
                // A nonzero step changes the app volume; step 0 opens the app instead.
                if (step != 0) adjustVolume(step, false);
                else startSafely(HomeIntents.guardIntent(this));
                break;
            case "mediaVol":
                // Step 0 on media volume does nothing.
                if (step != 0) adjustVolume(step, true);
                break;
            default:
                if (HomeConfig.isAppKey(action)) {
                    // The first 4 characters are the prefix isAppKey accepts; an unparseable
                    // component gives null and nothing launches.
                    ComponentName c = ComponentName.unflattenFromString(action.substring(4));
                    if (c != null) launchAndRecord(c);
                } else if (Drawables.isIconKey(action)) {
                    // Icon keys open the matching car control panel when the controls exist.
                    if (carControls != null) carControls.show(action, false);
                }
                break;
        }
    }

    /**
     * Chooses the Portuguese, Spanish or English string through LocaleStrings.pick with the
     * application context set in onCreate.
     */
    public final String pickLocalized(String pt, String es, String en) {
        ExecutorService pool = AppExecutors.executor;
        return LocaleStrings.pick(appContext, pt, es, en);
    }

    /**
     * Builds an icon with a centred label and a tap action. A null drawable leaves the image
     * empty; size is in dp.
     */
    public final LinearLayout createAppIcon(Drawable img, String name, int size, View.OnClickListener onClick) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);

        ImageView icon = new ImageView(this);
        if (img != null) icon.setImageDrawable(img);
        box.addView(icon, new LinearLayout.LayoutParams(ui.dp(size), ui.dp(size)));

        TextView label = ui.label(14, theme.iconColor, theme.regular);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setText(name);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = ui.dp(6);
        box.addView(label, lp);

        box.setOnClickListener(onClick);
        return box;
    }

    /**
     * Saves the chosen theme and rebuilds. On a JSON failure "{}" is saved instead.
     */
    public final void saveTheme(ThemeChoice theme) {
        String[] keys = ThemeDefaults.keys;
        SharedPreferences sp = getSharedPreferences("home", Context.MODE_PRIVATE);
        // Salva tudo num JSON {v, id, tone}
        SharedPreferences.Editor editor = sp.edit();
        String json = "{}";
        try {
            org.json.JSONObject o = new org.json.JSONObject().put("v", 1).put("id", theme.themeId).put("tone", theme.tone);
            json = o.toString();
        } catch (Exception ignored) {
        }
        editor.putString("theme", json).apply();
        // The drawable cache is cleared before recreateHome so the rebuild draws with the new
        // theme.
        Drawables.clearCache();
        recreateHome();
    }

    /**
     * Resets the layout settings and rebuilds the home from them.
     */
    public final void refreshHome() {
        settings.reset(this);
        recreateHome();
    }

    /**
     * Refreshes the header clock and date, the clock card and its month view. It returns early
     * while the formatted time has not changed, so repeated calls within a minute cost one format.
     */
    public final void updateClock() {
        Date now = new Date();
        boolean use24 = DateFormat.is24HourFormat(this);
        // The 12-hour pattern has no AM/PM marker.
        String tFmt = use24 ? "HH:mm" : "h:mm";
        String timeStr = new SimpleDateFormat(tFmt, locale).format(now);

        if (timeStr.equals(shownTime)) return;
        shownTime = timeStr;

        ExecutorService pool = AppExecutors.executor;
        String lang = LocaleStrings.language(this);
        // Date pattern by language: month and day for Chinese, weekday then month and day for
        // English, and weekday, day "de" month for the rest.
        String dFmt = "zh".equals(lang) ? "M月d日 EEEE" : "en".equals(lang) ? "EEEE, MMMM d" : "EEEE, d 'de' MMMM";
        String fullDate = new SimpleDateFormat(dFmt, locale).format(now);

        if (clockText != null) clockText.setText(timeStr);
        if (dateText != null) dateText.setText(fullDate);

        if (infoCards != null) {
            // The first letter of the date is capitalised for the card.
            String dateCap = fullDate.isEmpty() ? fullDate : fullDate.substring(0, 1).toUpperCase(locale) + fullDate.substring(1);
            // The card is updated only when its own shown time differs.
            if (infoCards.clockTime != null && !timeStr.equals(infoCards.shownTime)) {
                infoCards.shownTime = timeStr;
                infoCards.clockTime.setText(timeStr);
                UiKit.setText(infoCards.clockDate, dateCap);
                MonthView cal = infoCards.calendar;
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
                    // LLLL is the stand-alone month name; the title is capitalised after.
                    cal.title = new SimpleDateFormat("LLLL yyyy", calLocale).format(now);
                    if (!cal.title.isEmpty()) {
                        cal.title = cal.title.substring(0, 1).toUpperCase(calLocale) + cal.title.substring(1);
                    }
                    // Days in the month are read before the calendar is moved to the 1st.
                    cal.daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    // Blank cells before day 1: a month starting on Wednesday (DAY_OF_WEEK 4) with
                    // Sunday first (1) gives 3, with Monday first (2) gives 2.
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
            startSafely(ClimateApp.launchIntent());
            return;
        }
        if ("seat".equals(id)) {
            {
                BydVehicle.Snapshot s = vehicleSnapshot;
                if (s == null || s.gearRaw != 1) {
                    startSafely(ClimateApp.launchIntent().setAction("OPEN_AIR_CONDITIONING_FUNCTION").putExtra("OPEN_AIR_CONDITIONING_FRAGMENT_ID", 3));
                }
            }
            return;
        }
        {
            BydVehicle.Snapshot s = vehicleSnapshot;
            if (s != null && s.gearRaw == 1) return;
        }
        // Any other id goes with its value to a climate command on the worker, unless gearRaw is
        // 1.
        workerHandler.post(new ClimateCommandTask(this, id, value, 3));
    }

    /**
     * Changes the media volume by one system step, or the app volume by steps of 5 within 0–100.
     */
    public final void adjustVolume(int step, boolean music) {
        if (music) {
            try {
                // Only the sign of step is used: one system step up or down on the music stream.
                // Failures are ignored and the display is still refreshed.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, step > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
            } catch (Throwable ignored) {
            }
            updateVolumeDisplay();
        } else {
            // Unknown volume (negative) starts from 80. The result snaps to multiples of 5 and is
            // clamped to 0–100. For example cur 83 with step +1: (83 + 5) / 5 = 17.6, rounded to
            // 18, giving 90.
            int cur = currentVolume >= 0 ? currentVolume : 80;
            int steps = Math.round((cur + step * 5) / 5f);
            int newVal = steps * 5;
            newVal = Math.max(0, Math.min(100, newVal));
            currentVolume = newVal;
            updateVolumeDisplay();
            // The new value is shown as a toast through the worker.
            postToast("vol", String.valueOf(newVal));
        }
    }

    /**
     * Detaches the folder overlay when both it and appsPanel exist, then forgets it either way.
     */
    public final void removeOverlay() {
        if (folderOverlay != null && appsPanel != null) appsPanel.removeView(folderOverlay);
        folderOverlay = null;
    }

    /** Builds the card view for the given card id, or returns null for an unknown id. */
    public final ViewGroup createCard(String id) {
        switch (id) {
            case "carctl":
                // Without the car API the card is replaced by an unavailable card titled for the
                // id.
                return this.carControlsAvailable ? this.carControls.controlsCard()
                        : this.carControls.unavailableCard(HomeEditor.titleOf(this.ui, id));
            case "charge":
                return this.infoCards.chargeCard();
            case "health":
                return this.vehicleCards.healthCard();
            case "recent":
                // Sets recentsContainer as a side effect.
                return createRecentRow();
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
                            pickLocalized("Fun\u00e7\u00f5es do carro", "Funciones del veh\u00edculo", "Car functions")));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
                    params.topMargin = this.ui.dp(8.0F);
                    // Up to 12 functions in 4 columns, with 46 dp icons.
                    group.addView(buildAppGrid(4, 12, 46), params);
                    return group;
                }
            case "car":
                {
                    ViewGroup group = this.ui.card(18);
                    LinearLayout layout = new LinearLayout(this);
                    layout.setGravity(Gravity.CENTER_VERTICAL);
                    // This card creates batteryRing, socText, rangeText, outTempText, gearText,
                    // odoText and readyBadge, which updateVehicleStatus fills.
                    layout.addView(this.ui.label(pickLocalized("Bateria", "Bater\u00eda", "Battery")),
                            new LinearLayout.LayoutParams(0, -2, 1.0F));
                    (readyBadge = this.ui.label(14.0F, theme.success, theme.medium)).setLetterSpacing(0.12F);
                    readyBadge.setText("READY");
                    // 4 is INVISIBLE; updateVehicleStatus shows the badge when okInd is 1.
                    readyBadge.setVisibility(4);
                    layout.addView(readyBadge);
                    group.addView(layout);
                    ViewGroup ring = new FrameLayout(this);
                    float radius = this.ui.dp(14.0F);
                    batteryRing = new BatteryRing(this, theme, radius);
                    ring.addView(batteryRing, UiKit.matchParent());
                    LinearLayout center = new LinearLayout(this);
                    center.setOrientation(1);
                    center.setGravity(17);
                    (socText = this.ui.label(66.0F, theme.textPrimary, theme.display)).setText("\u2014");
                    center.addView(socText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    (rangeText = this.ui.label(22.0F, theme.textSecondary, theme.regular)).setText("");
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = this.ui.dp(4.0F);
                    center.addView(rangeText, params);
                    ring.addView(center, new FrameLayout.LayoutParams(-1, -1, 17));
                    LinearLayout.LayoutParams ringParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    ringParams.topMargin = this.ui.dp(6.0F);
                    ringParams.bottomMargin = this.ui.dp(6.0F);
                    group.addView(ring, ringParams);
                    LinearLayout stats = new LinearLayout(this);
                    stats.setOrientation(0);
                    // Each stat call adds a labelled cell and returns its value view.
                    outTempText = this.ui.stat(stats, pickLocalized("Fora", "Exterior", "Outside"));
                    gearText = this.ui.stat(stats, pickLocalized("Marcha", "Marcha", "Gear"));
                    odoText = this.ui.stat(stats, pickLocalized("Total", "Total", "Odometer"));
                    group.addView(stats);
                    group.setOnClickListener(new HomeClickListener(this, 26));
                    return group;
                }
            case "map":
                return buildMapPanel();
            case "now":
                {
                    NowCard card = this.nowCard;
                    UiKit kit = card.ui;
                    ViewGroup group = kit.card(18);
                    card.cardView = group; // the card is built: refreshStatusCard fills it
                    ViewGroup header = kit.header("S O12 12 8.5 M12 1.8 V4.6 M12 19.4 V22.2 M1.8 12 H4.6 M19.4 12 H22.2 | F O12 12 3",
                            kit.pick("Agora", "Ahora", "Now"));
                    header.addView(card.status = kit.label(15.0F, kit.theme.textSecondary, kit.theme.medium));
                    group.addView(header);
                    Context context = kit.context;
                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.CENTER_VERTICAL);
                    (card.title = kit.label(44.0F, kit.theme.textPrimary, kit.theme.display)).setText("\u2014");
                    card.title.setEllipsize(null);
                    // The title shrinks from 44 sp down to 24 sp in 2 sp steps to fit its 56 dp
                    // height.
                    card.title.setAutoSizeTextTypeUniformWithConfiguration(24, 44, 2, 2);
                    layout.addView(card.title, new LinearLayout.LayoutParams(-1, kit.dp(56.0F)));
                    card.subtitle = kit.label(20.0F, kit.theme.textPrimary, kit.theme.regular);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = kit.dp(10.0F);
                    layout.addView(card.subtitle, params);
                    (card.detail = kit.label(17.0F, kit.theme.textSecondary, kit.theme.regular)).setSingleLine(false);
                    card.detail.setMaxLines(2);
                    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
                    detailParams.topMargin = kit.dp(6.0F);
                    layout.addView(card.detail, detailParams);
                    group.addView(layout, new LinearLayout.LayoutParams(-1, 0, 1.0F));
                    (card.actions = new LinearLayout(kit.context)).setOrientation(0);
                    card.actions.setGravity(16);
                    group.addView(card.actions, new LinearLayout.LayoutParams(-1, kit.dp(52.0F)));
                    return group;
                }
            case "apps":
                {
                    ViewGroup group = this.ui.card(14);
                    ViewGroup header = this.ui.header("S R4 4 10.5 10.5 2 R13.5 4 20 10.5 2 R4 13.5 10.5 20 2 R13.5 13.5 20 20 2",
                            pickLocalized("Apps", "Apps", "Apps"));
                    TextView allButton = this.ui.label(15.0F, theme.highlight, theme.medium);
                    allButton.setText(pickLocalized("Todos", "Todas", "All"));
                    allButton.setOnClickListener(new HomeClickListener(this, 19));
                    header.addView(allButton);
                    group.addView(header);
                    ScrollView scroll = new ScrollView(this);
                    scroll.setVerticalScrollBarEnabled(false);
                    // 2 is OVER_SCROLL_NEVER.
                    scroll.setOverScrollMode(2);
                    (appsContainer = new LinearLayout(this)).setOrientation(LinearLayout.VERTICAL);
                    // appsContainer is replaced every time this card is built. Anything that fills the
                    // list must use the current field, not a reference kept from earlier.
                    scroll.addView(appsContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
                    params.topMargin = this.ui.dp(6.0F);
                    group.addView(scroll, params);
                    return group;
                }
            case "trip":
                {
                    DashboardPanel cards = this.vehicleCards;
                    UiKit kit = cards.ui;
                    ViewGroup group = kit.card(16);
                    group.addView(kit.header("S O6 18 2 O18 6 2 M8 18 H14 C15.7 18 17 16.7 17 15 C17 13.3 15.7 12 14 12 H10 C8.3 12 7 10.7 7 9 C7 7.3 8.3 6 10 6 H16",
                            kit.pick("Viagem", "Viaje", "Trip")));
                    LinearLayout layout = new LinearLayout(kit.context);
                    layout.setGravity(Gravity.BOTTOM);
                    (cards.tripValue = kit.label(32.0F, kit.theme.textPrimary, kit.theme.display)).setText("\u2014");
                    layout.addView(cards.tripValue);
                    TextView caption = kit.label(15.0F, kit.theme.textSecondary, kit.theme.regular);
                    caption.setText(kit.pick("nesta viagem", "en este viaje", "this trip"));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                    params.leftMargin = kit.dp(10.0F);
                    params.bottomMargin = kit.dp(6.0F);
                    layout.addView(caption, params);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                    layoutParams.topMargin = kit.dp(8.0F);
                    group.addView(layout, layoutParams);
                    LinearLayout rows = new LinearLayout(kit.context);
                    rows.setOrientation(LinearLayout.VERTICAL);
                    // row returns the label and value views; index 1 is the value.
                    cards.averageValue = kit.row(rows, kit.pick("M\u00e9dia", "Media", "Average"), 17.0F)[1];
                    cards.tripAValue = kit.row(rows, kit.pick("Parcial A", "Parcial A", "Trip A"), 17.0F)[1];
                    cards.tripBValue = kit.row(rows, kit.pick("Parcial B", "Parcial B", "Trip B"), 17.0F)[1];
                    TextView[] views = kit.row(rows, kit.pick("Hod\u00f4metro", "Od\u00f3metro", "Odometer"), 17.0F);
                    cards.odometerLabel = views[0];
                    cards.odometerValue = views[1];
                    LinearLayout.LayoutParams rowsParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    rowsParams.topMargin = kit.dp(6.0F);
                    group.addView(rows, rowsParams);
                    return group;
                }
            case "waze":
                {
                    ViewGroup group;
                    // With the car API present the card holds a preview image and buttons; without
                    // it, an unavailable card.
                    if (this.carControlsAvailable) {
                        CarControls controls = this.carControls;
                        UiKit kit = controls.ui;
                        Theme colors = kit.theme;
                        FrameLayout layout = new FrameLayout(kit.context);
                        group = layout;
                        float cornerRadius = colors.cornerRadius;
                        // The card clips to its outline, so the preview image gets the rounded
                        // corners.
                        group.setBackground(new CardBackground(kit.theme, kit.cardRadius, 0, false));
                        group.setClipToOutline(true);
                        (controls.wazePreview = new ImageView(kit.context)).setScaleType(ImageView.ScaleType.CENTER_CROP);
                        group.addView(controls.wazePreview, UiKit.matchParent());
                        LinearLayout content = new LinearLayout(kit.context);
                        content.setOrientation(1);
                        content.setGravity(17);
                        content.setPadding(kit.dp(18.0F), kit.dp(18.0F), kit.dp(18.0F), kit.dp(18.0F));
                        IconView icon = new IconView(kit.context,
                                "S M5 16.5 C3.8 15 3.5 13.3 3.5 11.5 C3.5 7 7.3 3.5 12 3.5 C16.7 3.5 20.5 7 20.5 11.5 C20.5 16 16.7 19.5 12 19.5 H7.5 L5 21 Z M9 13 C10.5 14.6 13.5 14.6 15 13 | F O9.5 9.5 1 O14.5 9.5 1",
                                colors.highlight);
                        icon.inset = 0.04F;
                        content.addView(icon, new LinearLayout.LayoutParams(kit.dp(54.0F), kit.dp(54.0F)));
                        (controls.wazeHint = kit.label(16.0F, colors.textSecondary, colors.regular)).setGravity(1);
                        controls.wazeHint.setSingleLine(false);
                        controls.wazeHint.setMaxLines(3);
                        controls.wazeHint.setText(kit.pick("Toque para usar o Waze aqui", "Toca para usar Waze aqu\u00ed",
                                "Tap to use Waze here"));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.topMargin = kit.dp(10.0F);
                        content.addView(controls.wazeHint, params);
                        LinearLayout buttons = new LinearLayout(kit.context);
                        buttons.setGravity(17);
                        LinearLayout openButton = kit.button(kit.pick("Abrir aqui", "Abrir aqu\u00ed", "Open here"),
                                "S M5 16.5 C3.8 15 3.5 13.3 3.5 11.5 C3.5 7 7.3 3.5 12 3.5 C16.7 3.5 20.5 7 20.5 11.5 C20.5 16 16.7 19.5 12 19.5 H7.5 L5 21 Z M9 13 C10.5 14.6 13.5 14.6 15 13 | F O9.5 9.5 1 O14.5 9.5 1",
                                true, new WazeAction(controls, layout, 0));
                        buttons.addView(openButton, new LinearLayout.LayoutParams(-2, kit.dp(46.0F)));
                        LinearLayout.LayoutParams fullScreenParams = new LinearLayout.LayoutParams(-2, kit.dp(46.0F));
                        fullScreenParams.leftMargin = kit.dp(10.0F);
                        buttons.addView(kit.button(kit.pick("Tela cheia", "Pantalla completa", "Full screen"), null, false,
                                new CarControlsAction(controls, 2)), fullScreenParams);
                        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-2, -2);
                        buttonsParams.topMargin = kit.dp(14.0F);
                        content.addView(buttons, buttonsParams);
                        group.addView(content, UiKit.matchParent());
                        controls.wazeOverlay = content;
                        // A tap anywhere on the card goes to the same action class as the Open
                        // button, with case 1.
                        group.setOnClickListener(new WazeAction(controls, layout, 1));
                    } else {
                        group = this.carControls.unavailableCard(HomeEditor.titleOf(this.ui, id));
                    }
                    return group;
                }
            case "clock":
                {
                    UiKit kit = infoCards.ui;
                    ViewGroup group = kit.card(16);
                    group.addView(kit.header("S R3.5 5 20.5 20 2 M3.5 9.5 H20.5 M8 3 V6.5 M16 3 V6.5 | F O8 13.5 1 O12 13.5 1 O16 13.5 1 O8 17 1 O12 17 1",
                            kit.pick("Rel\u00f3gio", "Reloj", "Clock")));
                    (infoCards.clockTime = kit.label(80.0F, kit.theme.textPrimary, kit.theme.display)).setEllipsize(null);
                    infoCards.clockTime.setText("\u2014");
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = kit.dp(2.0F);
                    group.addView(infoCards.clockTime, params);
                    group.addView(infoCards.clockDate = kit.label(18.0F, kit.theme.textSecondary, kit.theme.regular));
                    Locale locale = kit.locale;
                    // MonthView gets the kit locale; updateClock fills its fields.
                    infoCards.calendar = new MonthView(kit.context, kit.theme, locale);
                    LinearLayout.LayoutParams calendarParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    calendarParams.topMargin = kit.dp(10.0F);
                    group.addView(infoCards.calendar, calendarParams);
                    return group;
                }
            case "music":
                {
                    LinearLayout layout = this.ui.card(16);
                    layout.setOrientation(0);
                    layout.setGravity(16);
                    (this.albumArt = new ImageView(this)).setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Album art is a 136 dp square clipped to a rounded outline.
                    this.albumArt.setBackground(Drawables.rounded(theme.surface, this.ui.dp(14.0F), 0, 0));
                    this.albumArt.setClipToOutline(true);
                    this.albumArt.setOnClickListener(new HomeClickListener(this, 20));
                    layout.addView(this.albumArt, new LinearLayout.LayoutParams(this.ui.dp(136.0F), this.ui.dp(136.0F)));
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
                    LinearLayout.LayoutParams musicSourceParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    musicSourceParams.leftMargin = this.ui.dp(8.0F);
                    source.addView(musicSource, musicSourceParams);
                    controls.addView(source);
                    trackTitle = this.ui.label(22.0F, theme.textPrimary, theme.medium);
                    LinearLayout.LayoutParams trackTitleParams = new LinearLayout.LayoutParams(-1, -2);
                    trackTitleParams.topMargin = this.ui.dp(10.0F);
                    controls.addView(trackTitle, trackTitleParams);
                    trackArtist = this.ui.label(17.0F, theme.textSecondary, theme.regular);
                    LinearLayout.LayoutParams trackArtistParams = new LinearLayout.LayoutParams(-1, -2);
                    trackArtistParams.topMargin = this.ui.dp(5.0F);
                    controls.addView(trackArtist, trackArtistParams);
                    musicProgress = new ProgressLine(this, theme.divider, theme.accent);
                    LinearLayout.LayoutParams musicProgressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.ui.dp(4.0F));
                    musicProgressParams.topMargin = this.ui.dp(12.0F);
                    controls.addView(musicProgress, musicProgressParams);
                    LinearLayout buttons = new LinearLayout(this);
                    buttons.setGravity(16);
                    IconView previous = this.ui.iconButton("F M18 5.5 V18.5 L9 12 Z R6 5.5 8.5 18.5 1", theme.textPrimary, 0,
                            new HomeClickListener(this, 21));
                    buttons.addView(previous, new LinearLayout.LayoutParams(this.ui.dp(52.0F), this.ui.dp(52.0F)));
                    playButton = this.ui.iconButton("F M8 5 V19 L19 12 Z", theme.onAccent, theme.accent, new HomeClickListener(this, 22));
                    LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(this.ui.dp(56.0F), this.ui.dp(56.0F));
                    params5.leftMargin = params5.rightMargin = this.ui.dp(18.0F);
                    buttons.addView(playButton, params5);
                    IconView next = this.ui.iconButton("F M6 5.5 V18.5 L15 12 Z R15.5 5.5 18 18.5 1", theme.textPrimary, 0,
                            new HomeClickListener(this, 23));
                    buttons.addView(next, new LinearLayout.LayoutParams(this.ui.dp(52.0F), this.ui.dp(52.0F)));
                    LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-2, -2);
                    buttonsParams.topMargin = this.ui.dp(10.0F);
                    controls.addView(buttons, buttonsParams);
                    musicControls = controls;
                    group.addView(controls, UiKit.matchParent());
                    (musicMessage = this.ui.label(19.0F, theme.textSecondary, theme.regular)).setSingleLine(false);
                    musicMessage.setMaxLines(4);
                    musicMessage.setGravity(16);
                    // 8 is GONE; the message and the overlay start hidden.
                    musicMessage.setVisibility(8);
                    musicMessage.setOnClickListener(new HomeClickListener(this, 24));
                    group.addView(musicMessage, UiKit.matchParent());
                    (musicOverlay = new FrameLayout(this)).setVisibility(8);
                    group.addView(musicOverlay, new FrameLayout.LayoutParams(-2, -2, 17));
                    return layout;
                }
            case "phone":
                {
                    FrameLayout layout = phoneCard = new FrameLayout(this);
                    LinearLayout row = this.ui.card(16);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(16);
                    ImageView phoneIcon = new ImageView(this);
                    AppInfo phoneApp = null;
                    // The phone card uses the built-in phone function's icon when that function
                    // resolved.
                    for (AppInfo item : (List<AppInfo>) allApps) {
                        if (item.id.equals("phone")) {
                            phoneApp = item;
                            break;
                        }
                    }
                    if (phoneApp != null) {
                        Drawable icon = phoneApp.icon;
                        if (icon != null) {
                            phoneIcon.setImageDrawable(icon);
                        }
                    }
                    row.addView(phoneIcon, new LinearLayout.LayoutParams(this.ui.dp(56.0F), this.ui.dp(56.0F)));
                    LinearLayout texts = new LinearLayout(this);
                    texts.setOrientation(1);
                    TextView title = this.ui.label(20.0F, theme.textPrimary, theme.medium);
                    title.setText(pickLocalized("Telefone", "Tel\u00e9fono", "Phone"));
                    texts.addView(title);
                    TextView subtitle = this.ui.label(15.0F, theme.textSecondary, theme.regular);
                    subtitle.setText(pickLocalized("Chamadas e contatos pelo Bluetooth", "Llamadas y contactos por Bluetooth",
                            "Calls and contacts over Bluetooth"));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                    params.topMargin = this.ui.dp(4.0F);
                    texts.addView(subtitle, params);
                    LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    textsParams.leftMargin = this.ui.dp(14.0F);
                    row.addView(texts, textsParams);
                    row.setOnClickListener(new HomeClickListener(this, 25));
                    layout.addView(row, UiKit.matchParent());
                    return phoneCard;
                }
            case "quick":
                {
                    DashboardPanel cards = this.vehicleCards;
                    UiKit kit = cards.ui;
                    ViewGroup group = kit.card(14);
                    group.addView(kit.header("S M2.5 12 H5.5 L7.5 7 L10.5 17 L13.5 5 L16.5 15 L18.5 12 H21.5",
                            kit.pick("Atalhos do EvSound", "Atajos de EvSound", "EvSound shortcuts")));
                    LinearLayout layout = new LinearLayout(kit.context);
                    layout.setOrientation(1);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
                    params.topMargin = kit.dp(8.0F);
                    group.addView(layout, params);
                    LinearLayout row1 = cards.shortcutRow(layout);
                    LinearLayout row2 = cards.shortcutRow(layout);
                    LinearLayout row3 = cards.shortcutRow(layout);
                    View engine = cards.shortcut(row1,
                            "S M4 10 H7 L8.5 8 H15 V10 H18 L19.5 12 V16 L18 17 H15.5 L14 19 H8 L6.5 16.5 H4 Z M2 11.5 V15.5 M11 5.5 V8 M9 5.5 H13 M21.5 12.5 V15",
                            kit.pick("Som do motor", "Sonido del motor", "Engine sound"), new VehicleCardsAction(cards, 12), null, null);
                    // each shortcut() call leaves its tile and label in lastTile / lastLabel
                    cards.engineTile = cards.lastTile;
                    cards.engineLabel = cards.lastLabel;
                    cards.shortcut(row1,
                            "S M5 11 L6.5 6.8 C6.8 5.7 7.8 5 8.9 5 H15.1 C16.2 5 17.2 5.7 17.5 6.8 L19 11 M4 11 H20 C20.6 11 21 11.4 21 12 V17 H3 V12 C3 11.4 3.4 11 4 11 Z M5 17 V19 M19 17 V19 | F O7.5 14 1.1 O16.5 14 1.1",
                            kit.pick("Carro", "Veh\u00edculo", "Car"), new VehicleCardsAction(cards, 14),
                            new VehicleCardsAction(cards, 15), new VehicleCardsAction(cards, 1));
                    cards.carTile = cards.lastTile;
                    cards.shortcut(row2, "S K12 13 8.5 140 260 M12 13 L8 9 M8 18.5 H16 | F O12 13 1.4",
                            kit.pick("Skin do painel", "Skin del panel", "Panel skin"), new VehicleCardsAction(cards, 2),
                            new VehicleCardsAction(cards, 3), new VehicleCardsAction(cards, 4));
                    cards.skinTile = cards.lastTile;
                    cards.shortcut(row2,
                            "S M20 14.5 C18.9 15 17.7 15.3 16.4 15.3 C11.9 15.3 8.3 11.6 8.3 7.2 C8.3 5.8 8.6 4.6 9.2 3.5 C5.8 4.6 3.5 7.8 3.5 11.5 C3.5 16.3 7.4 20.3 12.3 20.3 C16 20.3 19.1 18 20 14.5 Z",
                            kit.pick("Claro / escuro", "Claro / oscuro", "Light / dark"), new VehicleCardsAction(cards, 5), null, null);
                    cards.themeTile = cards.lastTile;
                    cards.themeLabel = cards.lastLabel;
                    cards.shortcut(row3,
                            "S M3.5 6.5 L9 4.5 L15 6.5 L20.5 4.5 V17.5 L15 19.5 L9 17.5 L3.5 19.5 Z M9 4.5 V17.5 M15 6.5 V19.5",
                            kit.pick("Mapa no painel", "Mapa en el panel", "Map on the panel"), new VehicleCardsAction(cards, 6), null, null);
                    cards.mapTile = cards.lastTile;
                    cards.adasView = cards.shortcut(row3, "S R8.5 11 15.5 20.5 2 M9.5 14 H14.5 K12 15 5.5 -140 100 K12 15 9 -140 100",
                            "ADAS", new VehicleCardsAction(cards, 7), null, null);
                    cards.adasTile = cards.lastTile;
                    cards.shortcut(row3, "F R6.5 5 10 19 1 R14 5 17.5 19 1", kit.pick("Pausar", "Pausar", "Pause"),
                            new VehicleCardsAction(cards, 13), null, null);
                    cards.pauseTile = cards.lastTile;
                    cards.pauseLabel = cards.lastLabel;
                    // The engine tile's view is tagged "engine".
                    engine.setTag("engine");
                    return group;
                }
            case "route":
                {
                    UiKit kit = infoCards.ui;
                    ViewGroup group = kit.card(16);
                    ViewGroup header = kit.header("S R6.5 5 17.5 17 2 O12 10.5 2.6 M12 17 V21 M8.5 21 H15.5",
                            kit.pick("Rota", "Ruta", "Route"));
                    header.addView(infoCards.routeStatus = kit.label(15.0F, kit.theme.textSecondary, kit.theme.medium));
                    group.addView(header);
                    infoCards.routeTitle = kit.label(21.0F, kit.theme.textPrimary, kit.theme.medium);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.topMargin = kit.dp(8.0F);
                    group.addView(infoCards.routeTitle, params);
                    infoCards.routeSubtitle = kit.label(15.0F, kit.theme.textSecondary, kit.theme.regular);
                    LinearLayout.LayoutParams routeSubtitleParams = new LinearLayout.LayoutParams(-1, -2);
                    routeSubtitleParams.topMargin = kit.dp(3.0F);
                    group.addView(infoCards.routeSubtitle, routeSubtitleParams);
                    float lineWidth = kit.dp(4.0F);
                    infoCards.routeView = new RouteView(kit.context, kit.theme, lineWidth);
                    LinearLayout.LayoutParams routeViewParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    routeViewParams.topMargin = kit.dp(6.0F);
                    group.addView(infoCards.routeView, routeViewParams);
                    (infoCards.routeInfo = kit.label(15.0F, kit.theme.textSecondary, kit.theme.regular)).setSingleLine(false);
                    infoCards.routeInfo.setMaxLines(3);
                    group.addView(infoCards.routeInfo);
                    LinearLayout nextBar = new LinearLayout(kit.context);
                    nextBar.setGravity(16);
                    nextBar.setPadding(kit.dp(12.0F), kit.dp(8.0F), kit.dp(12.0F), kit.dp(8.0F));
                    nextBar.setBackground(Drawables.rounded(kit.theme.surface, kit.dp(12.0F), 0, 0));
                    IconView icon = new IconView(kit.context, "S R6.5 5 17.5 17 2 O12 10.5 2.6 M12 17 V21 M8.5 21 H15.5",
                            kit.theme.routeColor);
                    icon.inset = 0.06F;
                    infoCards.nextIcon = icon;
                    nextBar.addView(icon, new LinearLayout.LayoutParams(kit.dp(26.0F), kit.dp(26.0F)));
                    infoCards.nextStep = kit.label(17.0F, kit.theme.textPrimary, kit.theme.medium);
                    LinearLayout.LayoutParams nextStepParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    nextStepParams.leftMargin = kit.dp(10.0F);
                    nextBar.addView(infoCards.nextStep, nextStepParams);
                    nextBar.addView(infoCards.nextDistance = kit.label(20.0F, kit.theme.textPrimary, kit.theme.regular));
                    infoCards.nextBar = nextBar;
                    // The next-step bar starts hidden (8 is GONE).
                    nextBar.setVisibility(8);
                    LinearLayout.LayoutParams nextBarParams = new LinearLayout.LayoutParams(-1, -2);
                    nextBarParams.topMargin = kit.dp(8.0F);
                    group.addView(nextBar, nextBarParams);
                    infoCards.routeNote = kit.label(14.0F, kit.theme.textSecondary, kit.theme.regular);
                    LinearLayout.LayoutParams routeNoteParams = new LinearLayout.LayoutParams(-1, -2);
                    routeNoteParams.topMargin = kit.dp(6.0F);
                    group.addView(infoCards.routeNote, routeNoteParams);
                    infoCards.searchButton = kit.button(kit.pick("Buscar destino", "Buscar destino", "Search destination"),
                            "F M12 3 L19 20 L12 16 L5 20 Z", true, new InfoCardsAction(infoCards, 1));
                    LinearLayout.LayoutParams searchButtonParams = new LinearLayout.LayoutParams(-2, kit.dp(46.0F));
                    searchButtonParams.topMargin = kit.dp(8.0F);
                    group.addView(infoCards.searchButton, searchButtonParams);
                    return group;
                }
            case "tyres":
                {
                    DashboardPanel cards = this.vehicleCards;
                    UiKit kit = cards.ui;
                    ViewGroup group = kit.card(16);
                    group.addView(kit.header("S O12 12 8.5 O12 12 4 M12 3.5 V8 M12 16 V20.5 M3.5 12 H8 M16 12 H20.5",
                            kit.pick("Pneus", "Neum\u00e1ticos", "Tyres")));
                    cards.tyreView = new TyreView(kit.context, kit.theme);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    params.topMargin = kit.dp(6.0F);
                    group.addView(cards.tyreView, params);
                    group.addView(cards.tyreNote = kit.label(13.0F, kit.theme.textTertiary, kit.theme.regular));
                    return group;
                }
            case "logbook":
                {
                    UiKit kit = infoCards.ui;
                    ViewGroup group = kit.card(16);
                    ViewGroup header = kit.header("S M4 5 C6.5 4 9.5 4 12 5.5 C14.5 4 17.5 4 20 5 V19 C17.5 18 14.5 18 12 19.5 C9.5 18 6.5 18 4 19 Z M12 5.5 V19.5",
                            kit.pick("Di\u00e1rio de bordo", "Diario de a bordo", "Logbook"));
                    header.addView(infoCards.logbookStatus = kit.label(15.0F, kit.theme.textSecondary, kit.theme.regular));
                    group.addView(header);
                    LinearLayout layout = new LinearLayout(kit.context);
                    layout.setGravity(80);
                    (infoCards.logbookValue = kit.label(44.0F, kit.theme.textPrimary, kit.theme.display)).setText("\u2014");
                    layout.addView(infoCards.logbookValue);
                    (infoCards.logbookUnit = kit.label(15.0F, kit.theme.textSecondary, kit.theme.regular))
                            .setText(kit.pick("kWh/100 km \u00b7 esta semana", "kWh/100 km \u00b7 esta semana",
                            "kWh/100 km \u00b7 this week"));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    params.leftMargin = kit.dp(10.0F);
                    params.bottomMargin = kit.dp(7.0F);
                    layout.addView(infoCards.logbookUnit, params);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                    layoutParams.topMargin = kit.dp(8.0F);
                    group.addView(layout, layoutParams);
                    LinearLayout rows = new LinearLayout(kit.context);
                    rows.setOrientation(1);
                    // rows start hidden until there are entries to show
                    for (int i = 0; i < infoCards.logbookRows.length; i++) {
                        infoCards.logbookRows[i] = kit.row(rows, "", 16.0F);
                        ((View) infoCards.logbookRows[i][0].getParent()).setVisibility(8);
                    }
                    LinearLayout.LayoutParams rowsParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    rowsParams.topMargin = kit.dp(6.0F);
                    group.addView(rows, rowsParams);
                    group.addView(infoCards.logbookSummary = kit.label(14.0F, kit.theme.textSecondary, kit.theme.regular));
                    (infoCards.logbookWarning = kit.label(14.0F, kit.theme.textTertiary, kit.theme.regular)).setSingleLine(false);
                    infoCards.logbookWarning.setMaxLines(3);
                    infoCards.logbookWarning.setVisibility(8);
                    group.addView(infoCards.logbookWarning);
                    group.setOnClickListener(new InfoCardsAction(infoCards, 0));
                    return group;
                }
            case "climate":
                {
                    DashboardPanel cards = this.vehicleCards;
                    UiKit kit = cards.ui;
                    ViewGroup group = kit.card(16);
                    ViewGroup header = kit.header("S O12 12 1.8 M12 10.2 C11 6 13 3 15.5 4.5 C17 5.5 15.5 8.5 13.2 10.6 M13.6 12.9 C17.6 14.3 19.4 17.4 16.9 18.9 C15.4 19.8 13.4 17 12.9 13.9 M10.4 12.6 C7.2 15.4 3.8 15.2 3.8 12.3 C3.8 10.6 7.2 10.4 10.3 11.4",
                            kit.pick("Clima", "Clima", "Climate"));
                    header.addView(cards.climateStatus = kit.label(15.0F, kit.theme.textSecondary, kit.theme.regular));
                    group.addView(header);
                    LinearLayout zones = new LinearLayout(kit.context);
                    zones.setOrientation(0);
                    zones.setGravity(16);
                    cards.driverZone = cards.climateZone(zones, true);
                    View divider = new View(kit.context);
                    divider.setBackgroundColor(kit.theme.divider);
                    int width = Math.max(1, kit.dp(1.0F));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, kit.dp(44.0F));
                    params.leftMargin = params.rightMargin = kit.dp(6.0F);
                    zones.addView(divider, params);
                    cards.passengerZone = cards.climateZone(zones, false);
                    LinearLayout.LayoutParams zonesParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                    zonesParams.topMargin = kit.dp(4.0F);
                    group.addView(zones, zonesParams);
                    LinearLayout buttons = new LinearLayout(kit.context);
                    buttons.setOrientation(LinearLayout.HORIZONTAL);
                    // each climateButton() call leaves its icon in lastClimateIcon
                    cards.acButton = cards.climateButton(buttons,
                            "S M12 2.5 V21.5 M3.8 7.2 L20.2 16.8 M3.8 16.8 L20.2 7.2 M9.5 3.8 L12 6.3 L14.5 3.8 M9.5 20.2 L12 17.7 L14.5 20.2 M3.6 10.4 L7 11.3 L6 14.6 M20.4 13.6 L17 12.7 L18 9.4",
                            kit.pick("Ar", "Aire", "A/C"), new VehicleCardsAction(cards, 0));
                    cards.acIcon = cards.lastClimateIcon;
                    cards.demistButton = cards.climateButton(buttons,
                            "S M3 9 C8.5 6.3 15.5 6.3 21 9 L19 18.5 C14.3 17 9.7 17 5 18.5 Z M8.5 15.5 C7.5 14.3 9.5 13 8.5 11.8 M12 15 C11 13.8 13 12.5 12 11.3 M15.5 15.5 C14.5 14.3 16.5 13 15.5 11.8",
                            kit.pick("Desemba\u00e7ar", "Desempa\u00f1ar", "Demist"), new VehicleCardsAction(cards, 9));
                    cards.demistIcon = cards.lastClimateIcon;
                    cards.ventButton = cards.climateButton(buttons,
                            "S M2.5 15.5 V13.2 L5.2 9.6 C5.7 9 6.4 8.6 7.2 8.6 H15.8 C16.6 8.6 17.3 9 17.8 9.6 L21.5 13.2 V15.5 Z M6 15.5 V18 M18 15.5 V18 M8 12.5 H15 M13 10.5 L15 12.5 L13 14.5",
                            kit.pick("Ventila\u00e7\u00e3o", "Ventilaci\u00f3n", "Ventilation"), new VehicleCardsAction(cards, 10));
                    cards.ventIcon = cards.lastClimateIcon;
                    cards.climateButton(buttons,
                            "S M6.2 3.5 C7.6 3.5 8.6 4.5 8.9 6 L10.5 14.5 H16.8 C18 14.5 19 15.5 19 16.7 V18.5 H9.4 C8.4 18.5 7.6 17.8 7.4 16.9 L5 6.8 C4.7 5.1 5.2 3.5 6.2 3.5 Z M8 21 H18 M14 3.5 C13 4.7 15 5.8 14 7 C13 8.2 15 9.3 14 10.5 M17.5 3.5 C16.5 4.7 18.5 5.8 17.5 7 C16.5 8.2 18.5 9.3 17.5 10.5",
                            kit.pick("Bancos", "Asientos", "Seats"), new VehicleCardsAction(cards, 11));
                    LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, kit.dp(70.0F));
                    buttonsParams.topMargin = kit.dp(6.0F);
                    group.addView(buttons, buttonsParams);
                    group.addView(cards.climateNote = kit.label(13.0F, kit.theme.textTertiary, kit.theme.regular));
                    return group;
                }
            case "windows":
                {
                    LinearLayout layout;
                    if (this.carControlsAvailable) {
                        CarControls controls = this.carControls;
                        WindowsPanel panel = controls.windowsPanel;
                        // An older windows panel is released before a new one is built.
                        if (panel != null) {
                            panel.release();
                        }
                        CarControlsTask task = new CarControlsTask(controls, 1);
                        layout = (controls.windowsPanel = new WindowsPanel(controls.ui, controls, task,
                                controls.mainHandler, controls.workerHandler)).build();
                    } else {
                        layout = this.carControls.unavailableCard(HomeEditor.titleOf(this.ui, id));
                    }
                    return layout;
                }
            default:
                // Unknown ids give null, which buildPage places as an empty slot.
                return null;
        }
    }

    // Returns -1 when the drop lands near the left edge, 1 near the right edge, 0 in the middle.
    // When a side is forced, the middle is split at half the width.
    public final int computeDropSide(View view, DragEvent dragEvent, boolean forceSide) {
        int side = 0;
        // With drop disabled every drop counts as the middle, which groups tiles into folders.
        if (!this.dropEnabled) {
            return 0;
        }
        float x = dragEvent.getX();
        float width = view.getWidth();
        if (width > 0.0f) {
            float fraction = x / width;
            // Example: width 200 px, x 40 gives 0.2 → -1; x 150 gives 0.75 → 1; x 100 gives 0.5 →
            // 0.
            if (fraction < 0.28f) {
                side = -1;
            } else if (fraction > 0.72f) {
                side = 1;
            }
        }
        if (forceSide && side == 0) {
            // Forced: x 100 on a 200 px tile is not below 100, so it gives 1.
            return dragEvent.getX() < ((float) view.getWidth()) / 2.0f ? -1 : 1;
        }
        return side;
    }

    /**
     * Queues one refresh on the worker.
     */
    public final void scheduleRefresh() {
        // This does nothing until the worker handler exists.
        if (workerHandler == null) {
            return;
        }
        // Removing first keeps at most one refresh queued.
        workerHandler.removeCallbacks(updateRunnable);
        this.workerHandler.post(updateRunnable);
    }

    /**
     * Fills the "apps" card with icon rows sized to the container width.
     */
    public final void rebuildRecentGrid() {
        if (this.appsContainer == null) {
            return;
        }
        // Nothing is built while the container has no width and there are no apps.
        if (this.appsContainer.getWidth() > 0 || !this.recentApps.isEmpty()) {
            // Skip rebuilding when neither the item count nor the width changed.
            String key = this.recentApps.size() + "|" + this.appsContainer.getWidth();
            if (key.equals(this.gridKey)) {
                return;
            }
            this.gridKey = key;
            this.appsContainer.removeAllViews();
            // Icons per row: width / 96 dp rounded, kept within 3–8; 700 dp gives 7.29 → 7. Before
            // layout the width is taken as 400 dp, giving 4.
            int max = Math.max(3, Math.min(8, Math.round((float) (this.appsContainer.getWidth() > 0 ? this.appsContainer.getWidth() : this.ui.dp(400.0f)) / this.ui.dp(96.0f))));
            LinearLayout row = null;
            for (int i = 0; i < this.recentApps.size(); i++) {
                if (i % max == 0) {
                    row = new LinearLayout(this);
                    row.setOrientation(0);
                    // Each row is 104 dp tall.
                    this.appsContainer.addView(row, new LinearLayout.LayoutParams(-1, this.ui.dp(104.0f)));
                }
                AppItem app = (AppItem) this.recentApps.get(i);
                Drawable drawable = app.icon;
                AppClickListener listener = new AppClickListener(this, app, 0);
                row.addView(createAppIcon(drawable, app.label, 50, listener), new LinearLayout.LayoutParams(0, -1, 1.0f));
            }
            if (row != null) {
                // Pad the last row with empty cells so the icons keep their width.
                int size = this.recentApps.size() % max;
                int cell = size;
                while (cell > 0 && cell < max) {
                    row.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1.0f));
                    cell++;
                }
            }
        }
    }

    /**
     * Builds a grid of built-in functions with cols columns and blank cells after the last one.
     */
    public final LinearLayout buildAppGrid(int cols, int maxApps, int iconDp) {
        // Only the first maxApps apps are shown. subList is a view of allApps and is read immediately
        // here.
        List subList = allApps.size() > maxApps ? allApps.subList(0, maxApps) : allApps;
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(1);
        // Rows round up, at least 1: 10 apps in 4 columns give 3 rows, the last with 2 icons and 2
        // blanks; no apps give one blank row.
        int rows = Math.max(1, (subList.size() + cols - 1) / cols);
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(0);
            grid.addView(row, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            for (int c = 0; c < cols; c++) {
                int index = (r * cols) + c;
                if (index < subList.size()) {
                    AppInfo appInfo = (AppInfo) subList.get(index);
                    row.addView(createAppIcon(appInfo.icon, appInfo.label, iconDp, new AppTapListener(this, appInfo, 0)), new LinearLayout.LayoutParams(0, -1, 1.0f));
                } else {
                    row.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1.0f));
                }
            }
        }
        return grid;
    }

    /**
     * Shows a page with animation when the pager exists.
     */
    public final void setPage(int page) {
        PagesView pages = this.pagesView;
        if (pages != null) {
            pages.showPage(page, true);
        } else {
            // With no pager yet, the index is only recorded.
            this.pageIndex = page;
        }
    }

    /**
     * Launches an app and puts its package at the front of the saved recent list. A failed launch
     * records nothing.
     */
    public final void launchAndRecord(ComponentName componentName) {
        try {
            startActivity(IntentFactory.launchIntent(componentName));
        } catch (Throwable ignored) {
            return;
        }
        String packageName = componentName.getPackageName();
        String saved = getSharedPreferences("home", MODE_PRIVATE).getString("recent", "");
        SharedPreferences.Editor editor = this.getSharedPreferences("home", MODE_PRIVATE).edit();
        // The launched package goes first, followed by the earlier entries without duplicates.
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        // The launched package goes first; later duplicates are dropped by the set.
        if (packageName != null && !packageName.isEmpty()) {
            packages.add(packageName);
        }
        if (saved != null) {
            for (String s : saved.split(",")) {
                if (!s.trim().isEmpty()) {
                    packages.add(s.trim());
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String pkg : packages) {
            // At most 12 packages are kept. Example: saved "b,a" and a launch of a gives "a,b".
            if (i >= 12) {
                break;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(pkg);
            i++;
        }
        editor.putString("recent", sb.toString()).apply();
        // The speed text cache is cleared so the next update rewrites it.
        this.lastSpeedText = "";
    }

    /**
     * Adds a hidden full-size layer to rootFrame; layers made later draw above earlier ones.
     */
    public final FrameLayout createHiddenOverlay() {
        FrameLayout layer = new FrameLayout(this);
        layer.setVisibility(8);
        this.rootFrame.addView(layer, UiKit.matchParent());
        return layer;
    }

    /**
     * Builds the map card: a prompt with search and open buttons, a hidden route indicator and a
     * hidden route bar. loadData switches between the prompt and the route views while a route is
     * on.
     */
    public final FrameLayout buildMapPanel() {
        this.mapCardFrame = new FrameLayout(this);
        float themeRadius = this.theme.cornerRadius;
        // The panel colour drawn with the card radius, clipped to the outline.
        this.mapCardFrame.setBackground(new CardBackground(this.theme.panelColor, this.ui.cardRadius, 0, false));
        this.mapCardFrame.setClipToOutline(true);
        LinearLayout mapColumn = this.ui.card(16);
        mapColumn.setBackground(null);
        mapColumn.addView(this.ui.header("S M3.5 6.5 L9 4.5 L15 6.5 L20.5 4.5 V17.5 L15 19.5 L9 17.5 L3.5 19.5 Z M9 4.5 V17.5 M15 6.5 V19.5", this.pickLocalized("Mapa", "Mapa", "Map")));
        this.mapExtraFrame = new FrameLayout(this);
        this.mapExtraFrame.setVisibility(8);
        LinearLayout.LayoutParams extraParams = new LinearLayout.LayoutParams(-2, -2);
        extraParams.topMargin = this.ui.dp(8.0f);
        mapColumn.addView(this.mapExtraFrame, extraParams);
        FrameLayout mapStack = new FrameLayout(this);
        LinearLayout.LayoutParams stackParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        stackParams.topMargin = this.ui.dp(10.0f);
        mapColumn.addView(mapStack, stackParams);
        this.mapIndicator = new MapIndicatorView(this, this.theme, this.ui.dp(5.0f));
        this.mapIndicator.setVisibility(8);
        mapStack.addView(this.mapIndicator, UiKit.matchParent());
        LinearLayout promptColumn = new LinearLayout(this);
        promptColumn.setOrientation(1);
        // 80 is Gravity.BOTTOM: the prompt sits at the bottom of the map area.
        promptColumn.setGravity(80);
        this.hintText = this.ui.label(21.0f, this.theme.textPrimary, this.theme.regular);
        this.hintText.setText(pickLocalized("Para onde?", "\u00bfA d\u00f3nde vamos?", "Where to?"));
        promptColumn.addView(this.hintText);
        this.mapExtraRow = new LinearLayout(this);
        this.mapExtraRow.setOrientation(0);
        LinearLayout.LayoutParams extraRowParams = new LinearLayout.LayoutParams(-1, this.ui.dp(46.0f));
        extraRowParams.topMargin = this.ui.dp(10.0f);
        promptColumn.addView(this.mapExtraRow, extraRowParams);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(0);
        buttons.addView(this.ui.button(pickLocalized("Buscar destino", "Buscar destino", "Search destination"), "F M12 3 L19 20 L12 16 L5 20 Z", true, new HomeClickListener(this, 16)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.ui.dp(46.0f)));
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(-2, this.ui.dp(46.0f));
        openParams.leftMargin = this.ui.dp(10.0f);
        buttons.addView(this.ui.button(pickLocalized("Abrir o mapa", "Abrir el mapa", "Open the map"), null, false, new HomeClickListener(this, 17)), openParams);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-2, this.ui.dp(46.0f));
        buttonsParams.topMargin = this.ui.dp(10.0f);
        promptColumn.addView(buttons, buttonsParams);
        this.mapPanelBody = promptColumn;
        mapStack.addView(this.mapPanelBody, UiKit.matchParent());
        this.mapCardFrame.addView(mapColumn, UiKit.matchParent());
        this.bottomBar = new LinearLayout(this);
        this.bottomBar.setOrientation(0);
        this.bottomBar.setGravity(16);
        this.bottomBar.setPadding(this.ui.dp(16.0f), this.ui.dp(10.0f), this.ui.dp(16.0f), this.ui.dp(10.0f));
        // Surface colour at alpha 0xF2.
        this.bottomBar.setBackground(Drawables.rounded((this.theme.surface & 0xffffff) | 0xf2000000, this.ui.dp(14.0f), 0, 0));
        this.bottomBar.addView(new IconView(this, "F M12 3 L19 20 L12 16 L5 20 Z", this.theme.accent), new LinearLayout.LayoutParams(this.ui.dp(34.0f), this.ui.dp(34.0f)));
        LinearLayout routeTexts = new LinearLayout(this);
        routeTexts.setOrientation(1);
        TextView title = this.ui.label(19.0f, this.theme.textPrimary, this.theme.boldTypeface);
        this.titleText = title;
        routeTexts.addView(this.titleText);
        TextView left = this.ui.label(15.0f, this.theme.textSecondary, this.theme.regular);
        this.routeLeftText = left;
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(-2, -2);
        leftParams.topMargin = this.ui.dp(3.0f);
        routeTexts.addView(this.routeLeftText, leftParams);
        LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        textsParams.leftMargin = this.ui.dp(12.0f);
        this.bottomBar.addView(routeTexts, textsParams);
        LinearLayout routeFigures = new LinearLayout(this);
        routeFigures.setOrientation(1);
        // 8388613 is Gravity.END.
        routeFigures.setGravity(8388613);
        TextView battery = this.ui.label(24.0f, this.theme.textPrimary, this.theme.regular);
        this.batteryText = battery;
        routeFigures.addView(this.batteryText);
        TextView speed = this.ui.label(14.0f, this.theme.textSecondary, this.theme.regular);
        this.speedText = speed;
        LinearLayout.LayoutParams speedParams = new LinearLayout.LayoutParams(-2, -2);
        speedParams.topMargin = this.ui.dp(3.0f);
        routeFigures.addView(this.speedText, speedParams);
        this.bottomBar.addView(routeFigures);
        this.bottomBar.setOnClickListener(new HomeClickListener(this, 18));
        // The bar starts hidden, like the map indicator and the extra map frame.
        this.bottomBar.setVisibility(8);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-1, -2, 80);
        int margin = this.ui.dp(10.0f);
        barParams.bottomMargin = margin;
        barParams.rightMargin = margin;
        barParams.leftMargin = margin;
        this.mapCardFrame.addView(this.bottomBar, barParams);
        return this.mapCardFrame;
    }

    /**
     * Handles a media action. A ScreenshotTask runs on the worker with the action, and
     * HomeRunnable case 9 follows after 350 ms.
     */
    public final void onAction(final String action) {
        this.workerHandler.post(new ScreenshotTask(this, action, 15));
        if ("toggle".equals(action)) {
            // The playing flag flips only when the play icon exists, which keeps the flag and the
            // drawn icon in step.
            if (playButton != null) {
                this.mediaPlaying = !this.mediaPlaying;
                playButton.setPath(this.mediaPlaying ? "F R6.5 5 10 19 1 R14 5 17.5 19 1" : "F M8 5 V19 L19 12 Z");
            }
        }
        this.mainHandler.postDelayed(new HomeRunnable(this, 9), 350L);
    }

    /**
     * Recomputes moving; nothing changes while the value stays the same.
     */
    public final void updateDrivingState() {
        // An explicit override wins over the value reported by the data source.
        boolean nowMoving = this.movingOverride != null ? this.movingOverride : touchState.moving;
        if (nowMoving == this.moving) {
            return;
        }
        this.moving = nowMoving;
        Log.i("EvsHome", nowMoving ? "andando: editar, arrumar e temas esperam" : "parado");
        // When motion starts, arrange mode, the open popup and a visible card picker are closed.
        // Nothing is reopened when it stops.
        if (nowMoving) {
            setArrangeMode(false);
            if (this.overlayFrame != null && this.themePopup != null) {
                this.reopenEditor = false;
                setPopupVisible(false, false);
            }
            LayoutEditor editor = this.layoutEditor;
            // 0 is VISIBLE: the layout editor's panel is hidden when it shows.
            if (editor != null && editor.panel != null && this.layoutEditor.panel.getVisibility() == 0) {
                this.layoutEditor.hide();
            }
        }
        // Theme and Edit are dimmed to 40% while moving and restored to full opacity when
        // stopped.
        float alpha = nowMoving ? 0.4f : 1.0f;
        if (themeButton != null) {
            themeButton.setAlpha(alpha);
        }
        if (editButton != null) {
            editButton.setAlpha(alpha);
        }
        // These timestamps are reset so the next updates of those kinds run at once.
        this.lastTripUpdate = -1L;
        this.lastTireUpdate = -1L;
        this.lastTapTime = -1L;
        this.dragStartTime = -1L;
        // The status card is refreshed, which withholds or restores the suggestion.
        refreshStatusCard();
    }

    // ---- The activity's life, the data it reads and the panels it closes ----

    /** The car (its own API), read on the worker by loadData. */
    public BydVehicle car;
    /**
     * Detailed readings, created with car on the first loadData.
     */
    public BydDetails carDetails;

    /**
     * Sets up in a fixed order: the redirect check, the static instance, the worker thread, the
     * stores, the car data sources, then the first build and app load, then the receivers.
     */
    @Override
    protected void onCreate(android.os.Bundle state) {
        super.onCreate(state);
        // Returns before anything is built when redirected, leaving workerThread null for
        // onDestroy.
        if (redirectIfNotHome()) return;
        // the shell's test commands (HomeShotReceiver) go to the home, not to its preview
        if (!(this instanceof HomePreviewActivity)) instance = this;
        appContext = getApplicationContext();
        // The volume code catches failures of this service.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        workerThread = new HandlerThread("EvsHome");
        workerThread.start();
        // The worker exists before buildHomeScreen, which hands its handler to the car controls
        // and the quick panel.
        workerHandler = new Handler(workerThread.getLooper());
        // Folders, drawer order and labels load before the first build reads them.
        folderStore = FolderStore.load(this);
        layoutConfig = LayoutConfig.load(this);
        appLabels = AppLabels.load(this);
        appLoader = new AppLoader(this);
        quickPanelEnabled = true;
        dropEnabled = true;
        try {
            // Loading the car's bodywork class decides whether the car controls are available.
            Class.forName("android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice");
            carControlsAvailable = true;
        } catch (Throwable e) {
            Log.i("EvsHome", "sem a API do carro: comandos do carro indisponíveis");
        }
        carDevices = new CarDevices(this);
        climateController = new ClimateController(carDevices);
        chargeTracker = new ChargeTracker(this);
        // The session object from the tracker; loadData replaces it with each update.
        chargeSession = chargeTracker.session;
        mediaBridge = new MediaBridge(this);
        // First build, then the app load; initialized is set after both, which recreateHome
        // checks.
        buildHomeScreen();
        appLoader.reloadApps();
        initialized = true;
        android.content.IntentFilter apps = new android.content.IntentFilter();
        apps.addAction(Intent.ACTION_PACKAGE_ADDED);
        apps.addAction(Intent.ACTION_PACKAGE_REMOVED);
        apps.addAction(Intent.ACTION_PACKAGE_CHANGED);
        apps.addDataScheme("package");
        // Receivers are registered after the build.
        registerReceiver(packagesReceiver, apps, Context.RECEIVER_EXPORTED);
        android.content.IntentFilter time = new android.content.IntentFilter(Intent.ACTION_TIME_TICK);
        time.addAction(Intent.ACTION_TIME_CHANGED);
        time.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeReceiver, time, Context.RECEIVER_EXPORTED);
        registerReceiver(closeDialogsReceiver, new android.content.IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), Context.RECEIVER_EXPORTED);
    }

    /**
     * Marks the activity resumed, rebuilds if the theme changed, refreshes the clock and data, and
     * restarts the polls that onPause stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set first, so a rebuild started by refreshWallpaperIfChanged starts the
        // "waze" poll.
        resumed = true;
        refreshWallpaperIfChanged();
        applySystemUiFlags();
        updateClock();
        scheduleRefresh();
        // the Waze and windows polls run only while the home is in front
        if (carControls == null) return; // not built
        // The poll is restarted only when not already running and a source exists.
        if (settings.indexOf("waze") >= 0 && !carControls.polling && carControls.source != null) {
            carControls.polling = true;
            carControls.workerHandler.post(carControls.pollTask);
        }
        // onPause cleared the windows poller's running flag, so refreshModeState posts it again
        // when a windows card is on the page.
        refreshModeState();
    }

    /**
     * Stops the refresh and polls and saves the charge session.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The polls are told to stop through their flags, and the queued refresh is removed.
        resumed = false;
        if (workerHandler != null) workerHandler.removeCallbacks(updateRunnable);
        if (carControls != null) {
            carControls.polling = false;
            carControls.windowsPoller.running = false;
        }
        // The charge session is saved on every pause, subject to its tick flag.
        saveChargeSession(System.currentTimeMillis());
    }

    /**
     * Tears down in order: the static slot, the receivers, the editor, controls and quick panel,
     * then the handlers and threads.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the activity that owns the static slot clears it.
        if (instance == this) instance = null;
        if (workerThread == null) return; // finished by redirectIfNotHome before anything was made
        unregisterReceiver(packagesReceiver);
        unregisterReceiver(timeReceiver);
        unregisterReceiver(closeDialogsReceiver);
        if (layoutEditor != null) layoutEditor.release();
        if (carControls != null) carControls.release();
        if (quickPanel != null) quickPanel.release();
        // Pending main-thread posts are dropped, then the worker quits after its queued work, then
        // the executor stops taking tasks.
        mainHandler.removeCallbacksAndMessages(null);
        workerThread.quitSafely();
        executor.shutdown();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // HOME again while the home is in front
        closeAllPanels();
        // The car control layer is hidden too.
        if (carControls != null) carControls.hideLayer();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system UI flags are applied again whenever the window gains focus.
        if (hasFocus) applySystemUiFlags();
    }

    /** Back closes the topmost panel; the home itself stays, the preview closes. */
    @Override
    public void onBackPressed() {
        // Each Back closes one thing, in this order: car control layer, folder, car functions,
        // apps, editor, theme popup, stock-screen dialog, the layout editor's sheet layer, arrange
        // mode, quick panel, drawer. With nothing open the preview closes and the home stays.
        if (carControls != null && shown(carControls.layer)) carControls.hideLayer();
        else if (folderOverlay != null) {
            openFolderId = null;
            removeOverlay();
        } else if (shown(carFunctionsFrame)) showCarFunctions(false);
        else if (shown(appsPanel)) showAppsPanel(false);
        else if (shown(drawerPanel)) showHomeEditor(false);
        else if (themePopup != null) setPopupVisible(false, false);
        else if (shown(backPanel)) showBackToBydDialog(false);
        else if (layoutEditor != null && shown(layoutEditor.overlayLayer)) layoutEditor.hide();
        else if (dragEnabled) setArrangeMode(false);
        else if (quickPanel != null && quickPanel.open) new QuickPanelClick(quickPanel, 1).onClick(quickPanelLayer);
        else if (appDrawer != null && appDrawer.open) appDrawer.hide();
        else if (this instanceof HomePreviewActivity) finish();
    }

    /**
     * Null or hidden views count as not shown.
     */
    static boolean shown(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** Every panel over the home closed (HOME pressed, the system closing its dialogs). */
    public final void closeAllPanels() {
        // The folder is forgotten even before the views exist.
        openFolderId = null;
        removeOverlay();
        if (appsPanel == null) return; // not built
        showAppsPanel(false);
        showCarFunctions(false);
        showHomeEditor(false);
        reopenEditor = false;
        // reopenEditor is cleared first, so closing the popup does not reopen the editor.
        if (themePopup != null) setPopupVisible(false, false);
        showBackToBydDialog(false);
        setArrangeMode(false);
        layoutEditor.hide();
        // The quick panel is closed through the same click handler as its header's close button.
        if (quickPanel != null && quickPanel.open) new QuickPanelClick(quickPanel, 1).onClick(quickPanelLayer);
        if (appDrawer != null && appDrawer.open) appDrawer.hide();
    }

    /** The wallpaper picker's answer (openImagePicker, request 41): the image goes to files/wallpaper. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful answer to request 41 with a URI is handled.
        if (requestCode != 41 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        android.net.Uri uri = data.getData();
        // The copy runs on the executor, off the main thread.
        executor.execute(() -> {
            java.io.File file = new java.io.File(getFilesDir(), "wallpaper");
            try (java.io.InputStream in = getContentResolver().openInputStream(uri);
                 java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                byte[] buf = new byte[65536];
                // 64 KB at a time until read returns 0 or -1. A null stream throws and is caught,
                // so nothing is saved.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (Exception e) {
                Log.w("EvsHome", "papel de parede: " + e);
                // On failure the layout keeps its old wallpaper.
                return;
            }
            Log.i("EvsHome", "papel de parede novo: " + file.length() + " bytes");
            // The path is saved and the home rebuilt on the main thread.
            mainHandler.post(() -> {
                settings.wallpaper = file.getPath();
                settings.save(this);
                recreateHome();
            });
        });
    }

    /**
     * On the worker (the poll, HomeRunnable 3, and ReloadTask): the car read again and, every 10 s or
     * when asked (not silent), the app's state, trips, route and suggestion from its bridge; then shown
     * on the main thread.
     */
    public final void loadData(boolean silent) {
        // The car readers are made on the first call, on the worker.
        if (car == null) {
            car = new BydVehicle(this);
            carDetails = new BydDetails(car);
        }
        BydVehicle.Snapshot s = car.poll();
        // The first call reads every value; later calls step.
        if (carDetails.last() == null) carDetails.readAll();
        else carDetails.step();
        BydDetails.Values v = carDetails.last();
        long now = System.currentTimeMillis();
        JSONObject trips = null, nav = null, trip = null, quick = null, sugg = null;
        // the app's bridge every 10 s (lastPollTime), the car on every poll
        if (!silent || now - lastPollTime > 10000L) {
            // A non-silent call always reads the bridge; a silent one only after more than 10 s.
            // Example: silent polls at 0, 4 and 12 s read the bridge at 0 and 12 s.
            lastPollTime = now;
            trips = bridgeJson("trips", "json");
            trip = bridgeJson("tripc", "json");
            quick = bridgeJson("quick", "json");
            nav = bridgeJson("nav", "json");
            sugg = bridgeJson("nav", "sugg");
        }
        // Copied into effectively final locals for the lambda.
        JSONObject tripsNow = trips, navNow = nav, tripNow = trip, quickNow = quick, suggNow = sugg;
        ClimateState c = climateController.read();
        // The price is read here on the worker.
        pricePerKwh = getSharedPreferences("evsound", Context.MODE_PRIVATE).getFloat("kwh_price", 0);
        mainHandler.post(() -> {
            // Everything below runs on the main thread in one post, so the refreshes see one
            // consistent set of readings.
            climateState = c;
            chargeSession = chargeTracker.update(v, now);
            // The session is saved at most once per minute from here.
            if (now - chargeSavedAt > 60000L) saveChargeSession(now);
            vehicleSnapshot = s;
            bydValues = v;
            // Any speed above 0 counts as moving.
            touchState.moving = s.speedKmh > 0;
            isCharging = v.charging();
            // A null answer keeps the previous value, so a skipped or failed bridge call does not
            // blank the cards.
            if (tripsNow != null) tripJson = tripsNow;
            if (tripNow != null) liveTripJson = tripNow;
            if (quickNow != null) {
                detailsJson = quickNow;
                // The "vol" value replaces currentVolume; without it the old value stays.
                currentVolume = quickNow.optInt("vol", currentVolume);
            }
            if (navNow != null) {
                navJson = navNow;
                // The suggestion is replaced together with the nav answer, null included.
                pendingJson = suggNow;
                // the route bar opens the app that guides: the nav app the app talks to
                navPackage = navNow.optBoolean("on") ? q.NavHub.APP : "";
            }
            // Before the first view tree there is nothing to update.
            if (rootFrame == null) return;
            // navigating: the map card's route bar (destination, distance and time left; battery, speed) and its mark
            boolean routing = navJson != null && navJson.optBoolean("on");
            if (bottomBar != null) {
                UiKit.setText(titleText, routing ? navJson.optString("name") : "");
                UiKit.setText(routeLeftText, routing ? navJson.optString("leftTxt") : "");
                // Battery shows a dash for negative SOC; speed is blank for negative speed.
                UiKit.setText(batteryText, s.socPct >= 0 ? Math.round(s.socPct) + "%" : "\u2014");
                UiKit.setText(speedText, s.speedKmh >= 0 ? Math.round(s.speedKmh) + " km/h" : "");
                // While routing, the route bar and indicator show and the prompt hides.
                bottomBar.setVisibility(routing ? View.VISIBLE : View.GONE);
                mapIndicator.setVisibility(routing ? View.VISIBLE : View.GONE);
                mapPanelBody.setVisibility(routing ? View.GONE : View.VISIBLE);
            }
            // updateDrivingState runs first, so the status card below sees the current moving
            // flag.
            updateDrivingState();
            updateVehicleStatus(s);
            refreshDisplay();
            if (tripJson != null) infoCards.updateLogbook(tripJson, now);
            if (navJson != null) infoCards.updateRoute(navJson);
            updateClimateControls();
            if (liveTripJson.length() > 0) vehicleCards.update(liveTripJson);
            refreshStatusCard();
            updateVolumeDisplay();
            mediaBridge.update();
            // Only non-silent reloads confirm with a toast.
            if (!silent) showToast(pickLocalized("Dados atualizados", "Datos actualizados", "Data updated"));
        });
    }

    /** A JSON answer of the app's bridge (HomeProvider), null when there is none. */
    JSONObject bridgeJson(String method, String key) {
        // Calls the app's home content provider with a method name and reads a JSON string from
        // the answer bundle under key. No bundle, a missing or empty string, bad JSON or any
        // exception gives null.
        try {
            android.os.Bundle b = getContentResolver().call(android.net.Uri.parse("content://com.fenrilor.evsoundbyd.home"), method, null, null);
            String json = b == null ? null : b.getString(key);
            return json == null || json.isEmpty() ? null : new JSONObject(json);
        } catch (Throwable e) {
            return null;
        }
    }
}
