/*
 * Exercises CarPowerTestReceiver's test-mode commands for the panel skin, the map on the panel
 * display, the mirror capture and the camera settings. Each command is sent as an intent of
 * extras, and the test asserts on the last line logged under the matching tag. Every test starts
 * with update_test on in the shared preferences. reset empties the static state that commands
 * leave behind, so one test's skin, capture, panel app, cleaner or licence cannot change the next
 * test's output. Some commands log from worker threads, and those lines are read with await, which
 * polls instead of reading once.
 */
package com.fenrilor.evsoundbyd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.*;
import android.content.*;
import android.graphics.*;
import android.os.*;
import android.webkit.WebView;

import com.fenrilor.evsoundbyd.nav.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import l.*;
import q.*;
import system.CaptureToken;

/** CarPowerTestReceiver's panel, map, display, mirror and camera commands (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class PanelCameraCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PrefsHelper.get(app);

    @Before
    public void testMode() {
        // Every command here is checked with update_test set; commit writes it synchronously, so
        // it is in place before the first command runs.
        prefs.edit().putBoolean("update_test", true).commit();
    }

    /**
     * Clears every static the commands can fill: the skin web view, the forced CarPlay state, the
     * capture frame, the panel app, the session cleaner, the mirror projection and the licence.
     */
    @After
    public void reset() throws Exception {
        SkinPanel.web = null;
        CarPlayState.forced = null;
        CaptureState.clear();
        PanelMapper.turnOff("fim", app);
        SessionCleaner.stop();
        MirrorEngine.projection = null;
        licence(null);
    }

    /**
     * Sets the private static verifiedLicence field by reflection; null removes the licence again,
     * and without a licence the widget command logs nothing.
     */
    private static void licence(String v) throws Exception {
        Field f = LocaleStrings.class.getDeclaredField("verifiedLicence");
        f.setAccessible(true);
        f.set(null, v);
    }

    /** Sends the extras (name, value...); the tag's last line. */
    private String send(String tag, Object... extras) {
        // Extras come in name, value pairs. A String or Boolean value is put as that type and
        // anything else is cast to Integer, so an odd count or any other value type throws.
        Bundle b = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof String) b.putString((String) extras[i], (String) v);
            else if (v instanceof Boolean) b.putBoolean((String) extras[i], (Boolean) v);
            else b.putInt((String) extras[i], (Integer) v);
        }
        // The log is cleared first, so the result can only be a line from this command, or null if
        // the command logged nothing under the tag.
        ShadowLog.clear();
        // The receiver is called directly instead of by broadcast; idling the main looper then
        // runs whatever it posted before the log is read.
        new CarPowerTestReceiver().onReceive(app, new Intent().putExtras(b));
        shadowOf(Looper.getMainLooper()).idle();
        return last(tag);
    }

    private static String last(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }

    /** Once a thread logged it. */
    private static String await(String tag) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, about 5 s in all, and idles the main looper
        // each round so main-thread follow-ups also run; it returns null if nothing arrived.
        for (int i = 0; i < 200 && last(tag) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last(tag);
    }

    /**
     * Fakes an installed launcher app with a MAIN/LAUNCHER activity pkg.Main, lists it as a
     * running process when running is true, then adds an 800x400 dp display and returns its id,
     * which the tests use as the panel.
     */
    private int install(String pkg, boolean running) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = pkg;
        // setProcesses replaces the whole process list, so only the last app installed as running
        // is seen as running.
        if (running) shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(p));
        return ShadowDisplayManager.addDisplay("w800dp-h400dp");
    }

    /**
     * Gives the launch options of the next activity the app started; the tests read from them the
     * display id and window bounds that the panel map asked for.
     */
    private Bundle opened() {
        return shadowOf(app).getNextStartedActivityForResult().options;
    }

    @Test
    public void panelStallPerfAndAdasWorkOnTheSkinOfThePanel() {
        // Without a skin web view the stall is only reported. Once a web view exists, the js mode
        // injects an endless loop behind a 100 ms timeout, and perf counts that script.
        assertEquals("teste: skin no painel parada (raf) — sem a skin no painel", send("EvsCrash", "panel_stall", "raf"));
        SkinPanel.web = new WebView(app);
        assertEquals("teste: skin no painel parada (js)", send("EvsCrash", "panel_stall", "js"));
        assertEquals("setTimeout(function(){for(;;){}},100)", shadowOf(SkinPanel.web).getLastEvaluatedJavascript());
        assertTrue(send("EvsPerf", "perf", true).contains("scripts 1 (último: setTimeout"));

        // With the cluster on, adas reports the skin as neon although cluster_skin holds neon#2,
        // and it lists the added 800x400 display as the panel.
        prefs.edit().putBoolean("cluster", true).putString("cluster_skin", "neon#2").putString("skin_theme", "escuro").commit();
        ShadowDisplayManager.addDisplay("w800dp-h400dp");
        assertTrue(send("EvsPerf", "adas", true).matches("adas: skin=neon tema=escuro desenha=true pro=false canal=true inteiro=false"
                + " liga=true painel=true lendo=false erro=null \\| display 0 .* 800x400 \\(painel\\) cluster=true cluster_skin=neon#2 skin_theme=escuro"));
    }

    @Test
    public void appDisplayCapturesTheMirrorAndSavesItsLastFrame() {
        // Capture needs a token first: without one, on reports no display, and grant starts
        // ProjectionGrantActivity to obtain it.
        assertEquals("appdisplay on: display nenhum (sem token de captura)", send("EvsAppDisplay", "appdisplay", "on"));
        send("EvsAppDisplay", "appdisplay", "grant");
        assertEquals(ProjectionGrantActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ProjectionGrantActivity a = Robolectric.buildActivity(ProjectionGrantActivity.class).setup().get();
        // Result code -1 is Activity.RESULT_OK, so the activity receives a granted token and the
        // next on opens a display with capture running.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, -1, CaptureToken.grant());
        assertTrue(send("EvsAppDisplay", "appdisplay", "on").matches("appdisplay on: display \\d+ \"EvsAppDisplay\" .* captura ligada \\(quadros: 0\\)"));
        assertTrue(MirrorEngine.session.getSurface() != null);

        assertEquals("appdisplay shot: nenhum quadro ainda (quadros: 0)", send("EvsAppDisplay", "appdisplay", "shot"));
        // Writes a 4x3 frame and a count of 5 under the CaptureState class lock, so that shot
        // saves a PNG whose width, 4, is checked below.
        synchronized (CaptureState.class) {
            CaptureState.frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
            CaptureState.frameCount = 5;
        }
        File png = new File(app.getExternalFilesDir(null), "appdisplay.png");
        assertEquals("appdisplay shot: " + png + " (quadros: 5)", send("EvsAppDisplay", "appdisplay", "shot"));
        assertEquals(4, BitmapFactory.decodeFile(png.getPath()).getWidth());
        send("EvsAppDisplay", "appdisplay", "off");
        assertNull(CaptureState.frame);
        assertNull(MirrorEngine.session.getSurface());
        // The first ping only advances the counter, so the second one logs ping 2.
        send("EvsAppScreen", "ping", true);
        assertTrue(send("EvsAppScreen", "ping", true).matches("ping 2: display do espelho \\d+, com token, quadros 0"));
    }

    @Test
    public void panelMapPutsTheAppOnThePanelAndCarPlayOrAndroidAutoTakeIt() {
        // The panel is the added 800x400 display; with no CarPlay or Android Auto package
        // installed, status reports both as absent.
        int panel = install("com.example.maps", false);
        assertEquals("liberado=false skin=false | app: nenhum | carplay: inativo (com.byd.carplay.ui não instalado)"
                + " | wi-fi direct: desligado | android auto: não instalado", send("EvsPanelMap", "panelmap", "status"));
        send("EvsPanelMap", "panelmap", "com.example.maps", "freeform", true);
        Bundle o = opened();
        assertEquals(panel, o.getInt("android.activity.launchDisplayId"));
        // Freeform opens a window half the panel's width and centred on it: on an 800-wide panel
        // that is left 200 and right 600, at the full height of 400.
        assertEquals(new Rect(200, 0, 600, 400), o.getParcelable("android:activity.launchBounds"));
        prefs.edit().putInt("cluster_inset", 10).commit();
        send("EvsPanelMap", "mapfit", "fast");
        // mapfit reopens the app inset by cluster_inset on every side: 10 on an 800x400 panel
        // gives 10,10 to 790,390.
        assertEquals(new Rect(10, 10, 790, 390), opened().getParcelable("android:activity.launchBounds"));

        // A running projection sink makes status report Android Auto over a cable, and carplay on
        // forces CarPlay active even though its package is missing.
        install("com.google.android.projection.sink", true);
        assertTrue(send("EvsPanelMap", "panelmap", "status").matches(".* app: com.example.maps .* android auto: com.google.\\S+ rodando com cabo"));
        assertEquals("forced=true liberado=false | ativo (com.byd.carplay.ui não instalado, forçado)", send("EvsCarPlay", "carplay", "on"));
        send("EvsPanelMap", "panelmap", "off");
        // panelmap off relaunches the app on display 0.
        assertEquals(0, opened().getInt("android.activity.launchDisplayId"));
    }

    @Test
    public void amapGoesOnThePanelAndItsWidgetIsProbedBehindTheLicence() throws Exception {
        // install adds the panel display; inspect in mode 0 moves amap onto it and reports it as
        // panel 1.
        install("com.autonavi.amapauto", false);
        assertTrue(send("EvsAmapSurface", "amapsurface", "inspect", "mode", 0)
                .startsWith("amap com.autonavi.amapauto no painel, modo 0 | painel 1 \"Built-in screen\" 800x400 | versão"));
        assertTrue(send("EvsAmapSurface", "amapsurface", "off").startsWith("amap com.autonavi.amapauto fora do painel"));

        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.autonavi.amapauto", "com.autonavi.Widget");
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        // Before a licence is set, the widget command logs nothing under its tag.
        assertNull(send("EvsAmapWidget", "amapwidget", 0));
        licence("teste");
        send("EvsAmapWidget", "amapwidget", 0);
        assertTrue(await("EvsAmapWidget").startsWith("widget com.autonavi.amapauto/com.autonavi.Widget (1 do amap) ligado"));
        ShadowLog.clear();
        // Advances the main looper's clock by 5 s so the delayed widget check runs and reports the
        // widget empty; after a short wait the running flag is false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(await("EvsAmapWidget").endsWith(" em 5 s: vazio"));
        Thread.sleep(100);
        assertTrue(!AmapWidgetState.running);
    }

    @Test
    public void centralDisplayAndProjectionOpenTheMirrorOrAskForTheToken() {
        send("EvsAppScreen", "projection", "com.example.maps");
        assertEquals(ProjectionGrantActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        send("EvsAppScreen", "centraldisplay", "com.example.maps", "full", true);
        Intent mirror = shadowOf(app).getNextStartedActivity();
        assertEquals(AppMirrorActivity.class.getName(), mirror.getComponent().getClassName());
        assertEquals("com.example.maps", mirror.getStringExtra("central_display_app"));
    }

    @Test
    public void navCheckFitAndDisplayProbeRunOnTheirThreads() throws Exception {
        // com.byd.automap is both installed and running, so navcheck reports it as running and on
        // the panel.
        int panel = install("com.byd.automap", true);
        send("EvsPanelMap", "panelmap", "com.byd.automap");
        send("EvsPanelMap", "navcheck", true);
        assertEquals("navegação: com.byd.automap=rodando | painel: com.byd.automap | orientação quieta", await("EvsPanelMap"));
        // The probe logs the panel display's name, size, density, refresh rate, state and flags.
        send("EvsProbe", "diplay", "" + panel);
        assertEquals("display " + panel + " \"Built-in screen\" 800x400 160dpi 60Hz ligado flags=0x0 (painel)", await("EvsProbe"));
        // With cluster_inset 4, the fit command places the window at 4,4 to 796,396 on the 800x400
        // panel.
        prefs.edit().putInt("cluster_inset", 4).commit();
        send("EvsPanelMap", "fit", true);
        assertEquals("com.byd.automap no painel (display " + panel + ", janela 4 4 796 396)", await("EvsPanelMap"));
    }

    @Test
    public void cameraCommandsSetWhatTheVideoOpensWith() {
        // These camera settings are only saved here; each reply says they apply the next time the
        // camera opens.
        assertEquals("câmera AVM: 2 (vale na próxima abertura)", send("EvsPerf", "camid", 2));
        assertEquals("camcalib = k1=-0.3 cx=0.5 (vale na próxima abertura)", send("EvsPerf", "camcalib", " k1=-0.3, cx=0.5 "));
        // Every bad term is listed with its reason: k1 outside -1.0..1.0, a zoom that is not a
        // number, and the unknown name k9. The rejected input leaves the last accepted value in
        // cam_calib, and - clears it.
        assertEquals("camcalib recusado: k1=2: fora de -1.0..1.0; zoom=x: não é número; k9=1: não é nome=valor de k1/k2/cx/cy/zoom",
                send("EvsPerf", "camcalib", "k1=2 zoom=x k9=1"));
        assertEquals("k1=-0.3, cx=0.5", prefs.getString("cam_calib", null));
        assertEquals("camcalib = nenhum (vale na próxima abertura)", send("EvsPerf", "camcalib", "-"));
        assertEquals("encaixe da frente = contain (trocado)", send("EvsPerf", "fit", "contain"));
        assertEquals("encaixe da frente = contain (igual)", send("EvsPerf", "fit", "contain"));
        // camfront needs all six comma-separated numbers: two are refused, while six are accepted
        // and schedule a reopen in about 6 s.
        assertEquals("camfront inválido: 1280,720", send("EvsPerf", "camfront", "1280,720"));
        assertEquals("camfront = 1000,500,1.5,1,8,6 (a câmera reabre em ~6 s)", send("EvsPerf", "camfront", "1000,500,1.5,1,8,6"));

        // With the engine service created, gpu and sharp also report the live camera: sharp 80 is
        // shown as 0.8, and camfront 1000,500,1.5,1,8,6 shows up as a front window of
        // 1500x500+8+6.
        EngineService service = Robolectric.buildService(EngineService.class).create().get();
        prefs.edit().putString("cam_calib", "zoom=1.5").commit();
        assertTrue(send("EvsPerf", "gpu", false, "sharp", 80).startsWith("vídeo direto: gpu=false sharp=0.8 | câmera 2 cpu"
                + " nitidez 0.8 encaixe contain frente 1500x500+8+6 calibração zoom=1.5 (câmera 2)"));
        assertTrue(send("EvsPerf", "sharp", 70).startsWith("vídeo direto: gpu=false sharp=0.7 | câmera 2 cpu nitidez 0.7"));
        ShadowLog.clear();
        // Advancing the clock 6 s runs the reopen scheduled by camfront, which logs the reopened
        // camera 2; the service is destroyed at the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(last("EvsPerf").startsWith("câmera reaberta: câmera 2 cpu"));
        service.onDestroy();
    }
}
