package com.fenrilor.evsoundbyd.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import util.AppExecutors;
import util.CameraCallback;
import util.HomeGuardTask;
import util.LocaleStrings;
import ui.ActionHost;
import ui.ActivityHooks;
import ui.AppInfo;
import ui.AppModel;
import ui.AppOrderStore;
import ui.AppRegistry;
import ui.AudioPanel;
import ui.BackHandler;
import ui.Binder;
import ui.BottomSheet;
import ui.Callback;
import ui.ClickAction;
import ui.Clock;
import ui.DataProvider;
import ui.DataStore;
import ui.DelayedRunnable;
import ui.DrawableFactory;
import ui.EventReceiver;
import ui.FolderCallback;
import ui.GaugeView;
import ui.HomeCallbacks;
import ui.HomeGuardState;
import ui.IconStore;
import ui.IconView;
import ui.InfoCard;
import ui.ItemHost;
import ui.ItemListener;
import ui.LauncherController;
import ui.LifecycleHooks;
import ui.LongPressAction;
import ui.Observer;
import ui.OverlayMenu;
import ui.PageDots;
import ui.PanelView;
import ui.PollTask;
import ui.QuickPanel;
import ui.Refresher;
import ui.SettingsStore;
import ui.SheetDragger;
import ui.StatusHolder;
import ui.Theme;
import ui.UiFactory;
import ui.WallpaperCache;
import ui.WallpaperTask;
import org.json.JSONObject;

public class HomeActivity extends Activity implements ItemListener, Callback, BackHandler, Observer, LifecycleHooks, ActivityHooks, HomeCallbacks, ActionHost {
	public static List cachedApps;
	public static String cachedLanguage = "";
	public LauncherController appGrid;
	public PageDots pageDots;
	public FrameLayout tripFrame;
	public View leftDropZone;
	public FrameLayout chargeFrame;
	public View rightDropZone;
	public FrameLayout climateFrame;
	public BydVehicle.Snapshot vehicleSnapshot;
	public LinearLayout carFunctionsButton;
	public FrameLayout mediaFrame;
	public volatile int pageIndex;
	public LinearLayout tripRow;
	public volatile boolean updating;
	public LinearLayout chargeRow;
	public LinearLayout climateRow;
	public boolean editing;
	public GaugeView gaugeView;
	public boolean ready;
	public TextView tripLabel;
	public View themeButton;
	public TextView chargeLabel;
	public View editButton;
	public TextView climateLabel;
	public TextView mediaLabel;
	public Handler uiHandler;
	public TextView statusLabel;
	public boolean isEditMode;
	public StatusHolder statusHolder;
	public ViewGroup cardContainer;
	public LinearLayout cardsRow;
	public FrameLayout appsLayer;
	public AudioManager audioManager;
	public FrameLayout folderLayer;
	public FrameLayout dialogLayer;
	public FrameLayout menuLayer;
	public FrameLayout editLayer;
	public FrameLayout rootFrame;
	public FrameLayout cardLayer;
	public ImageView backgroundImage;
	public boolean dragging;
	public TextView clockText;
	public Theme theme;
	public TextView dateText;
	public UiFactory layoutHelper;
	public TextView trackText;
	public SettingsStore settings;
	public IconView wifiIcon;
	public IconStore cardBuilder;
	public IconView bluetoothIcon;
	public AppOrderStore chargeCard;
	public IconView signalIcon;
	public AppModel appStore;
	public IconView notificationIcon;
	public FolderCallback cardHelper;
	public LinearLayout nowPlayingChip;
	public volatile boolean restricted;
	public InfoCard infoCard;
	public Refresher refresher;
	public BottomSheet bottomSheet;
	public TextView rangeText;
	public volatile boolean resumed;
	public TextView batteryText;
	public DataProvider dataProvider;
	public JSONObject lastSensorJson;
	public QuickPanel appLauncher;
	public TextView speedText;
	public JSONObject lastVehicleJson;
	public AudioPanel audioPanel;
	public ImageView albumArtView;
	public DataStore dataStore;
	public TextView artistText;
	public JSONObject pendingJson;
	public OverlayMenu contentHost;
	public LinearLayout recentsRow;
	public volatile double lastValue;
	public AppRegistry appDrawer;
	public LinearLayout navChip;
	public ImageView batteryIcon;
	public TextView navText;
	public IconView chargeIcon;
	public IconView navIcon;
	public FrameLayout mediaLayer;
	public FrameLayout dataLayer;
	public PanelView panelView;
	public TextView toastText;
	public LinearLayout panelRow;
	public final Clock contentCallbacks;
	public final Clock drawerCallbacks;
	public Locale locale;
	public final Handler mainHandler;
	public final ExecutorService executor;
	public String lastTitle;
	public String lastDate;
	public String lastTrack;
	public String lastNav;
	public List recentApps;
	public final HashMap appIndexMap;
	public List allApps;
	public long batteryUpdatedAt;
	public long rangeUpdatedAt;
	public long speedUpdatedAt;
	public long climateUpdatedAt;
	public long tripUpdatedAt;
	public long chargeUpdatedAt;
	public long mediaUpdatedAt;
	public long navUpdatedAt;
	public long weatherUpdatedAt;
	public long lastPollTime;
	public long statusUpdatedAt;
	public String lastStatus;
	public String lastArtist;
	public String lastAlbum;
	public String lastSource;
	public String lastBannerState;
	public JSONObject chargeTripJson;
	public final EventReceiver eventReceiver;

