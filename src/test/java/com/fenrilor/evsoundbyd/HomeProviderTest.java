/*
 * Calls HomeProvider through ContentResolver.call on the home authority and idles the main looper
 * after each call. Each effect is then read back through the "quick" summary JSON, started intents
 * and services, the shadow window and display managers, or files the provider writes into the
 * directory named by the EVS_DEVICE environment variable. That directory is emptied before each
 * test. The licence in LocaleStrings.verifiedLicence and SkinPanel.web are static, so both are
 * cleared after each test. act wraps the "act" method and passes its value as the "v" extra.
 */
package com.fenrilor.evsoundbyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import l.LocaleStrings;
import l.PrefsHelper;
import l.SkinPanel;
import q.NavHub;

/** HomeProvider.call, the home's bridge: each method's answer and its effect in the next "quick". */
@RunWith(RobolectricTestRunner.class)
public class HomeProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * EVS_DEVICE must be set: new File(null) throws a NullPointerException when the class is
     * instantiated.
     */
    private final File dev = new File(System.getenv("EVS_DEVICE"));

    @Before
    public void device() {
        dev.mkdirs();
        // Only plain files are deleted; earlier tests leave none nested.
        for (File f : dev.listFiles()) f.delete();
    }

    @After
    public void noLicence() throws Exception {
        // The panel's WebView is static; clearing it keeps one test's skin out of the next.
        SkinPanel.web = null;
        licence(null);
    }

    /** As the licence verification alone would: only the test sets the licence the app holds. */
    private static void licence(String l) throws Exception {
        Field f = LocaleStrings.class.getDeclaredField("verifiedLicence");
        f.setAccessible(true);
        f.set(null, l);
    }

    private Bundle call(String method, String arg, Bundle extras) {
        Bundle b = app.getContentResolver().call(Uri.parse("content://com.fenrilor.evsoundbyd.home"), method, arg, extras);
        // Runs what the call posted to the main thread before the answer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return b;
    }

    private Bundle act(String action, String v) {
        Bundle e = new Bundle();
        e.putString("v", v);
        return call("act", action, e);
    }

    private JSONObject quick() throws Exception {
        return new JSONObject(call("quick", null, null).getString("json"));
    }

    private String file(String name) throws Exception {
        File f = new File(dev, name);
        // A file never written reads as "", so tests can check that nothing was written.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    private Intent started() {
        // Also removes the intent from the shadow's queue, so each call sees the next one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void quickShowsWhatEachActDid() throws Exception {
        JSONObject q = quick();
        // Empty while no engine service exists.
        assertEquals("", q.getString("engine"));
        assertEquals("i4t", q.getString("car"));
        assertEquals(2, q.getJSONArray("cars").length());   // the PRO car hidden, the test car out
        // The first entry in the skin list has the id "__orig".
        assertEquals("__orig", q.getJSONArray("skins").getJSONArray(0).getString(0));
        assertEquals("Classic", q.getString("skinName"));
        assertEquals("off", q.getString("adas"));
        assertEquals(80, q.getInt("vol"));

        assertTrue(act("car", "v8").getBoolean("ok"));
        assertEquals("v8", quick().getString("car"));
        act("car", "i6s");                                  // PRO only: the default
        assertEquals("i4t", quick().getString("car"));
        // 150 is clamped to 100, while a value that is not a number is refused.
        act("vol", "150");
        assertEquals(100, quick().getInt("vol"));
        assertFalse(act("vol", "loud").getBoolean("ok"));
        // Light mode 2 shows as "Dark".
        act("light", "2");
        assertEquals("Dark", quick().getString("lightNow"));
        act("skin", "sport");
        // In the sport skin, one adas act with an empty value moves it from "off" to "full".
        act("adas", "");
        q = quick();
        assertEquals("sport", q.getString("skin"));
        assertEquals("Sport", q.getString("skinName"));
        assertEquals("full", q.getString("adas"));
        act("skin", "minimal");                             // no ADAS modes in this skin
        assertFalse(act("adas", "").getBoolean("ok"));
        // An unknown action is refused.
        assertFalse(act("nope", "").getBoolean("ok"));

        act("skin", "__orig");
        q = quick();
        assertEquals("__orig", q.getString("skin"));
        assertEquals("Original display", q.getString("skinName"));
        // Leaving the original display answers open and starts an activity asking for the panel;
        // the original flag is then off.
        Bundle b = act("skin", "classic");
        assertTrue(b.getBoolean("open"));
        assertEquals("panel", started().getStringExtra("evs_home_act"));
        q = quick();
        assertFalse(q.getBoolean("original"));
        assertEquals("classic", q.getString("skin"));
    }

    @Test
    public void engineAndPause() throws Exception {
        // Refused while no EngineService exists; a created one is enough, without a start command.
        assertFalse(act("engine", "").getBoolean("ok"));    // no engine service
        EngineService svc = Robolectric.buildService(EngineService.class).create().get();
        assertTrue(act("engine", "").getBoolean("ok"));
        assertTrue(svc.engineSoundOn);
        // The first pause stops the engine sound and marks the home as paused.
        act("pause", "");
        JSONObject q = quick();
        assertTrue(q.getBoolean("paused"));
        assertFalse(svc.engineSoundOn);
        // The second pause answers open and starts MainActivity with "resume". That activity
        // finishes at once, clears the pause and starts EngineService.
        Bundle b = act("pause", "");
        assertTrue(b.getBoolean("open"));
        Intent resume = started();
        assertEquals("resume", resume.getStringExtra("evs_home_act"));
        assertTrue(Robolectric.buildActivity(MainActivity.class, resume).create().get().isFinishing());
        assertFalse(quick().getBoolean("paused"));
        assertEquals(EngineService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // No controller was kept, so the service is destroyed by calling onDestroy directly.
        svc.onDestroy();
    }

    @Test
    public void sysAndProCarsNeedTheLicence() throws Exception {
        // Without the licence, PRO is off, system commands are refused and nothing is written.
        assertFalse(call("pro", null, null).getBoolean("on"));
        assertFalse(call("sys", "wifi_off", null).getBoolean("ok"));
        assertEquals("", file("radios"));

        licence("verified");
        assertTrue(call("pro", null, null).getBoolean("on"));
        assertTrue(call("sys", "wifi_off", null).getBoolean("ok"));
        // wifi_off writes exactly this one line to the radios file.
        assertEquals("wifi=disabled\n", file("radios"));
        Bundle v = new Bundle();
        v.putInt("v", 200);
        assertTrue(call("sys", "bright", v).getBoolean("ok"));
        assertTrue(file("settings").contains("system screen_brightness=200"));
        v.putInt("v", 0);
        // A brightness of 0 is refused, while 200 is written as a system setting.
        assertFalse(call("sys", "bright", v).getBoolean("ok"));
        act("car", "i6s");
        assertEquals("i6s", quick().getString("car"));
        // With the licence the PRO car can be chosen and the list holds 3 cars.
        assertEquals(3, quick().getJSONArray("cars").length());
        // Emptied first because File.delete removes only empty directories.
        for (File f : dev.listFiles()) f.delete();
        dev.delete();                                       // the shell command fails: not ok
        assertFalse(call("sys", "bt_on", null).getBoolean("ok"));
    }

    @Test
    public void keyScreenoffNotifBubble() throws Exception {
        assertTrue(call("key", "back", null).getBoolean("ok"));   // no accessibility: through the shell
        // 4 is KeyEvent.KEYCODE_BACK, sent as a shell input command.
        assertEquals("keyevent 4\n", file("input"));
        // The notifications key has no shell fallback here and is refused.
        assertFalse(call("key", "notifications", null).getBoolean("ok"));

        assertTrue(call("screenoff", null, null).getBoolean("ok"));
        assertTrue(file("power").contains("screen=off"));
        // With the car's screen-saver mode set to 1, screenoff starts the screensaver package
        // instead of writing to power. The power file is deleted first, so an empty read proves
        // nothing was written.
        Files.write(new File(dev, "carsettings").toPath(), "time_screen_saver_mode=1\n".getBytes());
        new File(dev, "power").delete();
        assertTrue(call("screenoff", null, null).getBoolean("ok"));
        assertEquals("com.byd.screensaver", started().getComponent().getPackageName());
        assertEquals("", file("power"));

        // -1 while no notification listener is connected.
        assertEquals(-1, call("notif", null, null).getInt("n"));
        MediaWatch w = Robolectric.buildService(MediaWatch.class).create().get();
        w.onListenerConnected();
        Notification plain = new Notification.Builder(app, "c").setSmallIcon(1).build();
        Notification ongoing = new Notification.Builder(app, "c").setSmallIcon(1).setOngoing(true).build();
        shadowOf(w).addActiveNotification("a", 1, plain);
        shadowOf(w).addActiveNotification("a", 2, ongoing);
        // Of the two active notifications, only the one that is not ongoing is counted.
        assertEquals(1, call("notif", null, null).getInt("n"));
        // Disconnected so no listener stays connected for later tests.
        w.onListenerDisconnected();

        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        call("bubble", "1", null);
        // bubble "1" adds one window and "0" removes it.
        assertEquals(1, wm.getViews().size());
        call("bubble", "0", null);
        assertEquals(0, wm.getViews().size());
    }

    @Test
    public void theChosenSkinShowsOnThePanelDisplayUntilTheOriginal() throws Exception {
        // Adds a second display and returns its id, which the skin's WebView and the map should
        // use.
        int panel = ShadowDisplayManager.addDisplay("w1920dp-h720dp-land-mdpi");
        act("skin", "sport");                               // the cluster off: no skin on the panel
        assertNull(SkinPanel.web);
        // With the cluster setting on, the chosen skin is loaded into a WebView on the panel
        // display.
        PrefsHelper.get(app).edit().putBoolean("cluster", true).commit();
        act("skin", "sport");
        WebView w = SkinPanel.web;
        assertEquals(panel, w.getDisplay().getDisplayId());
        assertEquals("file:///android_asset/skins/sport.html", w.getUrl());
        // The asset itself carries the skin's name shown by quick.
        assertTrue(new String(app.getAssets().open("skins/sport.html").readAllBytes()).contains(">Sport<"));
        act("skin", "__orig");
        assertNull(SkinPanel.web);
        // Choosing the original display removes the WebView from its window and clears
        // SkinPanel.web.
        assertFalse(w.isAttachedToWindow());
    }

    @Test
    public void mapPutsTheNavAppOnThePanelAndTakesItOff() throws Exception {
        int panel = ShadowDisplayManager.addDisplay("w1920dp-h720dp-land-mdpi");
        ComponentName main = new ComponentName(NavHub.APP, NavHub.APP + ".Main");
        // Registers the navigation app's launcher activity so "map" has something to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
        act("map", "");
        assertEquals("Map", quick().getString("map"));
        // The first map act launches it on the panel display and quick shows "Map".
        assertEquals(panel, shadowOf(app).getNextStartedActivityForResult().options.getInt("android.activity.launchDisplayId"));
        act("map", "");
        assertEquals("", quick().getString("map"));
        // The second takes it off the panel by launching it on display 0, and quick's map value
        // becomes empty.
        assertEquals(0, shadowOf(app).getNextStartedActivityForResult().options.getInt("android.activity.launchDisplayId"));
    }
}
