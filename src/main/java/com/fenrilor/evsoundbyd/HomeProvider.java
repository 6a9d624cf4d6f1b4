/*
 * Serves a home screen through ContentProvider.call(): each method name either returns state in a
 * Bundle or queues an action and replies at once. State is read from the private "evsound"
 * preferences, the live EngineService and NavHub instances and static helpers, with saved
 * preferences used when the engine service is not running. Panel, skin, light and pause actions
 * are posted to mainHandler, and navigation work to NavHub's handler, so call() returns before
 * they run. In those cases "ok" only says the request was accepted. The table operations return
 * null or 0; all traffic goes through call().
 */
package com.fenrilor.evsoundbyd;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import g.AppTask;

import java.time.ZoneId;

import l.SkinTask;
import l.MapOpenTask;
import l.LocaleStrings;
import l.LightNames;
import l.ShellUtil;
import l.TripTracker;
import l.ControlHub;
import l.SuggestTask;
import l.BubbleControl;
import l.PanelLightTask;

import m.TripFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p.TripMeter;
import p.TripStats;

import q.MapTiles;
import q.JpegCache;
import q.GoTask;
import q.NavHub;

import s.CarInfo;
import s.CarCatalog;

import t.TextPicker;

/** Ponte do home-dinâmico com o app: cada método de call() executa uma
 *  ação ou devolve o estado pedido. */
public final class HomeProvider extends ContentProvider {