	/**
	 * Rebuilds the whole home screen from the stored layout and can run again on a live activity.
	 * The old bottom sheet, quick panel, audio panel and open drawer are released or closed, and
	 * the remembered values are reset so the new, empty views get filled.
	 */
	public final void buildHomeScreen() {
		String layoutJson = getSharedPreferences("home", 0).getString("layout", "");
		SettingsStore settingsStore = SettingsStore.parse(layoutJson);
		// A stored layout older than format version 2 is written back in the current format.
		if (layoutJson != null && !layoutJson.trim().isEmpty()) {
			boolean needsSave;
			try {
				// A layout with no "v" key counts as version 1 and is saved back, so {"v":1} and
				// {} are both rewritten but {"v":2} is not. Text that fails to parse is never
				// rewritten.
				needsSave = new JSONObject(layoutJson).optInt("v", 1) < 2;
			} catch (Exception ignored) {
				needsSave = false;
			}
			if (needsSave)
				settingsStore.save(this);
		}
		settings = settingsStore;

		theme = Theme.load(this, isNotSkin());

		ExecutorService sharedExecutor = AppExecutors.executor;
		String lang = LocaleStrings.language(this);
		// Only "pt", "es" and "zh" get their own locale; any other language falls back to
		// Locale.US.
		Locale locale = "pt".equals(lang) ? new Locale("pt", "BR")
				: "es".equals(lang) ? new Locale("es") : "zh".equals(lang) ? Locale.TRADITIONAL_CHINESE : Locale.US;

		this.locale = locale;
		layoutHelper = new UiFactory(this, theme, locale);

		cardBuilder = new IconStore(layoutHelper, this);

		chargeCard = new AppOrderStore(layoutHelper, this);

		appStore = new AppModel(layoutHelper, this);

		cardHelper = new FolderCallback(layoutHelper, this);
		if (bottomSheet != null) {
			bottomSheet.release();
		}

		bottomSheet = new BottomSheet(layoutHelper, this);

		if (appLauncher != null)
			appLauncher.release();
		appLauncher = new QuickPanel(layoutHelper, this, uiHandler, mainHandler, dataProvider);

		if (settings.clockMode)
			editing = false;
		// Keeps the saved page inside the current page count. With 3 pages an index of 5 becomes
		// 2. With no pages min gives -1 and max lifts it to 0.
		pageIndex = Math.max(0, Math.min(settings.pages.size() - 1, pageIndex));

		// The built-in car apps are resolved once and again only when the language changes.
		if (cachedApps == null || !lang.equals(cachedLanguage)) {
			PackageManager packageManager = getPackageManager();

			List<AppInfo> appList = new ArrayList<>();
			List<AppInfo> baseList = new ArrayList<>();

			baseList.add(new AppInfo("carsettings", LocaleStrings.pick(this, "Ajustes do carro", "Ajustes del vehículo", "Car settings"), HomeGuardState.componentIntent(
					"com.byd.carsettings",
					"com.byd.carsettings.MainActivity")));

			baseList.add(new AppInfo("energy", LocaleStrings.pick(this, "Energia", "Energía", "Energy"),
					new Intent("android.intent.action.BYD_DILINK").putExtra("FUNCTION_ID", "00500300000000")
							.putExtra("FROM",
							getPackageName())
							.addFlags(268435456)));

			baseList.add(new AppInfo("tyre", LocaleStrings.pick(this, "Pneus", "Neumáticos", "Tyres"),
					new Intent("android.intent.action.BYD_DILINK").putExtra("FUNCTION_ID", "01300200000000")
							.putExtra("FROM",
							getPackageName())
							.addFlags(268435456)));

			Intent camerasIntent = HomeGuardState.componentIntent("com.byd.avc", "com.byd.avc.AutoVideoActivity").putExtra("from_launcher", true);
			baseList.add(new AppInfo("avc", LocaleStrings.pick(this, "Câmeras", "Cámaras", "Cameras"), camerasIntent));

			baseList.add(new AppInfo("cdr", LocaleStrings.pick(this, "Câmera veicular", "Cámara del vehículo", "Dashcam"),
					HomeGuardState.componentIntent("com.byd.cdr", "com.byd.cdr.main.CDRActivity")));

			baseList.add(new AppInfo("phone", LocaleStrings.pick(this, "Telefone", "Teléfono", "Phone"), HomeGuardState.componentIntent(
					"com.byd.bluetoothcall",
					"com.byd.bluetoothcall.BluetoothCallActivity")));
			baseList.add(new AppInfo("media", LocaleStrings.pick(this, "Mídia", "Multimedia", "Media"), HomeGuardState.componentIntent(
					"com.byd.mediacenter",
					"com.byd.mediacenter.main.MediaActivity")));

			// The first installed navigation app wins.
			Intent navIntent = null;
			// Array order is the preference order. navIntent stays null when none of these is
			// installed, and the map entry is then dropped by the filter below.
			String[] nav = { "com.telenav.app.arp", "com.telenav.app.cvs", "com.byd.automap", "com.neusoft.na.navigation" };
			for (int i = 0; i < nav.length; i++) {
				navIntent = HomeGuardState.launchIntent(nav[i], this);
				if (navIntent != null)
					break;
			}
			ExecutorService executorRef = AppExecutors.executor;
			baseList.add(new AppInfo("map", LocaleStrings.pick(this, "Mapa", "Mapa", "Map"), navIntent));
			baseList.add(new AppInfo("carplay", "CarPlay", HomeGuardState.componentIntent(
					"com.byd.carplay.ui",
					"com.byd.carplay.ui.MainActivity")));

			Intent autoIntent = HomeGuardState.launchIntent("com.byd.androidauto", this);
			// The second package is tried only when the first has no launch intent.
			if (autoIntent == null)
				autoIntent = HomeGuardState.launchIntent("com.google.android.projection.sink", this);
			baseList.add(new AppInfo("aa", "Android Auto", autoIntent));

			Intent themes = HomeGuardState.launchIntent("com.byd.automultipletheme", this);
			// The extra is added only when a launch intent exists; a null intent is kept and
			// filtered out below.
			if (themes != null)
				themes.putExtra("app_type", 2);
			baseList.add(new AppInfo("theme", LocaleStrings.pick(this, "Temas", "Temas", "Themes"), themes));
			baseList.add(new AppInfo("manual", LocaleStrings.pick(this, "Manual", "Manual", "Manual"),
					HomeGuardState
					.launchIntent("com.byd.auto_emanual", this)));
			baseList.add(new AppInfo("store", LocaleStrings.pick(this, "Loja", "Tienda", "Store"), HomeGuardState.launchIntent("com.byd.overseaappstore", this)));
			baseList.add(new AppInfo("voice", LocaleStrings.pick(this, "Voz", "Voz", "Voice"), HomeGuardState.launchIntent(
					"com.byd.vrsettings",
					this)));

			// Only apps that resolve on this head unit are kept, with their icons.
			for (AppInfo app : baseList) {
				// At most 99 entries are kept; later entries in baseList are dropped.
				if (appList.size() >= 99)
					break;
				// Entries whose package is not installed have a null intent and are skipped.
				if (app.intent == null)
					continue;
				try {
					// MATCH_DEFAULT_ONLY limits matches to activities that accept
					// CATEGORY_DEFAULT. Any throw while resolving or loading an icon drops only
					// that entry, not the whole list.
					ResolveInfo resolveInfo = packageManager.resolveActivity(app.intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (resolveInfo != null) {
						PackageItemInfo activityInfo = resolveInfo.activityInfo;
						if (activityInfo == null)
							continue;
						app.icon = activityInfo.loadIcon(packageManager);
						appList.add(app);
					}
				} catch (Throwable ignored) {
				}
			}
			// The list and its language are stored together, so the cache check above sees a
			// matching pair on the next build.
			cachedApps = appList;
			cachedLanguage = lang;
		}
		allApps = cachedApps;

		// Views of the previous tree are dropped before the screen is rebuilt.
		appGrid = null;
		pageDots = null;
		carFunctionsButton = null;
		rightDropZone = null;
		leftDropZone = null;
		infoCard = null;
		speedText = null;
		batteryText = null;
		rangeText = null;
		artistText = null;
		albumArtView = null;
		statusLabel = null;
		navText = null;
		batteryIcon = null;
		chargeIcon = null;
		panelView = null;
		panelRow = null;
		mediaFrame = null;
		climateFrame = null;
		chargeFrame = null;
		tripFrame = null;
		tripRow = null;
		climateRow = null;
		chargeRow = null;
		gaugeView = null;
		statusLabel = null;
		mediaLabel = null;
		climateLabel = null;
		chargeLabel = null;
		tripLabel = null;
		cardContainer = null;
		cardsRow = null;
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

		// In "system" mode the window draws the system wallpaper through a transparent window and
		// root background, and no image view is created.
		boolean isAlphaMode = "system".equals(settings.wallpaper);

		if (isAlphaMode) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			getWindow().setBackgroundDrawable(new ColorDrawable(theme.background));
		}

		getWindow().setStatusBarColor(theme.background);
		getWindow().setNavigationBarColor(theme.background);
		applySystemUiFlags();

		rootFrame = new FrameLayout(this);

		if (isAlphaMode) {
			rootFrame.setBackgroundColor(Color.TRANSPARENT);
		} else {
			rootFrame.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
					new int[] { theme.backgroundAccent, theme.background, theme.background }));
		}

		// A wallpaper image view exists only when the system wallpaper is not shown and either
		// isNotSkin() holds or the theme has an image.
		if (!isAlphaMode && (isNotSkin() || theme.hasWallpaperImage())) {
			backgroundImage = new ImageView(this);
			backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
			rootFrame.addView(backgroundImage, UiFactory.matchParent());
			String wallpaper = settings.wallpaper;
			Theme currentTheme = theme;
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			ImageView imageView = backgroundImage;
			// The wallpaper is loaded on the executor and set on the image view.
			executor.execute(new WallpaperTask(this, wallpaper, currentTheme, metrics, imageView, 0));
		} else {
			Bitmap previous = WallpaperCache.bitmap;
			// Without an image view the cached wallpaper is dropped. Bitmap and key are cleared
			// together under the class lock, so a reader never sees one without the other.
			synchronized (WallpaperCache.class) {
				WallpaperCache.bitmap = null;
				WallpaperCache.key = "";
			}
		}

		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		// The top padding is 10 dp when extraTopPadding is set and 6 dp otherwise; the sides stay
		// 16 dp.
		column.setPadding(layoutHelper.dp(16), layoutHelper.dp(settings.extraTopPadding ? 10 : 6), layoutHelper.dp(16), layoutHelper.dp(10));
		contentHost = new OverlayMenu(this, contentCallbacks);
		rootFrame.addView(contentHost, UiFactory.matchParent());
		contentHost.addView(column, UiFactory.matchParent());
		LinearLayout actionBar = new LinearLayout(this);
		actionBar.setOrientation(LinearLayout.HORIZONTAL);
		actionBar.setGravity(Gravity.CENTER_VERTICAL);
		ItemHost logo = layoutHelper.createHost(true);

		if (logo != null) {
			layoutHelper.addHost(actionBar, logo);
			actionBar.setPadding(layoutHelper.dp(4), 0, layoutHelper.dp(6), 0);
		}
		// In clock mode the logo button appears only when showLogo is set. The wide layout below
		// repeats this test to decide whether child 0 is the logo.
		if (!settings.clockMode || settings.showLogo) {
			LinearLayout logoBtn = layoutHelper.iconButton("EvSound",
					"S M2.5 12 H5.5 L7.5 7 L10.5 17 L13.5 5 L16.5 15 L18.5 12 H21.5", true,
					new ClickAction(this, 3));
			actionBar.addView(logoBtn, new LinearLayout.LayoutParams(-2, layoutHelper.dp(48)));
		}

		LinearLayout npBlock = new LinearLayout(this);
		npBlock.setOrientation(LinearLayout.HORIZONTAL);
		npBlock.setGravity(Gravity.CENTER_VERTICAL);
		if (!settings.clockMode) {
			TextView clock = layoutHelper.label(30, theme.textColor, theme.primaryFont);
			applyShadow(clock);
			clockText = clock;
			clock.setEllipsize(null);
			npBlock.addView(clockText);
			TextView date = layoutHelper.label(17, theme.secondaryTextColor, theme.secondaryFont);
			applyShadow(date);
			dateText = date;
			LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(0, -2, 1f);
			dlp.leftMargin = layoutHelper.dp(14);
			npBlock.addView(dateText, dlp);
		}
		LinearLayout.LayoutParams nbp = new LinearLayout.LayoutParams(0, -2, 1f);
		// The left margin is 16 dp in the wide layout, 18 dp in clock mode without the logo, and
		// 92 dp otherwise.
		nbp.leftMargin = layoutHelper.dp(isWideLayout() ? 16 : (settings.clockMode && !settings.showLogo) ? 18 : 92);
		actionBar.addView(npBlock, nbp);
		boolean isPreview = this instanceof HomePreviewActivity;
		if (isPreview) {
			TextView pv = layoutHelper.label(14, theme.highlightColor, theme.primaryFont);
			pv.setText(pickLocalized(
					"PRÉVIA",
					"VISTA PREVIA",
					"PREVIEW"));
			LinearLayout.LayoutParams pvp = new LinearLayout.LayoutParams(-2, -2);
			pvp.rightMargin = layoutHelper.dp(12);
			actionBar.addView(pv, pvp);
		}

		// Navigation chip: arrow icon and text, hidden until there is something to show.
		LinearLayout navHost = new LinearLayout(this);
		navHost.setGravity(Gravity.CENTER_VERTICAL);
		navHost.setPadding(layoutHelper.dp(14), 0, layoutHelper.dp(16), 0);
		// The fill keeps the accent's RGB and replaces its alpha with 0x2E. For example 0xFF2196F3
		// becomes 0x2E2196F3. The border is at least 1 px even when 1 dp rounds to 0.
		navHost.setBackground(DrawableFactory.roundedRect((theme.accentColor & 0x00FFFFFF) | 0x2E000000,
				layoutHelper.dp(22), Math.max(1, layoutHelper.dp(1)), theme.accentColor));
		IconView arrowIcon = new IconView(this, "F M12 3 L19 20 L12 16 L5 20 Z", theme.iconColor);
		arrowIcon.insetFraction = 0.06f;
		navIcon = arrowIcon;
		navHost.addView(arrowIcon, new LinearLayout.LayoutParams(layoutHelper.dp(24), layoutHelper.dp(24)));

		this.navText = layoutHelper.label(17, theme.textColor, theme.primaryFont);
		this.navText.setMaxWidth(layoutHelper.dp(330));
		LinearLayout.LayoutParams spv2 = new LinearLayout.LayoutParams(-2, -2);
		spv2.leftMargin = layoutHelper.dp(8);
		navHost.addView(this.navText, spv2);
		navHost.setVisibility(View.GONE);
		UiFactory.setClick(navHost, new ClickAction(this, 4));
		navChip = navHost;
		LinearLayout.LayoutParams vp2 = new LinearLayout.LayoutParams(-2, layoutHelper.dp(44));
		vp2.rightMargin = layoutHelper.dp(14);
		actionBar.addView(navHost, vp2);

		// Now-playing chip: note icon and track text.
		LinearLayout trackHost = new LinearLayout(this);
		trackHost.setGravity(Gravity.CENTER_VERTICAL);
		IconView noteIcon = new IconView(this, "S M9 18 V5.5 L20 3.5 V16 O6.5 18 2.5 O17.5 16 2.5", theme.iconColor);
		noteIcon.insetFraction = .08f;
		trackHost.addView(noteIcon, new LinearLayout.LayoutParams(layoutHelper.dp(22), layoutHelper.dp(22)));
		TextView track = layoutHelper.label(16, theme.textColor, theme.secondaryFont);
		applyShadow(track);
		trackText = track;
		track.setMaxWidth(layoutHelper.dp(220));
		LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-2, -2);
		vp.leftMargin = layoutHelper.dp(6);
		trackHost.addView(trackText, vp);
		trackHost.setVisibility(View.GONE);
		UiFactory.setClick(trackHost, new ClickAction(this, 5));
		nowPlayingChip = trackHost;
		LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-2, -2);
		vlp.rightMargin = layoutHelper.dp(16);
		actionBar.addView(trackHost, vlp);

		LinearLayout statusIcons = new LinearLayout(this);
		statusIcons.setGravity(Gravity.CENTER_VERTICAL);
		signalIcon = addSlot(statusIcons, "F R4 15 6.5 20 1 R9 11 11.5 20 1 R14 7 16.5 20 1 R19 3 21.5 20 1");
		// Only the signal slot starts hidden; wifi, bluetooth and notification slots start
		// visible.
		signalIcon.setVisibility(View.GONE);
		wifiIcon = addSlot(statusIcons, "S K12 19 5 -135 90 K12 19 9.5 -135 90 K12 19 14 -135 90 | F O12 19 1.4");
		bluetoothIcon = addSlot(statusIcons, "S M7 7.5 L17 16.5 L12 21 V3 L17 7.5 L7 16.5");
		IconView bell = notificationIcon = addSlot(statusIcons, "S M6 16.5 V11 C6 7.7 8.7 5 12 5 C15.3 5 18 7.7 18 11 V16.5 L19.5 18 H4.5 Z M10 20.5 C10.4 21.4 11.1 22 12 22 C12.9 22 13.6 21.4 14 20.5 M12 3 V5");
		UiFactory.setClick(bell, new ClickAction(this, 6));
		actionBar.addView(statusIcons);

		LinearLayout carFnBtn = layoutHelper.iconButton(null,
				"S M5 11 L6.5 6.8 C6.8 5.7 7.8 5 8.9 5 H15.1 C16.2 5 17.2 5.7 17.5 6.8 L19 11 M4 11 H20 C20.6 11 21 11.4 21 12 V17 H3 V12 C3 11.4 3.4 11 4 11 Z M5 17 V19 M19 17 V19 | F O7.5 14 1.1 O16.5 14 1.1",
				false, new ClickAction(this, 7));
		carFnBtn.setContentDescription(pickLocalized(
				"Funções do carro",
				"Funciones del vehículo", "Car functions"));
		carFunctionsButton = carFnBtn;
		addPanelButton(actionBar, carFnBtn);

		LinearLayout appsBtn = layoutHelper.iconButton(null,
				"S R4 4 10.5 10.5 2 R13.5 4 20 10.5 2 R4 13.5 10.5 20 2 R13.5 13.5 20 20 2", false, new ClickAction(this, 8));
		appsBtn.setContentDescription(
				pickLocalized(
						"Todos os apps",
						"Todas las apps", "All apps"));
		addPanelButton(actionBar, appsBtn);

		LinearLayout themeBtn = layoutHelper.iconButton(null,
				"S M12 3.5 C7.3 3.5 3.5 7.3 3.5 12 C3.5 16.7 7.3 20.5 12 20.5 C13.1 20.5 13.8 19.7 13.8 18.8 C13.8 17.6 12.8 17.2 12.8 16.1 C12.8 15.1 13.6 14.4 14.6 14.4 H16.6 C18.8 14.4 20.5 12.7 20.5 10.5 C20.5 6.6 16.7 3.5 12 3.5 Z | F O8 11.2 1.3 O10.5 7.6 1.3 O15 7.8 1.3",
				false, new ClickAction(this, 9));
		themeBtn.setContentDescription(
				pickLocalized(
						"Tema da tela inicial",
						"Tema de la pantalla de inicio", "Home screen theme"));
		addPanelButton(actionBar, themeBtn);

		LinearLayout editBtn = layoutHelper.iconButton(null,
				"S M4 20 L4.8 16.2 L15.8 5.2 C16.6 4.4 17.9 4.4 18.7 5.2 C19.5 6 19.5 7.3 18.7 8.1 L7.7 19.1 Z M14 7 L17 10",
				false, new ClickAction(this, 10));
		editBtn.setContentDescription(
				pickLocalized(
						"Editar a tela inicial",
						"Editar la pantalla de inicio", "Edit the home screen"));
		addPanelButton(actionBar, editBtn);

		// The theme and edit buttons are the last two children; they are dimmed while restricted.
		int n = actionBar.getChildCount();
		themeButton = actionBar.getChildAt(n - 2);
		editButton = actionBar.getChildAt(n - 1);

		if (restricted) {
			themeButton.setAlpha(.4f);
			editButton.setAlpha(.4f);
		}

		// Exactly one more button follows, close in the preview or return otherwise. The wide
		// layout moves it to the top row as the last child.
		if (isPreview) {
			addPanelButton(actionBar,
					layoutHelper.iconButton(
							pickLocalized(
									"Fechar a prévia",
									"Cerrar la vista previa", "Close preview"),
							"S M6 6 L18 18 M18 6 L6 18", true, new ClickAction(this, 11)));
		} else {
			addPanelButton(actionBar,
					layoutHelper.iconButton(
							pickLocalized(
									"Tela da BYD",
									"Pantalla de BYD", "BYD screen"),
							"S M3.5 11 L12 4 L20.5 11 M6 9.5 V20 H18 V9.5 M10 20 V14.5 H14 V20", false,
							new ClickAction(this, 12)));
		}

		// Two-row header: logo, title and the last button on top, the rest in a scrolling row below.
		if (isWideLayout()) {
			LinearLayout twoRow = new LinearLayout(this);
			twoRow.setOrientation(LinearLayout.VERTICAL);

			LinearLayout top = new LinearLayout(this);
			top.setGravity(Gravity.CENTER_VERTICAL);
			if (logo != null)
				layoutHelper.addHost(top, layoutHelper.createHost(true));
			View logoView;
			if (settings.clockMode && !settings.showLogo) {
				logoView = null;
			} else {
				logoView = actionBar.getChildAt(0);
			}
			if (logoView != null) {
				actionBar.removeView(logoView);
				top.addView(logoView, new LinearLayout.LayoutParams(-2, layoutHelper.dp(48)));
			}
			actionBar.removeView(npBlock);
			top.addView(npBlock, nbp);
			View actionBarChild = actionBar.getChildAt(actionBar.getChildCount() - 1);
			actionBar.removeView(actionBarChild);
			top.addView(actionBarChild, new LinearLayout.LayoutParams(-2, layoutHelper.dp(48)));
			twoRow.addView(top, new LinearLayout.LayoutParams(-1, layoutHelper.dp(56)));

			HorizontalScrollView right = new HorizontalScrollView(this);
			right.setFillViewport(true);
			right.setHorizontalScrollBarEnabled(true);
			right.addView(actionBar, new FrameLayout.LayoutParams(-2, -1));
			twoRow.addView(right, new LinearLayout.LayoutParams(-1, layoutHelper.dp(56)));
			actionBar = twoRow;
		}

		// The header is 112 dp in the wide layout (two 56 dp rows) and 56 dp otherwise.
		column.addView(actionBar, new LinearLayout.LayoutParams(-1,
				layoutHelper.dp(isWideLayout() ? 112 : 56)));

		// Clock mode replaces the app grid and page dots with a large centered clock that takes
		// all remaining height. A long press on it is handled by LongPressAction.
		if (settings.clockMode) {
			FrameLayout center = new FrameLayout(this);
			LinearLayout bc = new LinearLayout(this);
			bc.setOrientation(LinearLayout.VERTICAL);
			bc.setGravity(Gravity.CENTER_HORIZONTAL);
			TextView clock = layoutHelper.label(150, theme.textColor, theme.displayFont);
			applyShadow(clock);
			clockText = clock;
			clock.setEllipsize(null);
			clockText.setGravity(Gravity.CENTER_HORIZONTAL);
			bc.addView(clockText, new LinearLayout.LayoutParams(-1, -2));
			TextView date = layoutHelper.label(26, theme.secondaryTextColor, theme.secondaryFont);
			applyShadow(date);
			dateText = date;
			LinearLayout.LayoutParams dq = new LinearLayout.LayoutParams(-2, -2);
			dq.topMargin = layoutHelper.dp(2);
			bc.addView(dateText, dq);
			center.addView(bc, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
			center.setOnLongClickListener(new LongPressAction(this, 0));
			column.addView(center, new LinearLayout.LayoutParams(-1, 0, 1));
		} else {
			FrameLayout gridHost = new FrameLayout(this);
			LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, 0, 1);
			gridParams.topMargin = layoutHelper.dp(10);
			column.addView(gridHost, gridParams);
			appGrid = new LauncherController(this);
			// One page view per stored page, in stored order. Page indexes here match
			// settings.pages.
			for (int page = 0; page < settings.pages.size(); page++)
				appGrid.addView(buildPage(page));
			gridHost.addView(appGrid, UiFactory.matchParent());
			// Drop zones on both edges turn the page while an item is dragged.
			Context ctx = bottomSheet.ui.context;
			View leftZone = new View(ctx);
			leftZone.setOnDragListener(new DelayedRunnable(bottomSheet, new SheetDragger(bottomSheet, true), 3));
			leftDropZone = leftZone;
			Context ctx2 = bottomSheet.ui.context;
			View rightZone = new View(ctx2);
			rightZone.setOnDragListener(new DelayedRunnable(bottomSheet, new SheetDragger(bottomSheet, false), 3));
			rightDropZone = rightZone;
			gridHost.addView(leftDropZone, new FrameLayout.LayoutParams(layoutHelper.dp(56), -1, Gravity.START));
			gridHost.addView(rightDropZone, new FrameLayout.LayoutParams(layoutHelper.dp(56), -1, Gravity.END));

			PageDots dots = new PageDots(this, theme);
			pageDots = dots;
			dots.pager = appGrid;
			column.addView(dots, new LinearLayout.LayoutParams(-1, layoutHelper.dp(18)));

			// This runs after all pages are added, so the clamped pageIndex is always a valid
			// page.
			appGrid.setPage(pageIndex, false);
			appGrid.pageListener = new CameraCallback(this, 3);
		}
		ArrayList recents = settings.recentEntries(resumed);
		this.recentsRow = null;
		// The row is added only when recents are enabled, non-empty and actually built. Otherwise
		// recentsRow stays null, and so does the pinned row.
		if (settings.showRecents && !recents.isEmpty()) {
			LinearLayout row = cardHelper.buildRecentsRow(recents);
			if (row != null) {
				LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
				rp.topMargin = layoutHelper.dp(10);
				column.addView(row, rp);
				this.recentsRow = row;
			}
		}

		contentHost.pinnedRow = this.recentsRow;
		appsLayer = addLayer();
		folderLayer = addLayer();
		dialogLayer = addLayer();
		menuLayer = addLayer();
		editLayer = addLayer();
		FrameLayout sheetLayer = addLayer();
		bottomSheet.overlayLayer = sheetLayer;
		cardLayer = addLayer();
		dataLayer = addLayer();
		mediaLayer = addLayer();
		FrameLayout panelLayer = addLayer();
		appLauncher.layer = panelLayer;

		// A drawer still open from the previous tree is closed.
		AppRegistry oldDrawer = appDrawer;
		if (oldDrawer != null && oldDrawer.open) {
			oldDrawer.open = false;
			FrameLayout drawerFrame = oldDrawer.layer;
			drawerFrame.removeAllViews();
			drawerFrame.setVisibility(View.GONE);
		}
		FrameLayout drawerLayer = addLayer();
		appDrawer = new AppRegistry(layoutHelper, drawerCallbacks, drawerLayer);

		if (audioPanel != null)
			audioPanel.release();
		audioPanel = new AudioPanel(layoutHelper, appLauncher, this, uiHandler, mainHandler, mediaLayer,
				audioManager);
		dataStore = new DataStore(layoutHelper, this, dataLayer);
		toastText = layoutHelper.label(18, theme.accentTextColor, theme.primaryFont);
		toastText.setBackground(DrawableFactory.roundedRect(theme.accentColor, layoutHelper.dp(24),
				0, 0));
		toastText.setPadding(layoutHelper.dp(22), layoutHelper.dp(12), layoutHelper.dp(22),
				layoutHelper.dp(12));
		toastText.setVisibility(View.GONE);
		FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		tp.topMargin = layoutHelper.dp(78);
		// The toast is added to the root frame after everything else, so it draws above every
		// earlier child.
		rootFrame.addView(toastText, tp);

		// The tree is attached only after it is fully built. The updates below then write into
		// views that are already on screen.
		setContentView(rootFrame);
		// Polling starts only while resumed, only when the layout contains that entry, only when a
		// source exists, and only when not already polling. This keeps a rebuild from posting the
		// poll task twice.
		if (resumed && settings.indexOf("waze") >= 0) {
			QuickPanel panel = appLauncher;
			if (!panel.polling && panel.source != null) {
				panel.polling = true;
				PollTask task = panel.pollTask;
				panel.handler.post(task);
			}
		}
		updateHeader();
		bottomSheet.setEditing(editing);
		updateEditControls();

		// The previous texts and timestamps describe the old views. They are reset to "" and -1 so
		// that the next update differs from them and fills the new views.
		isEditMode = false;
		dragging = false;
		lastTitle = "";
		lastBannerState = "";
		lastSource = "";
		lastAlbum = "";
		lastDate = "";
		lastNav = "";
		lastArtist = "";
		lastTrack = "";
		statusUpdatedAt = -1L;
		weatherUpdatedAt = -1L;
		navUpdatedAt = -1L;
		mediaUpdatedAt = -1L;
		chargeUpdatedAt = -1L;
		tripUpdatedAt = -1L;
		climateUpdatedAt = -1L;
		speedUpdatedAt = -1L;
		rangeUpdatedAt = -1L;
		batteryUpdatedAt = -1L;
		lastStatus = "";

		rootFrame.getViewTreeObserver().addOnGlobalLayoutListener(new Binder(this));

		updateClock();

		if (!recentApps.isEmpty()) {
			if (uiHandler != null && cardContainer != null) {
				// The task gets a copy of the index map, so later changes to appIndexMap do not
				// affect the posted work.
				HashMap idxCopy = new HashMap(appIndexMap);
				ViewGroup cont = cardContainer;
				uiHandler.post(new HomeGuardTask(this, idxCopy, cont, 8));
			}
			rebuildRecentGrid();
			View layer = appsLayer;
			// The app grid is rebuilt only while the apps layer is visible.
			if (layer != null && layer.getVisibility() == View.VISIBLE)
				rebuildAppGrid();
		}
		BydVehicle.Snapshot snapshot = vehicleSnapshot;
		if (snapshot != null)
			updateVehicleStatus(snapshot);

		refreshDisplay();
		// The last known readings are applied again so the card is not blank until the next update.
		if (lastSensorJson != null)
			chargeCard.updateSensors(lastSensorJson, System.currentTimeMillis());
		if (lastVehicleJson != null)
			chargeCard.updateVehicle(lastVehicleJson);
		updateClimateControls();
		if (chargeTripJson.length() > 0)
			cardBuilder.update(chargeTripJson);
		refreshStatusCard();
		updateVolumeDisplay();
	}
}
