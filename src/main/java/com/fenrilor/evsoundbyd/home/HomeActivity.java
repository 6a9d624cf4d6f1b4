package com.fenrilor.evsoundbyd.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.StatusModel;

import launcher.AppDrawer;
import launcher.AppItem;
import launcher.AppListListener;
import launcher.AppStore;
import launcher.ChargePanel;
import launcher.ClockTicker;
import launcher.DetailsPanel;
import launcher.DockBar;
import launcher.DockListener;
import launcher.DragConsumer;
import launcher.DragHelper;
import launcher.Drawables;
import launcher.EnergyMeter;
import launcher.Folder;
import launcher.FolderClickListener;
import launcher.FolderDragListener;
import launcher.FolderEntry;
import launcher.FolderListener;
import launcher.FolderNameEditorListener;
import launcher.FolderNameFocusListener;
import launcher.HomeAction;
import launcher.HomeClickListener;
import launcher.HomeConfig;
import launcher.HomeHost;
import launcher.HomeRunnable;
import launcher.HomeWatcher;
import launcher.HvacPanel;
import launcher.IconCache;
import launcher.InfoCard;
import launcher.KeyHandler;
import launcher.LayoutStore;
import launcher.MapPanel;
import launcher.MediaBridge;
import launcher.MediaListener;
import launcher.MeterView;
import launcher.NavBar;
import launcher.PageAdapter;
import launcher.PageState;
import launcher.PanelListener;
import launcher.QuickBar;
import launcher.QuickSettings;
import launcher.Restrictions;
import launcher.SettingsListener;
import launcher.Theme;
import launcher.TouchTracker;
import launcher.UiKit;
import launcher.VehicleInfo;
import launcher.VehicleListener;
import launcher.VehicleService;
import launcher.WeatherPanel;
import launcher.WidgetHost;
import org.json.JSONObject;

import support.ActivityCallback;

/**
 * Home screen activity. It builds the launcher UI and receives app-list, vehicle, media, dock,
 * folder, panel and settings callbacks through the interfaces it implements.
 */
