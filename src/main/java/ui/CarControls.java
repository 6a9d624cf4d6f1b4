/*
 * Reads and changes the car's and the head unit's states for the home screen, and builds the views
 * that show them. Reads and writes go through source by way of car(), set() and stateText(), and
 * they run on the worker handler; results are posted to mainHandler before any view is touched.
 * pollTask is given the worker, 2000 ms, a check of polling and poll(); windowsPoller is given the
 * worker, 1500 ms and pollWindows(). release() stops both and drops listener. values ties each
 * carctl tile's key to its value text, so poll() knows which states to read.
 */
package ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import com.fenrilor.evsoundbyd.nav.ProjectionGrantActivity;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import l.MirrorLauncher;
import l.PollTask;
import launcher.HomeRunnable;
import launcher.UiKit;
import o.WindowsPoller;
import org.json.JSONObject;
import q.CaptureState;
import q.MirrorEngine;

/**
 * The car's functions on the home: the quick tiles' and the pinned row's controls (show), the "carctl" card, the
 * windows (card, panel over the home in layer, poll) and the Waze card. The car is reached through source; its
 * states are read on the worker and shown on the main thread; listener hears of a change.
 */
public class CarControls {
    /**
     * The package whose launch intent decides whether the WAZE card can act.
     */
    public static final String WAZE = "com.waze";
    /**
     * Tile order of the carctl card; controlsCard puts four tiles per row, so these twelve make
     * three rows.
     */
    static final String[] CONTROLS = {"lightOn", "lightOff", "defrostRear", "windows", "heatL", "heatR", "ventL", "ventR",
            "seat1", "seat2", "seat3", "seatAdjust"};
    /**
     * Base icon path for the seat-related keys in iconFor, which appends further parts to it.
     */
    static final String SEAT = "S M7 4 C8.2 4 9 4.8 9.2 6 L10.5 13.5 H16.5 C17.6 13.5 18.5 14.4 18.5 15.5 V17 H9.4 C8.5 17 7.8 16.4 7.6 15.5 L5.5 6.5 C5.3 5.1 5.9 4 7 4 Z M8 20.5 H18";
    /**
     * Base of both interior-light icons in iconFor.
     */
    static final String BULB = "S M9.5 18 H14.5 M10.5 21 H13.5 M12 3 C8.7 3 6.5 5.5 6.5 8.5 C6.5 11 8 12.5 9 14 V15.5 H15 V14 C16 12.5 17.5 11 17.5 8.5 C17.5 5.5 15.3 3 12 3 Z";
    public final UiKit ui;
    final HomeActivity host;
    /**
     * mainHandler runs every view update; workerHandler runs every read and write through source.
     */
    public Handler mainHandler, workerHandler;
    public FrameLayout layer;
    /**
     * It is volatile because it is written on one thread and read through the lambda given to
     * pollTask; release() clears it.
     */
    public volatile boolean polling;
    public CarDevices source;
    public PollTask pollTask;
    /**
     * Told 0 when poll() changed a carctl value text, and 1 by the callback of the layer's windows
     * panel; it is null after release().
     */
    public IntConsumer listener;
    public WindowsPoller windowsPoller;
    /**
     * Set from outside, while layerPanel is the one showWindows builds; pollWindows feeds both.
     */
    public WindowsPanel windowsPanel;
    WindowsPanel layerPanel;
    /**
     * The WAZE card's views, set by whoever builds that card; poll() null-checks each of them.
     */
    public ImageView wazePreview;
    public TextView wazeHint;
    public LinearLayout wazeOverlay;
    /** Waze was opened on the mirror display from the card (until that display is gone). */
    volatile boolean wazeInCard;
    /** the carctl card's value texts by key */
    final Map<String, TextView> values = new ConcurrentHashMap<>();

    /**
     * Stores the collaborators and creates both pollers; polling starts false and is not set here.
     */
    public CarControls(UiKit ui, HomeActivity host, Handler workerHandler, Handler mainHandler, CarDevices source) {
        this.ui = ui;
        this.host = host;
        this.workerHandler = workerHandler;
        this.mainHandler = mainHandler;
        this.source = source;
        pollTask = new PollTask(workerHandler, 2000L, () -> polling, this::poll);
        windowsPoller = new WindowsPoller(workerHandler, 1500L, this::pollWindows);
    }