    /**
     * Shared main-thread handler. Tasks posted here from call() run on the UI thread in the order
     * they were posted.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Abre a MainActivity com a ação pedida em evs_home_act. */
    public static void launchHome(String act, Context ctx) {
        // Any failure to start is swallowed, so callers that reply "open"=true never learn of it.
        // NEW_TASK is needed because the provider's context is not an Activity.
        try {
            ctx.startActivity(new Intent(ctx, MainActivity.class)
                .putExtra("evs_home_act", act)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignored) {}
    }

    /**
     * No setup is done here; every call resolves what it needs through getContext().
     */
    @Override public boolean onCreate() { return true; }

    /** Estado entregue ao home: motor, carro, skins, luz, mapa, ADAS,
     *  pausa e volume. */
    public static JSONObject buildStateJson(Context ctx) throws JSONException {
        // update_test widens the car catalog and is also passed to findCar, so the list and the
        // lookup use the same set of cars.
        SharedPreferences sp = ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE);
        boolean testMode = sp.getBoolean("update_test", false);
        String tag = LocaleStrings.tag(ctx);
        EngineService svc = EngineService.instance;
        JSONObject j = new JSONObject();
        // svc is null when the engine service is not running. Then "engine" is "" and the car is
        // resolved from the saved "car" code.
        j.put("engine", svc == null ? "" : svc.status);
        boolean isPro = LocaleStrings.isPro(ctx);
        // car.code is read without a null check. A null from findCar would throw, and the "quick"
        // caller turns that into "{}".
        CarInfo car = svc != null ? svc.carHolder.info
            : CarCatalog.findCar(sp.getString("car", ""), testMode, isPro);
        j.put("car", car.code).put("carName", car.displayName(tag));
        JSONArray cars = new JSONArray();
        // Each car becomes a [code, displayName] pair; hidden cars are listed only with PRO.
        for (CarInfo c : CarCatalog.carList(testMode)) {
            if (!isPro && CarCatalog.isHidden(c)) continue;
            cars.put(new JSONArray().put(c.code).put(c.displayName(tag)));
        }
        j.put("cars", cars);
        ControlHub hub = ControlHub.get(ctx);
        boolean original = ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE)
            .getBoolean("panel_original", false);
        // panel_original overrides the hub's skin, so the reported key becomes "__orig".
        String skinKey = original ? "__orig" : hub.skinKey();
        JSONArray skins = new JSONArray();
        // "__orig" always comes first, ahead of the hub's skins, so the home can always offer the
        // original display.
        skins.put(new JSONArray().put("__orig")
            .put(LocaleStrings.pick(ctx, "Painel original", "Panel original", "Original display")));
        // skinName starts from hub.skinName() only when the key is empty. Otherwise it stays ""
        // unless the loop finds the key, e.g. key "b" with list [["a","A"],["b","B"]] gives "B".
        String skinName = skinKey.isEmpty() ? hub.skinName() : "";
        for (String[] s : hub.skinList()) {
            skins.put(new JSONArray().put(s[0]).put(s[1]));
            if (s[0].equals(skinKey)) skinName = s[1];
        }
        // Original mode always wins, replacing whatever name the loop found.
        if (original) skinName = LocaleStrings.pick(ctx, "Painel original", "Panel original", "Original display");
        j.put("skin", skinKey).put("skinName", skinName).put("skins", skins);
        j.put("cluster", sp.getBoolean("cluster", false)).put("original", original);
        j.put("light", hub.lightLevel()).put("lightNow", LightNames.current(ctx, hub.lightLevel()));
        j.put("map", hub.mapName());
        String[] modes = hub.adasKeys();
        JSONArray adasValues = new JSONArray();
        for (String m : modes) adasValues.put(m);
        // adas is reported only with two or more modes, matching the "adas" action, which refuses
        // with fewer. adasValues is still sent, and may be empty or hold one entry.
        j.put("adas", modes.length >= 2 ? hub.adasValue() : "").put("adasValues", adasValues);
        j.put("paused", ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE)
            .getBoolean("paused", false));
        // Defaults to 80 when never set; the "vol" action stores it clamped to 0..100.
        j.put("vol", sp.getInt("volume", 80));
        return j;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    @Override public String getType(Uri uri) { return null; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        Context ctx = getContext();
        // getContext() is null before the provider is attached; the caller then gets an empty
        // Bundle, as it does for unknown methods.
        if (ctx == null) return out;
        switch (method) {
            case "mapjpeg": {
                // Só entrega o quadro com PRO e o mapa pronto; durante uma
                // captura responde "busy".
                boolean isPro = LocaleStrings.isPro(ctx);
                // "local" is sent whether or not the map is ready.
                out.putBoolean("local", MapTiles.source(ctx) == 1);
                boolean ready = isPro && MapTiles.isReady();
                out.putBoolean("ready", ready);
                if (ready) {
                    if (JpegCache.isBusy()) {
                        out.putBoolean("busy", true);
                    } else {
                        byte[] jpeg = JpegCache.get("home", null);
                        // Frames of 900,000 bytes or more are left out. The reply then has
                        // ready=true with neither jpeg nor busy.
                        if (jpeg != null && jpeg.length < 900_000) out.putByteArray("jpeg", jpeg);
                    }
                }
                return out;
            }
            case "quick": {
                // Any failure while building the state yields "{}", so the home always receives
                // parseable JSON.
                try { out.putString("json", buildStateJson(ctx).toString()); }
                catch (Throwable t) { out.putString("json", "{}"); }
                return out;
            }
            case "stop": {
                NavHub nav = NavHub.get(ctx, ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE));
                // stop() is called directly on the calling thread, unlike go and suggest, which
                // post to nav.handler.
                nav.stop();
                return out;
            }
            case "nav": {
                NavHub nav = NavHub.get(ctx, ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE));
                // NavHub's current fields are passed as they are; a null field is stored as null.
                out.putString("json", nav.navJson);
                out.putString("places", nav.places);
                out.putString("sugg", nav.suggestion);
                return out;
            }
            case "go": {
                // Without extras there is no destination, so nothing is queued.
                if (extras == null) return out;
                NavHub nav = NavHub.get(ctx, ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE));
                // getDouble returns 0.0 for a missing key, so a bundle without lat/lon queues a go
                // to 0,0.
                double lat = extras.getDouble("lat");
                double lon = extras.getDouble("lon");
                String name = extras.getString("name", "");
                String sub = extras.getString("sub", "");
                // Stamped before posting, so it marks when the request arrived, not when GoTask
                // runs.
                nav.lastGoTime = SystemClock.elapsedRealtime();
                nav.handler.post(new GoTask(nav, lat, lon, name, sub, 1));
                return out;
            }
            case "watch": {
                NavHub nav = NavHub.get(ctx, ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE));
                // Only arg "1" turns watching on for "home"; any other value, including null,
                // turns it off.
                nav.watch("home", "1".equals(arg));
                return out;
            }
            case "suggest": {
                NavHub nav = NavHub.get(ctx, ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE));
                // onOpen is true only for "1"; the task runs later on NavHub's handler.
                boolean onOpen = "1".equals(arg);
                nav.handler.post(new SuggestTask(nav, onOpen, 5));
                return out;
            }
            case "act": {
                // Ações do home; ok=false quando a ação não se aplica.
                String v = extras == null ? "" : extras.getString("v", "");
                SharedPreferences sp = ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE);
                ControlHub hub = ControlHub.get(ctx);
                boolean ok = true;
                // A null arg falls to default and answers ok=false.
                switch (arg == null ? "" : arg) {
                    case "engine": {
                        EngineService svc = EngineService.instance;
                        if (svc == null || (sp.getBoolean("paused", false) && !svc.running)) {
                            ok = false; break;   // em pausa só age com o motor já rodando
                        }
                        // Toggles by status: "off" turns on and any other status turns off.
                        // "stopping" is left alone, so a tap during shutdown does nothing.
                        String status = svc.status;
                        if ("off".equals(status)) svc.turnOn();
                        else if (!"stopping".equals(status)) svc.turnOff();
                        break;
                    }
                    case "car": {
                        EngineService svc = EngineService.instance;
                        // Uses the same test and PRO flags as buildStateJson. A live service
                        // switches at once; otherwise only the saved code changes and is read on
                        // the next state build.
                        CarInfo target = CarCatalog.findCar(v, sp.getBoolean("update_test", false), LocaleStrings.isPro(ctx));
                        if (svc != null) svc.switchCar(target.code);
                        else sp.edit().putString("car", target.code).apply();
                        break;
                    }
                    case "vol": {
                        int pct;
                        // A non-numeric v answers ok=false. Numbers are clamped, e.g. "150" stores
                        // 100 and "-5" stores 0.
                        try { pct = Integer.parseInt(v); } catch (NumberFormatException e) { ok = false; break; }
                        sp.edit().putInt("volume", Math.max(0, Math.min(100, pct))).apply();
                        EngineService svc = EngineService.instance;
                        // Without a running service the new volume is only saved.
                        if (svc != null) svc.refreshVolume();
                        break;
                    }
                    // Queued on mainHandler, so ok=true means accepted, not applied.
                    case "light": mainHandler.post(new PanelLightTask(hub, v, ctx, 3)); break;
                    case "skin":
                        if ("__orig".equals(v)) {
                            // Passa ao painel original, se ainda não estiver nele.
                            boolean wasOrig = sp.getBoolean("panel_original", false);
                            // If already in original mode nothing is posted, and ok stays true.
                            if (!wasOrig) mainHandler.post(new AppTask(ctx, 18));
                        } else if (sp.getBoolean("panel_original", false)) {
                            // Saindo do painel original: aplica a skin e abre o
                            // app no painel.
                            mainHandler.post(new SkinTask(hub, v, 0));
                            launchHome("panel", ctx);
                            // "open"=true tells the caller the app was brought forward.
                            out.putBoolean("open", true);
                        } else {
                            mainHandler.post(new SkinTask(hub, v, 1));
                        }
                        break;
                    case "map": mainHandler.post(new MapOpenTask(hub, 0)); break;
                    case "pause": {
                        // While paused, the action resumes by opening the app with "resume"
                        // instead of posting a task. When not paused it posts AppTask to pause.
                        if (sp.getBoolean("paused", false)) {
                            // Retomar abre o app
                            launchHome("resume", ctx);
                            out.putBoolean("open", true);
                        } else {
                            mainHandler.post(new AppTask(ctx, 19));
                        }
                        break;
                    }
                    case "adas":
                        // Avança para o próximo modo da lista a partir do atual.
                        String[] modes = hub.adasKeys();
                        // With fewer than two modes there is nothing to cycle, and buildStateJson
                        // then reports adas as "".
                        if (modes.length < 2) { ok = false; break; }
                        String picked = TextPicker.next(modes, hub.adasValue());
                        mainHandler.post(new SkinTask(hub, picked, 2));
                        break;
                    default: ok = false;
                }
                out.putBoolean("ok", ok);
                return out;
            }
            case "sys": {
                // Ajustes rápidos — só com PRO; comandos FIXOS casados pelo
                // NOME da ação (nunca o arg cru).
                boolean active = LocaleStrings.isPro(ctx);
                // -1 when absent, which the range check under "bright" rejects.
                int bright = extras == null ? -1 : extras.getInt("v", -1);
                String cmd = null;
                // Without PRO, or with a null or unknown arg, cmd stays null, so no shell command
                // runs and ok is false.
                if (active && arg != null) switch (arg) {
                    case "wifi_on":  cmd = "svc wifi enable"; break;
                    case "wifi_off": cmd = "svc wifi disable"; break;
                    case "bt_on":    cmd = "svc bluetooth enable"; break;
                    case "bt_off":   cmd = "svc bluetooth disable"; break;
                    case "data_on":  cmd = "svc data enable"; break;
                    case "data_off": cmd = "svc data disable"; break;
                    case "bright":   // 1..255, sempre no modo manual
                        if (bright < 1 || bright > 255) break;
                        // Both settings run in one shell line joined by ";", e.g. v=128 sets the
                        // mode to 0 and then screen_brightness to 128.
                        cmd = "settings put system screen_brightness_mode 0; "
                            + "settings put system screen_brightness " + bright; break;
                }
                boolean ok = false;
                // ok means ShellUtil.run returned without throwing. Its output is not checked
                // here, unlike in screenoff.
                if (cmd != null) try { ShellUtil.run(cmd, ctx); ok = true; }
                catch (Throwable t) { Log.i("EvsHome", "painel rápido: " + arg + ": " + t); }
                out.putBoolean("ok", ok);
                return out;
            }
            case "bubble":
                // The flag is set before update() so update sees the new value; only "1" enables.
                BubbleControl.enabled = "1".equals(arg);
                BubbleControl.update(ctx);
                return out;
            case "pro":
                out.putBoolean("on", LocaleStrings.isPro(ctx));
                return out;
            case "notif": {
                // Conta as notificações comuns: ignora as em andamento, as não
                // limpáveis e os resumos de grupo. -1 = listener desligado ou
                // falha ao ler.
                NotificationListenerService listener = MediaWatch.instance;
                int n = -1;
                if (listener != null) try {
                    n = 0;
                    // Any exception while reading resets n to -1, so a partial count is never
                    // returned.
                    for (StatusBarNotification s : listener.getActiveNotifications()) {
                        if (s.isOngoing() || !s.isClearable() ||
                            (s.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) continue;
                        n++;
                    }
                } catch (Throwable t) { n = -1; }
                out.putInt("n", n);
                return out;
            }
            case "tripc": {
                // Viagem atual: pela engine viva; sem ela, pelo contador salvo.
                String json = "{}";
                try {
                    EngineService svc = EngineService.instance;
                    TripTracker tracker = svc != null ? svc.trips : null;
                    TripMeter meter;
                    if (tracker != null) meter = tracker.meter;
                    else {
                        SharedPreferences prefs =
                            ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE);
                        meter = new TripMeter();
                        // With no live tracker, a fresh meter is loaded from the saved
                        // "trip_meter" string; load gets "" when nothing was saved.
                        meter.load(prefs.getString("trip_meter", ""));
                    }
                    // A null result or any exception leaves "{}".
                    JSONObject trip = meter.toJson(SystemClock.elapsedRealtime());
                    if (trip != null) json = trip.toString();
                } catch (Throwable ignored) {}
                out.putString("json", json);
                return out;
            }
            case "trips": {
                // Default reply when neither the live tracker nor the saved state produces JSON.
                String json = "{\"ready\":false}";
                try {
                    EngineService svc = EngineService.instance;
                    TripTracker tracker = svc != null ? svc.trips : null;
                    if (tracker != null) {
                        TripStats stats = tracker.stats;
                        // The live path formats trips, totals and a summary of samples using the
                        // device time zone and wall-clock time.
                        json = TripFormatter.format(stats.trips(), stats.totals(),
                            TripTracker.summarize(tracker.samples),
                            ZoneId.systemDefault(), System.currentTimeMillis());
                    } else {
                        // fora do ar: do último estado salvo
                        json = TripTracker.loadJson(ctx, ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE));
                    }
                } catch (Throwable ignored) {}
                out.putString("json", json);
                return out;
            }
            case "key": {
                // Voltar / recentes / notificações pela acessibilidade; voltar
                // e recentes caem no shell se ela falhar.
                boolean ok = false;
                // Only back, recents and notifications map to a global action. Anything else gives
                // -1 and ok=false without trying.
                int action = "back".equals(arg) ? AccessibilityService.GLOBAL_ACTION_BACK
                    : "recents".equals(arg) ? AccessibilityService.GLOBAL_ACTION_RECENTS
                    : "notifications".equals(arg) ? AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS : -1;
                if (action >= 0) {
                    WheelKeyService service = WheelKeyService.instance;
                    if (service != null) try { ok = service.performGlobalAction(action); } catch (Throwable ignored) {}
                    // The shell fallback covers only back and recents. Notifications has no key
                    // code, so it stays ok=false if accessibility fails.
                    if (!ok) {
                        String keyCode = "back".equals(arg) ? "4"
                            : "recents".equals(arg) ? "187" : null;
                        if (keyCode != null) try {
                            ShellUtil.run("input keyevent " + keyCode, ctx);
                            ok = true;
                        } catch (Throwable ignored) {}
                    }
                }
                out.putBoolean("ok", ok);
                return out;
            }
            case "screenoff": {
                // Com o descanso de tela do carro ligado abre o protetor de
                // tela; senão tenta pelo serviço power via shell.
                int mode;
                try {
                    // Read by reflection. Any failure, or a result that is not a Number, gives
                    // mode -1 and skips the screensaver.
                    Object value = Class.forName("android.provider.CarSettings$UserTableData")
                        .getMethod("getInt", ContentResolver.class, String.class)
                        .invoke(null, ctx.getContentResolver(), "time_screen_saver_mode");
                    mode = value instanceof Number ? ((Number) value).intValue() : -1;
                } catch (Throwable t) { mode = -1; }
                boolean ok = false;
                // Only a positive mode tries the screensaver activity; otherwise the shell path
                // runs.
                if (mode > 0) {
                    try {
                        ctx.startActivity(new Intent()
                            .setClassName("com.byd.screensaver", "com.byd.screensaver.AudioScreenActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                        ok = true;
                    } catch (Throwable ignored) {}
                }
                if (!ok) {
                    try {
                        String res = ShellUtil.run("service call power 35 i64 " + SystemClock.uptimeMillis(), ctx);
                        // Success is judged by the reply text containing "Parcel"; a null or any
                        // other output leaves ok false.
                        ok = res != null && res.contains("Parcel");
                    } catch (Throwable ignored) {}
                }
                out.putBoolean("ok", ok);
                return out;
            }
        }
        return out;
    }
}