public class HomeActivity extends Activity implements HomeHost, AppListListener, VehicleListener, MediaListener, DockListener, FolderListener, PanelListener, SettingsListener {
  public static List oldItems;
  public static String oldKey = "";
  public static volatile HomeActivity instance;
  public AppStore appStore;
  public IconCache iconCache;
  public FrameLayout dockFrame;
  public View rootView;
  public View dimView;
  public LinearLayout mainColumn;
  public FrameLayout leftFrame;
  public FrameLayout rightFrame;
  public BydVehicle.Snapshot vehicleSnapshot;
  public FrameLayout centerFrame;
  public BydDetails.Values detailValues;
  public volatile int currentPage;
  public LinearLayout statusRow;
  public VehicleInfo vehicleInfo;
  public volatile boolean loading;
  public LinearLayout topRow;
  public boolean editMode;
  public LinearLayout bottomRow;
  public WidgetHost widgetHost;
  public MeterView meterView;
  public boolean paused;
  public TextView clockView;
  public View dragShadow;
  public TextView dateView;
  public View dropTarget;
  public TextView rangeView;
  public FrameLayout folderOverlay;
  public HandlerThread workerThread;
  public TextView batteryView;
  public String openFolderId;
  public Handler workerHandler;
  public TextView speedView;
  public PageState pageState;
  public boolean resumed;
  public MediaBridge mediaBridge;
  public ViewGroup contentRoot;
  public AppDrawer appDrawer;
  public LinearLayout cardColumn;
  public DockBar dockBar;
  public FrameLayout overlayRoot;
  public Boolean skinDetected;
  public AudioManager audioManager;
  public FrameLayout mediaFrame;
  public boolean dragging;
  public FrameLayout mapFrame;
  public boolean dropped;
  public Context appContext;
  public FrameLayout climateFrame;
  public FrameLayout chargeFrame;
  public FrameLayout appsFrame;
  public FrameLayout tripFrame;
  public ImageView wallpaperView;
  public boolean compactLayout;
  public TextView titleView;
  public Theme theme;
  public TextView subtitleView;
  public UiKit ui;
  public TextView detailView;
  public HomeConfig config;
  public InfoCard rangeCard;
  public VehicleService vehicleService;
  public InfoCard batteryCard;
  public ClockTicker clockTicker;
  public InfoCard tireCard;
  public LayoutStore layoutStore;
  public InfoCard climateCard;
  public NavBar navBar;
  public LinearLayout cardsRow;
  public volatile boolean destroyed;
  public EnergyMeter energyMeter;
  public QuickSettings quickSettings;
  public TextView tempView;
  public HvacPanel hvacPanel;
  public TextView outsideTempView;
  public StatusModel statusModel;
  public TextView consumptionView;
  public volatile boolean connected;
  public TextView odometerView;
  public PageAdapter pageAdapter;
  public TextView tripView;
  public JSONObject vehicleJson;
  public ChargePanel chargePanel;
  public TextView gearView;
  public JSONObject detailsJson;
  public MapPanel mapPanel;
  public ImageView carImage;
  public JSONObject tiresJson;
  public KeyHandler keyHandler;
  public TextView tireView;
  public JSONObject climateJson;
  public QuickBar quickBar;
  public TextView doorView;
  public JSONObject chargeJson;
  public LinearLayout pageDots;
  public TextView chargeView;
  public volatile double lastSpeed;
  public DragHelper dragHelper;
  public TextView powerView;
  public LinearLayout toolsColumn;
  public ImageView mediaArt;
  public TextView mediaTitle;
  public InfoCard mediaCard;
  public InfoCard tripCard;
  public FrameLayout pagesFrame;
  public boolean mediaPlaying;
  public FrameLayout searchFrame;
  public DetailsPanel detailsPanel;
  public TextView toastView;
  public WeatherPanel weatherPanel;
  public LinearLayout mediaControls;
  public long lastTap;
  public final TouchTracker touchState;
  public final HomeWatcher appsWatcher;
  public final HomeWatcher vehicleWatcher;
  public volatile HashSet activeKeys;
  public Locale locale;
  public final Handler mainHandler;
  public final ExecutorService executor;
  public String searchQuery;
  public String navPackage;
  public String mediaPackage;
  public String phonePackage;
  public List apps;
  public final HashMap appsByPackage;
  public List dockApps;
  public long lastVehicleUpdate;
  public long lastDetailsUpdate;
  public long lastTireUpdate;
  public long lastClimateUpdate;
  public long lastChargeUpdate;
  public long lastTripUpdate;
  public long lastEnergyUpdate;
  public long lastMediaUpdate;
  public long lastClockUpdate;
  public long lastWeatherUpdate;
  public long lastLayoutUpdate;
  public String lastRangeText;
  public String lastBatteryText;
  public String lastSpeedText;
  public String lastTempText;
  public String lastGearText;
  public int lastBatteryLevel;
  public JSONObject extrasJson;
  public int selectedPage;
  public final HomeAction refreshAction;
  public final HomeAction tickAction;
  public final ArrayList pendingTasks;
  public final ActivityCallback homeCallback;
  public final HomeRunnable updateRunnable;
  public final HomeRunnable hideToastRunnable;

  /**
   * The -1 values mark timestamps, levels and the selected page as not yet set. The empty strings
   * give text and package fields a non-null starting value.
   */
  public HomeActivity() {
    TouchTracker state = new TouchTracker();
    state.downTime = -1L;
    touchState = state;
    appsWatcher = new HomeWatcher(this);
    vehicleWatcher = new HomeWatcher(this);
    activeKeys = new HashSet<>();
    locale = Locale.getDefault();
    // Bound to the main looper, so anything posted here runs on the UI thread whichever thread
    // built the activity.
    mainHandler = new Handler(Looper.getMainLooper());
    // A single thread, so submitted tasks run one at a time in submission order.
    executor = Executors.newSingleThreadExecutor();
    searchQuery = "";
    navPackage = "";
    mediaPackage = "";
    phonePackage = "";
    apps = new ArrayList<>();
    appsByPackage = new HashMap<>();
    dockApps = new ArrayList<>();
    lastVehicleUpdate = -1L;
    lastDetailsUpdate = -1L;
    lastTireUpdate = -1L;
    lastClimateUpdate = -1L;
    lastChargeUpdate = -1L;
    lastTripUpdate = -1L;
    lastEnergyUpdate = -1L;
    lastMediaUpdate = -1L;
    lastClockUpdate = -1L;
    lastWeatherUpdate = -1L;
    lastLayoutUpdate = -1L;
    lastRangeText = "";
    lastBatteryText = "";
    lastSpeedText = "";
    lastTempText = "";
    lastGearText = "";
    lastBatteryLevel = -1;
    extrasJson = new JSONObject();
    selectedPage = -1;
    refreshAction = new HomeAction(this, 0);
    tickAction = new HomeAction(this, 1);
    pendingTasks = new ArrayList<>();
    homeCallback = new ActivityCallback(this, 2);
    updateRunnable = new HomeRunnable(this, 3);
    hideToastRunnable = new HomeRunnable(this, 4);
  }

