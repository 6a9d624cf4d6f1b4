/*
 * Robolectric tests that drive CarPowerTestReceiver by explicit broadcast. They check its effect
 * through ShadowLog lines under tags such as EvsPerf, EvsLog and EvsCall, or through saved
 * preferences and static fields. Each test starts with test mode on from the @Before, and has an
 * engine service only where it calls service(). The @After destroys that service and resets the
 * statics and the control hub's singleton, so tests don't leak into each other. Lines logged from
 * background threads are waited for with await; the others are read with last right after send.
 */
package com.fenrilor.evsoundbyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.instrument.BYDAutoInstrumentDevice;
import android.hardware.bydauto.light.BYDAutoLightDevice;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.os.Looper;
import android.os.SystemClock;

import com.fenrilor.evsoundbyd.data.BydVehicle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import l.ControlHub;
import m.AudioProbe;
import m.AudioUsage;
import m.CallState;

/** The shell's commands of CarPowerTestReceiver, each from the broadcast to its log line, setting or effect. */
@RunWith(RobolectricTestRunner.class)
public class CarPowerTestReceiverTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("evsound", Context.MODE_PRIVATE);
    private ServiceController<EngineService> engine;

    /** The broadcast with extras (name, value, ...); then the main looper runs what is due. */
    private void send(Object... extras) {
        // The explicit class name delivers the broadcast straight to the receiver.
        Intent i = new Intent().setClassName(ctx, CarPowerTestReceiver.class.getName());
        for (int k = 0; k < extras.length; k += 2) {
            // Extras come as name, value pairs; a value that is neither a String nor a Boolean is
            // put as an int.
            Object v = extras[k + 1];
            if (v instanceof String) i.putExtra((String) extras[k], (String) v);
            else if (v instanceof Boolean) i.putExtra((String) extras[k], (boolean) v);
            else i.putExtra((String) extras[k], (int) v);
        }
        ctx.sendBroadcast(i);
        // idle runs only what is due now; later delayed posts are reached with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> lines(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    private static String last(String tag) {
        List<String> l = lines(tag);
        // Returns the newest line of the tag, and throws if the tag has none.
        return l.get(l.size() - 1);
    }

    /** A line that a background thread logs. */
    private static String await(String tag, String start) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all, and returns the first line
        // with that prefix; after that it fails the test.
        for (int i = 0; i < 100; i++) {
            for (String s : lines(tag)) if (s.startsWith(start)) return s;
            Thread.sleep(50);
        }
        fail("no " + tag + " line " + start);
        return null;
    }

    private EngineService service() {
        // Kept in engine so the @After can destroy it.
        engine = Robolectric.buildService(EngineService.class).create();
        return engine.get();
    }

    @Before
    public void testModeOn() {
        EngineService.instance = null;
        // A "set" with no "on" extra turns the setting on, as the log line confirms; the gated
        // commands in the other tests depend on it.
        send("set", "update_test");
        assertEquals("ajuste update_test = true", last("EvsPerf"));
    }

    @After
    public void stopService() throws Exception {
        if (engine != null) engine.destroy();
        // Statics changed by the tests go back to their defaults, with usage at 1, for the next
        // test.
        CallState.callForced = CallState.guideForced = null;
        AudioUsage.usage = 1;
        // the hub keeps its test's context
        Field hub = ControlHub.class.getDeclaredField("instance");
        hub.setAccessible(true);
        hub.set(null, null);
    }

    @Test
    public void settingsCarSourceAndUsage() {
        // "on" set to false turns the setting off; the default of true in the check proves that a
        // value was written.
        send("set", "pixel_channel", "on", false);
        assertFalse(prefs.getBoolean("pixel_channel", true));
        send("skin", "neon#2");
        assertEquals("neon#2", prefs.getString("cluster_skin", ""));
        send("car", "v8");
        // Without a running service the car choice is only saved, and the log marks this with "sem
        // serviço".
        assertEquals("motor = v8 (sem serviço)", last("EvsPerf"));
        assertEquals("v8", prefs.getString("car", ""));
        send("usage", 4);
        assertEquals(4, AudioUsage.usage);
        assertEquals("canal do motor = 4 (sem serviço)", last("EvsPerf"));

        EngineService svc = service();
        send("car", "i6s");
        assertEquals("motor = i6s", last("EvsPerf"));
        // With the service running, the requested car is logged, but the active car is i4t.
        assertEquals("i4t", svc.carHolder.info.code);   // i6s is PRO only
        send("src", EngineService.SOURCE_GPS);
        assertEquals(EngineService.SOURCE_GPS, svc.source);
        // The source line appears only after 3 s of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("fonte = 1: motor lê GPS salvo=1 som off", last("EvsPerf"));
    }

    @Test
    public void crashAndFreezeTests() {
        try {
            // crash_test throws out of the receiver on the main looper, and the exception surfaces
            // here from send.
            send("crash_test", true);
            fail("no crash");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("crash_test"));
        }
        long t = SystemClock.uptimeMillis();
        send("freeze_test", true, "freeze_ms", 700);
        // The freeze blocks the main thread for at least freeze_ms, so real uptime moves on by at
        // least 700 ms.
        assertTrue(SystemClock.uptimeMillis() - t >= 700);
        assertEquals("teste: destravou", last("EvsCrash"));
    }

    @Test
    public void wheelKeysArePressed400msApart() {
        // The list is split on commas and each entry trimmed; the first key is pressed at once and
        // each following key 400 ms later.
        send("wheel", "DPAD_UP, 20 ,xx");
        assertTrue(lines("EvsLog").contains("volante (teste): DPAD_UP para o app"));
        assertTrue(last("EvsLog").startsWith("volante: volume "));
        assertFalse(lines("EvsLog").contains("volante (teste): 20 para o app"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(lines("EvsLog").contains("volante (teste): 20 para o app"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // An unknown key is reported with its name in quotes when its turn comes.
        assertEquals("volante (teste): tecla desconhecida 'xx'", last("EvsLog"));
    }

    @Test
    public void audioProbeAndCallTests() throws Exception {
        // "1:50,x" gives one valid entry and one that fails to parse; the parse error is logged,
        // and the probe still finishes and clears running.
        send("audioprobe", "1:50,x");
        assertEquals("uso 1: volume 3 = 0/15, escreveu 2400 de 2400 quadros, tocou 2400, ativo=false",
                await("EvsProbe", "uso 1"));
        await("EvsProbe", "fim");
        assertTrue(lines("EvsProbe").contains("'x': java.lang.NumberFormatException: For input string: \"x\""));
        assertFalse(AudioProbe.running);

        // "on" forces the call state to true, and "auto" leaves the guide unforced, that is null.
        send("call_test", "on", "guide_test", "auto");
        assertEquals(Boolean.TRUE, CallState.callForced);
        assertNull(CallState.guideForced);
        assertEquals("teste: ligação=sim fala=auto (sem serviço)", last("EvsCall"));
        service();
        // With the service running, the log line also gives the engine sound state.
        send("call_status", true, "call_test", "off");
        assertTrue(last("EvsCall"), last("EvsCall").endsWith("| ligação=não fala=auto (som do motor desligado)"));
    }

    @Test
    public void vehicleReports() throws Exception {
        Context car = new BydVehicle.PermissionBypassContext(ctx);
        // Stub device fields are set before each command to shape its report, and are put back
        // after use.
        BYDAutoGearboxDevice.getInstance(car).gearboxAutoModeType = 3;
        BYDAutoLightDevice.getInstance(car).daytimeRunningLight = 0;
        BYDAutoInstrumentDevice.getInstance(car).unit[2] = 2;
        send("gear", true);
        assertEquals("marcha: P (3) velocidade=0.0 ok=0 câmera=OK", await("EvsPerf", "marcha"));
        BYDAutoInstrumentDevice.getInstance(car).unit[1] = 2;   // the car's distances in miles: the first data is in km
        BYDAutoStatisticDevice.getInstance(car).totalMileageValue = 23456;
        send("data", true);
        assertTrue(await("EvsPerf", "dados").contains("\"bat\":{"));
        // 23456 × 1.609344 rounds to 37749, the km figure expected while the distance unit is set
        // to miles.
        assertTrue(await("EvsPerf", "dados").contains("\"odo\":37749,"));
        BYDAutoInstrumentDevice.getInstance(car).unit[1] = 0;
        BYDAutoStatisticDevice.getInstance(car).totalMileageValue = 0;
        BydVehicle.speedUnitNow = 1;
        send("drl", 2);
        assertEquals("luz diurna: 0 → pedido 2 → agora 2", await("EvsPerf", "luz diurna"));
        send("bydunits", true);
        assertEquals("unidades: sem serviço", last("EvsPerf"));
        service();
        send("bydunits", true);
        assertEquals("unidades: distância getUnit(1)=0 pressão getUnit(2)=2 consumo=0 velocímetro=km/h", await("EvsPerf", "unidades: distância"));

        // bydmethods takes a regular expression of method names; both matching getters are listed,
        // one of them with its value.
        send("bydmethods", "^(getUnit|getDaytime)", "bydtypes", true);
        List<String> perf = lines("EvsPerf");
        assertTrue(perf.contains("métodos light.BYDAutoLightDevice: getDaytimeRunningLight()=2"));
        assertTrue(perf.contains("métodos instrument.BYDAutoInstrumentDevice: getUnit(int)"));
        BYDAutoGearboxDevice.getInstance(car).gearboxAutoModeType = 0;
        BYDAutoInstrumentDevice.getInstance(car).unit[2] = 0;

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String label : new String[] {"Posición 2", "Maps", "Ajuste do banco"}) {
            ResolveInfo ri = new ResolveInfo();
            ri.nonLocalizedLabel = label;
            ri.activityInfo = new ActivityInfo();
            // Each package name ends with the length of its label: 10, 4 and 15.
            ri.activityInfo.packageName = "com.byd." + label.length();
            ri.activityInfo.name = ".Main";
            ri.activityInfo.exported = true;
            shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(launcher, ri);
        }
        send("seatapps", true);
        // Maps (com.byd.4) is left out of the report; the other two appear in the order they were
        // added.
        assertEquals("apps do banco: | Posición 2 = com.byd.10/.Main exported=true"
                + " | Ajuste do banco = com.byd.15/.Main exported=true", last("EvsPerf"));
    }

    @Test
    public void cleanSlateAndTheCarPowerCleanup() throws Exception {
        File skins = new File(ctx.getFilesDir(), "skins");
        assertTrue(skins.mkdirs());
        assertTrue(new File(skins, "a.html").createNewFile());
        assertTrue(new File(ctx.getCacheDir(), "tile.png").createNewFile());
        send("clean_slate", true);
        // Deletes the skins folder with its file and the cached tile, two files in all.
        assertEquals("do zero: 2 arquivos apagados", last("EvsPerf"));
        assertFalse(skins.exists());

        EngineService svc = service();
        svc.engineSoundOn = true;
        // A broadcast with no command runs the car-power cleanup: the engine sound goes off, then
        // the service stops itself.
        send();
        assertFalse(svc.engineSoundOn);
        assertTrue(lines("EvsPerf").contains("limpeza: som do motor desligando"));
        assertEquals("limpeza: serviço do motor parado", await("EvsPerf", "limpeza: serviço"));
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void gatedCommandsFallThroughToTheCleanupWhenTestModeIsOff() {
        // With test mode off, the wheel and crash_test commands are ignored and no crash is
        // thrown; the broadcast runs the cleanup instead, which finds no service.
        send("set", "update_test", "on", false);
        send("wheel", "DPAD_UP", "crash_test", true);
        assertFalse(lines("EvsLog").contains("volante (teste): DPAD_UP para o app"));
        assertTrue(lines("EvsPerf").contains("limpeza: sem serviço"));
    }
}