    /**
     * Clears both poll flags, removes their pending tasks from the worker and releases both
     * panels. It also drops listener, so a poll runnable already posted to main finds it null and
     * tells no one.
     */
    public void release() {
        polling = false;
        windowsPoller.running = false;
        if (workerHandler != null) {
            workerHandler.removeCallbacks(pollTask);
            workerHandler.removeCallbacks(windowsPoller.pollTask);
        }
        if (windowsPanel != null) windowsPanel.release();
        if (layerPanel != null) layerPanel.release();
        listener = null;
    }

    /**
     * -999 stands for "no source". onOff turns it into empty text, but the toggles in command()
     * treat it as an ordinary "not 1" or "not 0" reading.
     */
    int car(String device, String getter, int arg) {
        return source == null ? -999 : source.get(device, getter, arg);
    }

    /**
     * It is false when there is no source.
     */
    boolean set(String device, String setter, int... args) {
        return source != null && source.set(device, setter, args);
    }

    /**
     * 1 gives the "on" word, 0 the "off" word, and any other value, including car()'s -999, gives
     * empty text.
     */
    String onOff(int v) {
        return v == 1 ? ui.pick("Ligado", "Encendido", "On") : v == 0 ? ui.pick("Desligado", "Apagado", "Off") : "";
    }

