/*
 * Runs EngineService under Robolectric, sets the car's speed, power and gear through drive, and
 * advances the service's handler looper to hear the result. A shadow AudioTrack listener measures
 * the loudness of what the service writes. setUp puts the car at rest before the service is
 * created and started, so every test begins with the engine sound on. Nothing moves unless play
 * idles the looper. The last test renders EngineDsp alone, without the service.
 */
package com.fenrilor.evsoundbyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.bydauto.engine.BYDAutoEngineDevice;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenrilor.evsoundbyd.audio.EngineDsp;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import com.fenrilor.evsoundbyd.sim.CarProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.Collections;

import l.EngineTask;
import m.AudioUsage;
import m.CallState;
import s.CarCatalog;

/** The engine sound, on the stand-in car (stubs/android/hardware/bydauto); audio read back from the AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * drive sets the device values through this wrapping context, not through ctx.
     */
    private final Context car = new BydVehicle.PermissionBypassContext(ctx);
    private ServiceController<EngineService> controller;
    private EngineService svc;
    private AudioTrack lastTrack;
    /**
     * sumSq and n add up over every write, across all tracks, until play zeroes them.
     */
    private double sumSq;
    private long n;
    /**
     * Called for each write to any AudioTrack. The bytes are read as signed 16-bit little-endian
     * samples scaled to [-1, 1): bytes 0x00, 0x40 give 16384 / 32768 = 0.5. The i + 1 bound skips
     * an odd last byte.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        // Kept so playsOnTheChosenChannel can read the attributes of the track written last.
        lastTrack = track;
        for (int i = 0; i + 1 < data.length; i += 2) {
            // The high byte is left unmasked so its sign reaches the value; the short cast keeps
            // 16 bits.
            double x = (short) ((data[i] & 0xff) | (data[i + 1] << 8)) / 32768.0;
            sumSq += x * x;
            n++;
        }
    };

    @Before
    public void setUp() {
        // Set before the service exists, so its first readings are of a car at rest.
        drive(0, 0, 3);
        // Added before create so the service's first writes are counted.
        ShadowAudioTrack.addAudioDataListener(listener);
        controller = Robolectric.buildService(EngineService.class).create().startCommand(0, 1);
        svc = controller.get();
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        controller.destroy();
        // AudioUsage.usage is static and playsOnTheChosenChannel changes it; 1 is
        // AudioAttributes.USAGE_MEDIA, the channel the other tests expect.
        AudioUsage.usage = 1;
    }

    private void drive(double kmh, double kw, int gear) {
        BYDAutoSpeedDevice.getInstance(car).setCurrentSpeed(kmh);
        BYDAutoEngineDevice.getInstance(car).enginePower = kw;
        BYDAutoGearboxDevice.getInstance(car).gearboxAutoModeType = gear;
    }

    /** Lets ms pass on the engine's thread; the RMS of the audio written in the last second of it. */
    private double play(long ms) {
        // play(1500) idles 500 ms unmeasured, then measures 1000 ms, so ms is expected to be at
        // least 1000.
        shadowOf(svc.handler.getLooper()).idleFor(Duration.ofMillis(ms - 1000));
        sumSq = 0;
        n = 0;
        shadowOf(svc.handler.getLooper()).idleFor(Duration.ofMillis(1000));
        // Gives 0 when nothing was written, as when the engine is off, instead of dividing by
        // zero.
        return n == 0 ? 0 : Math.sqrt(sumSq / n);
    }

    @Test
    public void startsOnAndStopsAfterFadingOut() {
        assertEquals(80, svc.volume);
        assertTrue(play(1500) > 0.02);
        assertEquals("on", svc.status);
        assertTrue(svc.running && svc.engineSoundOn);
        svc.turnOff();
        assertEquals("stopping", svc.status);
        // Four seconds lets the fade-out finish, after which status is "off" and writes are fully
        // silent.
        play(4000);
        assertEquals("off", svc.status);
        assertFalse(svc.running);
        assertEquals(0, play(1500), 0);
        svc.turnOn();
        assertTrue(play(1500) > 0.02);
    }

    @Test
    public void followsTheCarsSpeedAndPower() {
        double idle = play(1500);
        double idleRpm = svc.dsp.targetRpm;
        drive(30, 40, 4);
        double at30 = play(2000);
        assertTrue(svc.dsp.targetRpm > 1.5 * idleRpm);
        assertTrue(at30 > 1.5 * idle);
        drive(30, -30, 4);                            // regeneration: overrun
        play(1100);
        // Negative power, as when the car regenerates, sets overrun to exactly 0.75.
        assertEquals(0.75, svc.dsp.overrun, 1e-9);
        drive(0, 0, 3);
        play(1100);
        // Exact equality: at rest, the target rpm returns to the same idle value it started from.
        assertEquals(idleRpm, svc.dsp.targetRpm, 0);
    }

    @Test
    public void theChosenCarAndVolumeChangeTheSound() {
        double loud = play(1500);
        ctx.getSharedPreferences("evsound", 0).edit().putInt("volume", 20).commit();
        svc.refreshVolume();
        // Volume 20 against the default 80 should scale the RMS by 20 / 80 = 0.25, within 0.08.
        assertEquals(0.25, play(2000) / loud, 0.08);

        svc.switchCar("v8");
        play(1100);
        assertEquals("v8", svc.carHolder.info.code);
        assertEquals("v8", svc.dsp.profile().id);
        // The chosen car is also saved under "car" in the "evsound" preferences.
        assertEquals("v8", ctx.getSharedPreferences("evsound", 0).getString("car", ""));
        // PRO-only without the licence, test-only out of test mode, unknown: the default car
        svc.switchCar("i6s");
        assertEquals("i4t", svc.carHolder.info.code);
        // i6s is in the catalog, only hidden, which is why the switch falls back to i4t.
        assertTrue(CarCatalog.isHidden(CarCatalog.findCar("i6s", false, true)));
        svc.switchCar("one");
        assertEquals("i4t", svc.carHolder.info.code);
        assertEquals(3, CarCatalog.carList(false).size());
        // With "update_test" set, the test car becomes selectable and the list grows from 3 to 4.
        ctx.getSharedPreferences("evsound", 0).edit().putBoolean("update_test", true).commit();
        svc.switchCar("one");
        assertEquals("one", svc.carHolder.info.code);
        assertEquals(4, CarCatalog.carList(true).size());
    }

    @Test
    public void playsOnTheChosenChannel() {
        play(1100);
        assertEquals(AudioAttributes.USAGE_MEDIA, lastTrack.getAudioAttributes().getUsage());
        AudioUsage.usage = AudioAttributes.USAGE_ASSISTANCE_SONIFICATION;
        // The new usage is expected on the track written after this task has run.
        svc.handler.post(new EngineTask(svc, 18));
        assertTrue(play(1100) > 0.02);
        assertEquals(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION, lastTrack.getAudioAttributes().getUsage());
    }

    @Test
    public void yieldsToCallsAndNavigationGuidance() {
        double normal = play(1500);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // In a call the engine falls silent and CallState.inCall is set.
        am.setMode(AudioManager.MODE_IN_CALL);
        assertEquals(0, play(1500), 0.001);
        assertTrue(CallState.inCall);
        am.setMode(AudioManager.MODE_NORMAL);
        // A navigation-guidance playback lowers the engine to about 0.3 of normal, marking
        // speaking without inCall.
        shadowOf(am).setActivePlaybackConfigurationsFor(Collections.singletonList(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).build()));
        assertEquals(0.3, play(1500) / normal, 0.08);
        assertTrue(CallState.speaking && !CallState.inCall);
        // guideForced false overrides the detected guidance and restores full loudness. It is
        // static, so null is put back for later tests.
        CallState.guideForced = false;
        assertEquals(1, play(1500) / normal, 0.2);
        CallState.guideForced = null;
    }

    @Test
    public void theGpsSourceDrivesTheEngine() {
        svc.source = EngineService.SOURCE_GPS;
        // Posted after the source changes, like the channel test's task.
        svc.handler.post(new EngineTask(svc, 6));
        play(1100);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setSpeed(20);                             // 72 km/h
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(loc);
        play(1100);
        // At 72 km/h from GPS the target rpm must pass 2000.
        assertTrue(svc.dsp.targetRpm > 2000);
    }

    @Test
    public void aFiringJustBefore720IsNotLost() {
        CarProfile p = CarCatalog.findCar("one", true, false).profile;
        double at0 = rms(p);
        // 719.9 lies at the very end of the 720-degree cycle; its firing should sound as loud as
        // one at 0, within 15 %.
        p.fireDeg = new double[] {719.9};
        double at720 = rms(p);
        p.fireDeg = new double[] {0};
        assertEquals(1, at720 / at0, 0.15);
    }

    private static double rms(CarProfile p) {
        // 48000 frames render into a 96000-float buffer, and the RMS divides by the whole buffer
        // length. Both runs use the same divisor, so the ratio is unaffected.
        EngineDsp d = new EngineDsp(48000);
        d.setProfile(p);
        d.running = true;
        d.targetRpm = 6000;
        float[] b = new float[96000];
        d.render(b, 0, 48000);
        double s = 0;
        for (float x : b) s += x * x;
        return Math.sqrt(s / b.length);
    }
}