  /**
   * Returns true if at least one key is in the active set. It returns false for no keys or an
   * empty set.
   */
  public final boolean hasAny(String... keys) {
    // The set is read into a local once, so every check in the loop sees the same set even if the
    // volatile field is replaced meanwhile.
    HashSet set = activeKeys;
    for (String key : keys) {
      if (set.contains(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Does nothing until the toast view exists.
   */
  public final void showToast(String message) {
    TextView toast = toastView;
    if (toast == null) {
      return;
    }
    toast.setText(message);
    toastView.setVisibility(0);
    Handler handler = mainHandler;
    HomeRunnable hide = hideToastRunnable;
    // Cancelling the pending hide first restarts the 2.5 s timer on each call, so an earlier
    // toast's hide cannot cut a newer message short.
    handler.removeCallbacks(hide);
    handler.postDelayed(hide, 2500L);
  }

  public final void expandNotifications() {
    // When notifications are restricted, this returns without touching the status bar.
    if (Restrictions.isBlocked("notifications", appContext)) {
      return;
    }
    // The status bar service has no public API for this, so it is called by reflection.
    try {
      Object systemService = getSystemService("statusbar");
      if (systemService != null) {
        systemService.getClass().getMethod("expandNotificationsPanel", null).invoke(systemService, null);
      }
    } catch (Throwable e) {
      Log.i("EvsHome", "notifica\u00e7\u00f5es: " + e);
    }
  }

  /**
   * Any skin value other than "skin", null included, counts as standard mode.
   */
  public final boolean isStandardMode() {
    return !"skin".equals(config.skin);
  }

  /**
   * Launch failures, such as no matching activity or a denied start, are logged and swallowed
   * instead of crashing the home screen.
   */
  public final void startSafely(Intent intent) {
    try {
      startActivity(intent);
    } catch (Throwable e) {
      Log.w("EvsHome", "abrir " + intent, e);
    }
  }

  public final void openStockLauncher() {
    startSafely(new Intent("android.intent.action.MAIN")
        .setComponent(ComponentName.unflattenFromString("com.android.launcher3/com.android.launcher3.Launcher"))
        .addFlags(270532608).putExtra("from", "Navbar"));
  }

  /**
   * Opens a folder as a full-screen overlay. Map values are looked up with the entries of
   * entry.apps; keys with no AppItem still take a cell.
   */
  public final void showFolder(FolderEntry entry, HashMap map) {
    // Any open folder is closed first, so at most one folder overlay is attached.
    closeFolder();
    Folder folder = entry.folder;
    openFolderId = folder.id;
    FrameLayout overlay = new FrameLayout(this);
    overlay.setBackgroundColor(theme.scrimColor);
    overlay.setClickable(true);
    overlay.setOnClickListener(new HomeClickListener(this, 14));
    overlay.setOnDragListener(new FolderDragListener(this, folder, 0));
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(1);
    // OR-ing 0xff000000 forces the panel colour fully opaque. The stroke is clamped to at least 1
    // px so it cannot round to zero on low-density screens.
    panel.setBackground(Drawables.rounded(theme.panelColor | 0xff000000, this.ui.dp(22.0F), Math.max(1, this.ui.dp(1.0F)), theme.strokeColor));
    panel.setPadding(this.ui.dp(20.0F), this.ui.dp(14.0F), this.ui.dp(20.0F), this.ui.dp(14.0F));
    panel.setClickable(true);
    // The panel has its own drag listener, so drags over the panel go to it rather than to the
    // overlay's folder drag listener.
    panel.setOnDragListener(new DragConsumer());
    LinearLayout header = new LinearLayout(this);
    // 16 is Gravity.CENTER_VERTICAL.
    header.setGravity(16);
    EditText text = new EditText(this);
    text.setSingleLine(true);
    // Unit 2 is TypedValue.COMPLEX_UNIT_SP.
    text.setTextSize(2, 22.0F);
    text.setTextColor(theme.textColor);
    text.setHintTextColor(theme.hintColor);
    text.setTypeface(theme.typeface);
    text.setHint(localize("Pasta", "Carpeta", "Folder"));
    text.setText(folder.name);
    text.setBackground(Drawables.rounded(theme.fieldColor, this.ui.dp(12.0F), Math.max(1, this.ui.dp(1.0F)), theme.strokeColor));
    text.setPadding(this.ui.dp(14.0F), this.ui.dp(6.0F), this.ui.dp(14.0F), this.ui.dp(6.0F));
    // 6 is EditorInfo.IME_ACTION_DONE.
    text.setImeOptions(6);
    // Folder names are capped at 24 characters while typing.
    text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
    text.setOnEditorActionListener(new FolderNameEditorListener(this, folder));
    text.setOnFocusChangeListener(new FolderNameFocusListener(this, folder, text));
    // Width 0 with weight 1 lets the name field take all width the two buttons leave.
    header.addView(text, new LinearLayout.LayoutParams(0, this.ui.dp(50.0F), 1.0F));
    LinearLayout.LayoutParams ungroupParams = new LinearLayout.LayoutParams(-2, this.ui.dp(46.0F));
    ungroupParams.leftMargin = this.ui.dp(12.0F);
    header.addView(this.ui.iconButton(localize("Desfazer pasta", "Deshacer carpeta", "Ungroup"),
        "S M3.5 7 C3.5 6 4.2 5.2 5.2 5.2 H9.5 L11.5 7.3 H18.8 C19.8 7.3 20.5 8 20.5 9 V17.5 C20.5 18.5 19.8 19.2 18.8 19.2 H5.2 C4.2 19.2 3.5 18.5 3.5 17.5 Z",
        false, new FolderClickListener(this, folder, 1)), ungroupParams);
    LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-2, this.ui.dp(46.0F));
    closeParams.leftMargin = this.ui.dp(10.0F);
    header.addView(this.ui.iconButton(localize("Fechar", "Cerrar", "Close"), "S M6 6 L18 18 M18 6 L6 18", true, new HomeClickListener(this, 15)),
        closeParams);
    panel.addView(header);
    UiKit kit = this.ui;
    Theme colors = theme;
    TextView hint = kit.label(14.0F, colors.mutedTextColor, colors.secondaryTypeface);
    hint.setText(localize("Arraste um app para fora do quadro para tirar da pasta",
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
      appKeys = entry.apps;
      if (i >= appKeys.size()) {
        break;
      }
      // A new horizontal row starts at indices 0, 6, 12 and so on.
      if (i % 6 == 0) {
        row = new LinearLayout(this);
        row.setOrientation(0);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, this.ui.dp(124.0F));
        rowParams.topMargin = this.ui.dp(8.0F);
        panel.addView(row, rowParams);
      }
      AppItem app = (AppItem) map.get(appKeys.get(i));
      // A missing app becomes an empty View, so later tiles stay in their grid position.
      row.addView(app == null ? new View(this) : createAppTile(app, 60, folder.id), new LinearLayout.LayoutParams(0, -1, 1.0F));
      i++;
    }
    if (row != null) {
      // Fill the last row with empty cells so tiles keep their width.
      for (int cell = appKeys.size() % 6; cell > 0 && cell < 6; cell++) {
        row.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1.0F));
      }
    }
    // 17 is Gravity.CENTER: a fixed 900 dp wide panel centred in the overlay.
    overlay.addView(panel, new FrameLayout.LayoutParams(this.ui.dp(900.0F), -2, 17));
    ViewGroup group = overlayRoot;
    group.addView(overlay, UiKit.matchParent());
    // Kept so closeFolder can remove this overlay later.
    folderOverlay = overlay;
  }

  /**
   * Media launch order: with no media package set, open the "media" key target. Otherwise launch
   * the known app's component, then fall back to the package's launch intent. If neither exists,
   * nothing happens.
   */
  public final void openMedia() {
    if (mediaPackage.isEmpty()) {
      openByKey("media");
      return;
    }
    AppItem app = (AppItem) appsByPackage.get(mediaPackage);
    if (app != null) {
      launchComponent(app.component);
    } else {
      Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(mediaPackage);
      if (launchIntentForPackage != null) {
        // 268435456 is FLAG_ACTIVITY_NEW_TASK.
        startSafely(launchIntentForPackage.addFlags(268435456));
      }
    }
  }
}