    /** A control's state as its tile shows it (on the worker); "" when there is none to show. */
    public String stateText(String key) {
        // Anything thrown by a system service or by source gives empty text, so the tile simply
        // shows nothing.
        try {
            switch (key) {
                case "bt": {
                    BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                    return a == null ? "" : onOff(a.isEnabled() ? 1 : 0);
                }
                case "wifi": {
                    WifiManager w = (WifiManager) host.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    return w == null ? "" : onOff(w.isWifiEnabled() ? 1 : 0);
                }
                // mobile_data is read with a default of 1, so a missing setting reads as on.
                case "data": return onOff(Settings.Global.getInt(host.getContentResolver(), "mobile_data", 1));
                case "mute": return host.audioManager == null ? "" : onOff(host.audioManager.isStreamMute(AudioManager.STREAM_MUSIC) ? 1 : 0);
                // Shows the current theme mode, light or dark.
                case "dark": return host.theme == null ? "" : host.theme.light ? ui.pick("Claro", "Claro", "Light") : ui.pick("Escuro", "Oscuro", "Dark");
                case "esc": return onOff(car(CarDevices.SETTING, "getEscState", -1));
                case "lightOn": case "lightOff": return onOff(car(CarDevices.LIGHT, "getInteriorLight", -1));
                case "defrostRear": return onOff(car(CarDevices.AC, "getAcDefrostState", 2));
                case "windows": {
                    int max = -1;
                    // The max starts at -1 and runs over windows 1..4: e.g. 0, 30, -999, 0 gives
                    // 30, shown as "Open 30%". If every window reads -999, the result stays at -1
                    // and gives empty text.
                    for (int w = 1; w <= 4; w++) max = Math.max(max, car(CarDevices.BODYWORK, "getWindowOpenPercent", w));
                    return max < 0 ? "" : max == 0 ? ui.pick("Fechados", "Cerradas", "Closed") : ui.pick("Abertos ", "Abiertas ", "Open ") + max + "%";
                }
                case "heatL": case "heatR": case "ventL": case "ventR": {
                    // The heat/vent prefix picks the getter and the L/R suffix picks seat 1 or 2;
                    // level 2 shows as "2/3", and 0 shows as off.
                    int lvl = car(CarDevices.BODYWORK, key.startsWith("heat") ? "getSeatHeatLevel" : "getSeatVentLevel", key.endsWith("L") ? 1 : 2);
                    return lvl < 0 ? "" : lvl == 0 ? onOff(0) : lvl + "/3";
                }
                default: return "";
            }
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The poll (on the worker): the carctl card's states, the Waze hint and, while Waze is on the mirror display, its
     * latest frame in the card (the display's capture turned on) with the card's content hidden; the listener hears of a change.
     */
    void poll() {
        // Only keys with a tile in values are read. The map is a ConcurrentHashMap, so iterating
        // it here while controlsCard refills it on main does not throw.
        HashMap<String, String> now = new HashMap<>();
        for (String k : values.keySet()) now.put(k, stateText(k));
        boolean waze = host.getPackageManager().getLaunchIntentForPackage(WAZE) != null;
        // A negative displayId means there is no mirror display, which ends the card's WAZE mode,
        // so no frame is taken below.
        if (MirrorEngine.displayId() < 0) wazeInCard = false;
        if (wazeInCard) CaptureState.displayInfo(host);
        Bitmap frame;
        // The frame reference is taken under the CaptureState class monitor; main later wraps that
        // same bitmap for the preview.
        synchronized (CaptureState.class) {
            frame = wazeInCard ? CaptureState.frame : null;
        }
        // Every view change happens in this runnable on main, using the snapshot now, waze and
        // frame taken on the worker.
        mainHandler.post(() -> {
            boolean changed = false;
            for (Map.Entry<String, String> e : now.entrySet()) {
                TextView t = values.get(e.getKey());
                // A text is set only when it differs, and only such a text counts as a change, so
                // listener hears 0 only when some tile's state really moved.
                if (t != null && !TextUtils.equals(t.getText(), e.getValue())) {
                    t.setText(e.getValue());
                    changed = true;
                }
            }
            UiKit.setText(wazeHint, waze ? ui.pick("Toque para usar o Waze aqui", "Toca para usar Waze aqu\u00ed", "Tap to use Waze here")
                    : ui.pick("O Waze n\u00e3o est\u00e1 instalado", "Waze no est\u00e1 instalado", "Waze is not installed"));
            // With a frame the preview shows it and the overlay hides; without one the preview is
            // cleared and the overlay returns.
            if (wazePreview != null) wazePreview.setImageDrawable(frame == null ? null : new BitmapDrawable(host.getResources(), frame));
            if (wazeOverlay != null) wazeOverlay.setVisibility(frame == null ? View.VISIBLE : View.GONE);
            if (changed && listener != null) listener.accept(0);
        });
    }

    /** The windows' open % (index 1..4; -999 = not given), read on the worker and shown in the windows panels. */
    public void pollWindows() {
        // The array has size 5 so that windows 1..4 index it directly; slot 0 stays 0.
        int[] pct = new int[5];
        for (int w = 1; w <= 4; w++) pct[w] = car(CarDevices.BODYWORK, "getWindowOpenPercent", w);
        // Both panels get the same array on main.
        mainHandler.post(() -> {
            if (windowsPanel != null) windowsPanel.show(pct);
            if (layerPanel != null) layerPanel.show(pct);
        });
    }

    /** Window 1..4 to pct % open (on the worker). */
    public boolean setWindow(int window, int pct) {
        boolean ok = set(CarDevices.BODYWORK, "setWindowOpenPercent", window, pct);
        Log.i("EvsHome", "vidro " + window + " → " + pct + "%" + (ok ? "" : " (recusado)"));
        return ok;
    }

    /** A control by key (main thread): the pinned row, a quick tile, the carctl card, the Waze card (second = the card's own tap). */
    public void show(String key, boolean second) {
        // The keys handled here act on main; any other key goes to command() on the worker, which
        // does nothing for keys it does not know.
        switch (key) {
            case "energy": host.launchAppById("energy"); break;
            case "mute":
                if (host.audioManager != null) host.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0);
                break;
            // This posts HomeRunnable with code 10 to the host's worker handler.
            case "screen": host.workerHandler.post(new HomeRunnable(host, 10)); break;
            case "dark": {
                // Starts from the first of ThemeDefaults.keys and takes the saved "id" from the
                // "theme" JSON in the "home" preferences; unreadable JSON keeps that default. Only
                // light and dark are swapped.
                String id = ThemeDefaults.keys[0];
                try {
                    id = new JSONObject(host.getSharedPreferences("home", Context.MODE_PRIVATE).getString("theme", "{}")).optString("id", id);
                } catch (Exception ignored) {
                }
                host.saveTheme(new ThemeChoice(id, host.theme.light ? "dark" : "light"));
                break;
            }
            case "windows": showWindows(); break;
            case "waze": waze(second); break;
            case "seatAdjust": host.openClimateSetting("seat", 0); break;
            // charAt(4) is the digit after "seat", so "seat2" gives 2.
            case "seat1": case "seat2": case "seat3": seat(key.charAt(4) - '0'); break;
            default: workerHandler.post(() -> command(key));
        }
    }

    /** On the worker: the radios through the app's bridge (PRO), the car's controls through source; then the states again. */
    void command(String key) {
        boolean ok;
        switch (key) {
            // The current state sets the direction: "wifi" that reads as on asks for "wifi_off".
            // An empty state counts as not on, so it asks for "_on".
            case "bt": case "wifi": case "data": {
                boolean on = stateText(key).equals(onOff(1));
                Bundle b = null;
                try {
                    // Calls the content provider with method "sys". A throw leaves b null, and the
                    // result counts as refused.
                    b = host.getContentResolver().call(Uri.parse("content://com.fenrilor.evsoundbyd.home"), "sys", key + (on ? "_off" : "_on"), null);
                } catch (Throwable e) {
                    Log.w("EvsHome", "painel r\u00e1pido: " + e);
                }
                ok = b != null && b.getBoolean("ok");
                break;
            }
            case "lightOn": case "lightOff": ok = set(CarDevices.LIGHT, "setInteriorLight", "lightOn".equals(key) ? 1 : 0); break;
            // Defrost 2 is toggled from its reading: 1 becomes 0, and any other reading, including
            // -999, becomes 1.
            case "defrostRear": ok = set(CarDevices.AC, "setAcDefrostState", 2, car(CarDevices.AC, "getAcDefrostState", 2) == 1 ? 0 : 1); break;
            // ESC reading 0 becomes 1; any other reading, including -999, becomes 0.
            case "esc": ok = set(CarDevices.SETTING, "setEscState", car(CarDevices.SETTING, "getEscState", -1) == 0 ? 1 : 0); break;
            case "heatL": case "heatR": case "ventL": case "ventR": {
                boolean heat = key.startsWith("heat");
                int seat = key.endsWith("L") ? 1 : 2, lvl = car(CarDevices.BODYWORK, heat ? "getSeatHeatLevel" : "getSeatVentLevel", seat);
                // Steps the level 0→1→2→3→0 through (lvl + 1) % 4. A negative reading sends
                // nothing, because of the &&, and counts as refused.
                ok = lvl >= 0 && set(CarDevices.BODYWORK, heat ? "setSeatHeatLevel" : "setSeatVentLevel", seat, (lvl + 1) % 4);
                break;
            }
            // Unknown keys leave with no log, no toast and no poll.
            default: return;
        }
        Log.i("EvsHome", "comando: " + key + (ok ? "" : " (recusado)"));
        if (!ok) toast(ui.pick("O carro n\u00e3o aceitou o comando", "El veh\u00edculo no acept\u00f3 el comando", "The car didn't take the command"));
        // poll() runs right here on the worker, so the tiles refresh without waiting for the next
        // period.
        poll();
    }

    /**
     * Posts to main, because command() calls this from the worker.
     */
    void toast(String text) {
        mainHandler.post(() -> host.showToast(text));
    }

    /** Seat position n: the car's own app for it ("Posição n", "Seat n"). */
    void seat(int n) {
        // Scans launcher activities for a label matching SeatNames.seatPattern whose group 2
        // starts with the digit n; the first match is started in a new task, and a null label is
        // matched as empty text.
        for (ResolveInfo r : host.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            CharSequence label = r.loadLabel(host.getPackageManager());
            Matcher m = o.SeatNames.seatPattern.matcher(label == null ? "" : label);
            if (m.matches() && m.group(2).charAt(0) - '0' == n) {
                host.startSafely(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        // Reached only when no launcher activity matched position n.
        host.showToast(ui.pick("Este carro n\u00e3o tem a posi\u00e7\u00e3o ", "Este veh\u00edculo no tiene la posici\u00f3n ", "This car has no position ") + n);
    }

    /**
     * Waze on the mirror display, shown in the card by the poll (the capture grant asked first when there is none);
     * second: the mirror view too, to use Waze by touch.
     */
    void waze(boolean second) {
        // Not installed gives a toast, no mirror display asks for the capture grant, and otherwise
        // WAZE is launched on the mirror display.
        if (host.getPackageManager().getLaunchIntentForPackage(WAZE) == null) {
            host.showToast(ui.pick("O Waze n\u00e3o est\u00e1 instalado", "Waze no est\u00e1 instalado", "Waze is not installed"));
        } else if (MirrorEngine.displayId() < 0) {
            // After granting, the user must tap again; this call only opens
            // ProjectionGrantActivity.
            UiKit.setText(wazeHint, ui.pick("Permita a captura da tela e toque de novo", "Permite la captura de pantalla y toca de nuevo",
                    "Allow the screen capture and tap again"));
            host.startSafely(new Intent(host, ProjectionGrantActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            MirrorLauncher.launch(host, WAZE, second);
            // Once this is set, polls take frames for the preview and hide the card's own content.
            wazeInCard = true;
            // the capture turned on at once and the first frame shown soon after, not at the next poll
            workerHandler.post(this::poll);
            workerHandler.postDelayed(this::poll, 500);
        }
    }

    /** The windows panel over the home (its layer); a tap outside closes it. */
    void showWindows() {
        // Does nothing until layer is assigned from outside.
        if (layer == null) return;
        // Releases any panel already shown, so only one layerPanel is alive at a time.
        hideLayer();
        layer.setBackgroundColor(0x80000000);
        layer.setClickable(true);
        layer.setOnClickListener(v -> hideLayer());
        // This panel's callback tells listener 1, which keeps it apart from the 0 that poll()
        // sends.
        layerPanel = new WindowsPanel(ui, this, () -> { if (listener != null) listener.accept(1); }, mainHandler, workerHandler);
        View card = layerPanel.build();
        // A clickable card consumes its taps, so taps inside it never reach the layer's close
        // listener.
        card.setClickable(true);
        // The card is 640dp wide and centered over the home.
        layer.addView(card, new FrameLayout.LayoutParams(ui.dp(640), WRAP_CONTENT, Gravity.CENTER));
        layer.setVisibility(View.VISIBLE);
    }

    /** The panel over the home closed (also for Back and HOME). */
    public void hideLayer() {
        // The panel is released even when layer is null, so its work ends whichever way the layer
        // closes.
        if (layerPanel != null) layerPanel.release();
        layerPanel = null;
        if (layer == null) return;
        layer.removeAllViews();
        layer.setVisibility(View.GONE);
    }

    /** The "carctl" card: the car's controls as tiles with their states. */
    public ViewGroup controlsCard() {
        LinearLayout c = ui.card(16);
        c.addView(ui.header(iconFor("functions"), ui.pick("Comandos do carro", "Mandos del veh\u00edculo", "Car controls")));
        // Old keys are cleared, so the texts of a card built earlier stop being polled and
        // updated.
        values.clear();
        LinearLayout row = null;
        for (int i = 0; i < CONTROLS.length; i++) {
            // Indexes 0, 4 and 8 each start a new weighted row, so twelve controls give three rows
            // of four.
            if (i % 4 == 0) {
                row = new LinearLayout(ui.context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
                lp.topMargin = ui.dp(8);
                c.addView(row, lp);
            }
            String key = CONTROLS[i];
            LinearLayout t = new LinearLayout(ui.context);
            t.setOrientation(LinearLayout.VERTICAL);
            t.setGravity(Gravity.CENTER);
            t.setBackground(launcher.Drawables.rounded(ui.theme.tileColor, ui.dp(14), 0, 0));
            t.addView(new IconView(ui.context, iconFor(key), ui.theme.iconColor), new LinearLayout.LayoutParams(ui.dp(26), ui.dp(26)));
            TextView name = ui.label(13f, ui.theme.textPrimary, ui.theme.medium), value = ui.label(12f, ui.theme.textSecondary, ui.theme.regular);
            name.setText(labelFor(ui, key));
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            value.setGravity(Gravity.CENTER_HORIZONTAL);
            t.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            t.addView(value, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // Registers the value text so that poll() fills it in.
            values.put(key, value);
            // The tap goes through show() with second false, so most keys reach command() on the
            // worker.
            t.setOnClickListener(v -> show(key, false));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
            // Every tile except the first in a row gets an 8dp gap on its left.
            if (i % 4 > 0) lp.leftMargin = ui.dp(8);
            row.addView(t, lp);
        }
        // Fills the new tiles at once instead of waiting for pollTask; this is skipped when there
        // is no worker.
        if (workerHandler != null) workerHandler.post(this::poll);
        return c;
    }

    /** The card in place of a car-control card when the car's API is not there. */
    public LinearLayout unavailableCard(String title) {
        // The same header icon as the carctl card, with the given title and a wrapping message
        // below it.
        LinearLayout c = ui.card(16);
        c.addView(ui.header(iconFor("functions"), title));
        TextView t = ui.label(16f, ui.theme.textSecondary, ui.theme.regular);
        t.setSingleLine(false);
        t.setText(ui.pick("Os comandos do carro n\u00e3o est\u00e3o dispon\u00edveis nesta central.", "Los mandos del veh\u00edculo no est\u00e1n disponibles en este sistema.",
                "The car's controls aren't available on this head unit."));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = ui.dp(10);
        c.addView(t, lp);
        return c;
    }

    /** A key's icon (the home's path language). */
    public static String iconFor(String key) {
        // Several keys share one icon, such as heatL and heatR or the two volume keys; unknown
        // keys get the default shape at the end.
        switch (key) {
            case "lightOn": return BULB;
            case "lightOff": return BULB + " M4 4 L20 20";
            case "defrostRear": return "S R3.5 6 20.5 18 2 M7.5 9.5 H16.5 M7.5 12 H16.5 M7.5 14.5 H16.5";
            // seat1, seat2 and seat3 each extend SEAT with a different added part.
            case "seat1": return SEAT + " | F O19.5 5 1.4";
            case "seat2": return SEAT + " | F O17 5 1.4 O21 5 1.4";
            case "seat3": return SEAT + " | F O14.5 5 1.4 O18 5 1.4 O21.5 5 1.4";
            case "heatL": case "heatR": return SEAT + " M14 3.5 C13 4.7 15 5.8 14 7 C13 8.2 15 9.3 14 10.5 M18 3.5 C17 4.7 19 5.8 18 7 C17 8.2 19 9.3 18 10.5";
            case "ventL": case "ventR": case "vent": return SEAT + " M15 7 H21 M19 5 L21 7 L19 9";
            case "seat": case "seatAdjust": return SEAT;
            case "windows": return "S M3.5 19.5 V11 L9 5 H20.5 V19.5 Z M12 5 V19.5 M3.5 12.5 H20.5";
            case "functions": return "S M5 11 L6.5 6.8 C6.8 5.7 7.8 5 8.9 5 H15.1 C16.2 5 17.2 5.7 17.5 6.8 L19 11 M4 11 H20 C20.6 11 21 11.4 21 12 V17 H3 V12 C3 11.4 3.4 11 4 11 Z M5 17 V19 M19 17 V19 | F O7.5 14 1.1 O16.5 14 1.1";
            case "climate": case "ac": return "S M12 2.5 V21.5 M3.8 7.2 L20.2 16.8 M3.8 16.8 L20.2 7.2";
            case "defrost": return "S M3 9 C8.5 6.3 15.5 6.3 21 9 L19 18.5 C14.3 17 9.7 17 5 18.5 Z M8.5 15.5 C7.5 14.3 9.5 13 8.5 11.8 M12 15 C11 13.8 13 12.5 12 11.3 M15.5 15.5 C14.5 14.3 16.5 13 15.5 11.8";
            case "tempL": case "tempR": return "S M10 14 V5 C10 3.9 10.9 3 12 3 C13.1 3 14 3.9 14 5 V14 | S O12 17 3.5";
            case "quickPanel": return "S M6 4 V20 M12 4 V20 M18 4 V20 | F O6 14.5 2.2 O12 8.5 2.2 O18 16.5 2.2";
            case "allApps": case "apps": return "S R4 4 10.5 10.5 2 R13.5 4 20 10.5 2 R4 13.5 10.5 20 2 R13.5 13.5 20 20 2";
            case "evsound": return "S M2.5 12 H5.5 L7.5 7 L10.5 17 L13.5 5 L16.5 15 L18.5 12 H21.5";
            case "evsVol": return "S M4 10 H7 L8.5 8 H15 V10 H18 L19.5 12 V16 L18 17 H15.5 L14 19 H8 L6.5 16.5 H4 Z";
            case "mediaVol": case "mute": return "S M4 9.5 H7.5 L12 5.5 V18.5 L7.5 14.5 H4 Z M15.5 9 C16.4 9.8 16.9 10.9 16.9 12 C16.9 13.1 16.4 14.2 15.5 15";
            case "home": return "S M3.5 11 L12 4 L20.5 11 M6 9.5 V20 H18 V9.5";
            case "back": return "S M10 6 L4 12 L10 18 M4 12 H20";
            case "recents": return "S R5 5 19 19 2";
            case "notif": return "S M6 16.5 V11 C6 7.7 8.7 5 12 5 C15.3 5 18 7.7 18 11 V16.5 L19.5 18 H4.5 Z M10 20.5 C10.4 21.4 11.1 22 12 22 C12.9 22 13.6 21.4 14 20.5";
            case "screen": return "S K12 13 8 -55 290 M12 3 V11";
            case "energy": return "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z";
            default: return "S O12 12 8";
        }
    }

    /** A key's name. */
    public static String labelFor(UiKit ui, String key) {
        // Each name is picked from three language variants; an unknown key comes back as itself,
        // so "foo" gives "foo".
        switch (key) {
            case "lightOn": return ui.pick("Luz interna ON", "Luz interior ON", "Interior light ON");
            case "lightOff": return ui.pick("Luz interna OFF", "Luz interior OFF", "Interior light OFF");
            case "defrostRear": return ui.pick("Desemb. traseiro", "Desemp. trasero", "Rear demister");
            // The digit is copied from the key, so "seat3" ends in "3".
            case "seat1": case "seat2": case "seat3": return ui.pick("Posi\u00e7\u00e3o ", "Posici\u00f3n ", "Position ") + key.charAt(4);
            case "seatAdjust": case "seat": return ui.pick("Bancos", "Asientos", "Seats");
            case "heatL": return ui.pick("Aquec. motorista", "Calef. conductor", "Driver heat");
            case "heatR": return ui.pick("Aquec. passageiro", "Calef. pasajero", "Passenger heat");
            case "ventL": return ui.pick("Vent. motorista", "Vent. conductor", "Driver vent");
            case "ventR": return ui.pick("Vent. passageiro", "Vent. pasajero", "Passenger vent");
            case "windows": return ui.pick("Vidros", "Ventanillas", "Windows");
            case "functions": return ui.pick("Fun\u00e7\u00f5es", "Funciones", "Functions");
            case "climate": return ui.pick("Clima", "Clima", "Climate");
            case "ac": return ui.pick("Ar", "Aire", "A/C");
            case "defrost": return ui.pick("Desemba\u00e7ar", "Desempa\u00f1ar", "Demist");
            case "vent": return ui.pick("Ventila\u00e7\u00e3o", "Ventilaci\u00f3n", "Ventilation");
            case "tempL": return ui.pick("Temp. motorista", "Temp. conductor", "Driver temp.");
            case "tempR": return ui.pick("Temp. passageiro", "Temp. pasajero", "Passenger temp.");
            case "quickPanel": return ui.pick("Atalhos", "Atajos", "Quick");
            case "allApps": return "Apps";
            case "apps": return ui.pick("Apps da BYD", "Apps de BYD", "BYD apps");
            case "evsound": return "EvSound";
            case "evsVol": return ui.pick("Som do motor", "Sonido del motor", "Engine sound");
            case "mediaVol": return ui.pick("Volume", "Volumen", "Volume");
            case "mute": return ui.pick("Mudo", "Silencio", "Mute");
            case "home": return ui.pick("In\u00edcio", "Inicio", "Home");
            case "back": return ui.pick("Voltar", "Atr\u00e1s", "Back");
            case "recents": return ui.pick("Recentes", "Recientes", "Recents");
            case "notif": return ui.pick("Notifica\u00e7\u00f5es", "Notificaciones", "Notifications");
            case "screen": return ui.pick("Tela OFF", "Pantalla OFF", "Screen off");
            case "energy": return ui.pick("Energia", "Energ\u00eda", "Energy");
            default: return key;
        }
    }
}
