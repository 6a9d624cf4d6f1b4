/*
 * Checks BydVehicle, BydDetails, BydFeatures, BydListener and the SpeedProbe, AdasCapture and
 * KeyCapture recorders against car devices whose fields and set() values the tests fill in first,
 * then compares the readings and text reports they produce. The devices come from getInstance on a
 * BydVehicle.PermissionBypassContext. The code under test sees the same values, which every
 * assertion relies on. Time-dependent steps move Robolectric's ShadowSystemClock instead of
 * sleeping. The recorders are stopped from inside their own progress callbacks through
 * requestStop.
 */
package com.fenrilor.evsoundbyd.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.bydauto.BYDAutoFeatureIds.Adas;
import android.hardware.bydauto.BYDAutoFeatureIds.Energy;
import android.hardware.bydauto.BYDAutoFeatureIds.Statistic;
import android.hardware.bydauto.adas.BYDAutoADASDevice;
import android.hardware.bydauto.charging.BYDAutoChargingDevice;
import android.hardware.bydauto.energy.BYDAutoEnergyDevice;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.instrument.BYDAutoInstrumentDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.hardware.bydauto.tyre.BYDAutoTyreDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** The car data jobs, on values set in the stand-in car (stubs/android/hardware/bydauto). */
@RunWith(RobolectricTestRunner.class)
public class CarDataTest {
    /**
     * The plain application context goes to BydVehicle and the recorders, which reach the devices
     * on their own; the device fields below go through the permission-bypass wrapper.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Context car = new BydVehicle.PermissionBypassContext(ctx);
    private final BYDAutoStatisticDevice stat = BYDAutoStatisticDevice.getInstance(car);
    private final BYDAutoInstrumentDevice instr = BYDAutoInstrumentDevice.getInstance(car);
    private final BYDAutoChargingDevice chg = BYDAutoChargingDevice.getInstance(car);
    private final BYDAutoADASDevice adas = BYDAutoADASDevice.getInstance(car);
    private final BYDAutoSpeedDevice speed = BYDAutoSpeedDevice.getInstance(car);

    /**
     * Writes the distance-unit slot before building the vehicle, then polls once so a snapshot
     * exists: 1 yields the km readings and 2 the mile readings of detailsReadTheCarInKmAndInMiles.
     */
    private BydVehicle vehicle(int distanceUnit) {
        instr.unit[1] = distanceUnit;
        BydVehicle v = new BydVehicle(ctx);
        v.poll();
        return v;
    }

    @Test
    public void pollFillsTheSnapshotWithTheCarAndItsAdas() throws Exception {
        speed.setCurrentSpeed(42.5);
        BYDAutoGearboxDevice.getInstance(car).gearboxAutoModeType = 3;
        stat.elecPercentageValue = 80;
        stat.elecDrivingRangeValue = 1023;
        stat.totalMileageValue = 1000;
        adas.set(Adas.ADAS_TRAGET_1_STATUS, 1);
        adas.set(Adas.ADAS_TRAGET_1_TYPE, 3);
        adas.set(Adas.ADAS_TRAGET_1_X_AXIS, 50);
        adas.set(Adas.ADAS_TRAGET_1_Y_AXIS, -3);
        adas.set(Adas.ADAS_TRAGET_2_STATUS, 0);
        adas.set(Adas.ADAS_FRONT_VEHICLE_STATUS, -999999999);
        adas.set(Adas.ADAS_FRONT_VEHICLE_DISTANCE, 40);
        adas.set(Adas.ADAS_ACC_MODE, 2);
        instr.unit = new int[] {0, 2, 1};
        stat.totalElecConPhmUnit = 4;
        BydVehicle v = new BydVehicle(ctx);
        // start(10) polls every 10 ms by itself, so the loop waits up to 400 × 5 ms = 2 s for the
        // first snapshot instead of sleeping a fixed time; stop() then leaves later poll() calls
        // under the test's control.
        v.start(10);
        for (int i = 0; i < 400 && v.snapshot() == null; i++) Thread.sleep(5);
        v.stop();
        BydVehicle.Snapshot s = v.snapshot();
        assertEquals(42.5, s.speedKmh, 0);
        assertEquals("P", s.gearLetter());
        assertEquals(80, s.socPct, 0);
        assertEquals(-999, s.rangeKm, 0);
        // With distance unit 2 the odometer's 1000 is read as miles: 1000 × 1.609344 = 1609.344
        // km.
        assertEquals(1609.344, s.odoKm, 1e-9);
        // Only target 1 has a nonzero status, so targets has one row of status, type, x and y;
        // target 2 is dropped.
        assertEquals(1, s.targets.length);
        assertArrayEquals(new int[] {1, 3, 50, -3}, s.targets[0]);
        // The lead distance was set to 40 yet comes back as -10011 like the status, so it follows
        // the out-of-range status rather than passing through.
        assertEquals(-10011, s.leadSt);
        assertEquals(-10011, s.leadDist);
        assertEquals(2, s.accMode);
        // The report echoes the raw getUnit slots set above and the consumption unit 4, and names
        // mph for distance unit 2.
        assertEquals(" distância getUnit(1)=2 pressão getUnit(2)=1 consumo=4 velocímetro=mph", v.unitsReport());
        // parked: the ADAS is read again 1 s later, its values kept in between
        adas.set(Adas.ADAS_ACC_MODE, 3);
        // Half a second after the last poll the cached ACC mode 2 is still returned although the
        // device now holds 3; only at the full second is the ADAS read again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertEquals(2, v.poll().accMode);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertEquals(3, v.poll().accMode);
    }

    @Test
    public void detailsReadTheCarInKmAndInMiles() throws Exception {
        // 875 is reported as socBms 87.5, one decimal place.
        stat.remainingBatteryPower = 875;
        stat.elecDrivingRangeValue = 300;
        stat.totalMileageValue = 1000;
        // mileageNumber[0] = 123 becomes tripAKm 12.3.
        stat.mileageNumber[0] = 123;
        stat.totalElecConPHMValue = 20;
        stat.totalElecConPhmUnit = 4;
        instr.averageSpeed = 50;
        BYDAutoTyreDevice tyre = BYDAutoTyreDevice.getInstance(car);
        // Wheels 1 to 4 get 250 to 253 kPa, and tyreKpa keeps that order.
        for (int w = 1; w <= 4; w++) tyre.tyrePressureValue[w] = 249 + w;
        // The expected tyreC {30, 31, 32, 33} is not the array's index order, so this assertion
        // pins the wheel order readAll uses.
        instr.wheelTemperature = new int[] {0, 31, 33, 30, 32};
        // Cell voltages in mV: cellDiffMv is 3412 − 3398 = 14, and the JSON gives cellMaxV as
        // 3.412 V.
        stat.set(Statistic.STATISTIC_HIGHEST_BATTERY_VOLTAGE, 3412);
        stat.set(Statistic.STATISTIC_LOWEST_BATTERY_VOLTAGE, 3398);
        BydDetails.Values km = new BydDetails(vehicle(1)).readAll();
        assertEquals(300, km.rangeKm, 0);
        assertEquals(12.3, km.tripAKm, 1e-9);
        assertEquals(50, km.avgKmh, 0);
        // Consumption is 9.27 in both runs, so the distance unit does not rescale it.
        assertEquals(9.27, km.consAvg, 0.005);
        assertArrayEquals(new int[] {250, 251, 252, 253}, km.tyreKpa);
        assertArrayEquals(new int[] {30, 31, 32, 33}, km.tyreC);
        assertEquals(14, km.cellDiffMv(), 0);
        JSONObject bat = km.json().getJSONObject("bat");
        assertEquals(87.5, bat.getDouble("socBms"), 0);
        assertEquals(3.412, bat.getDouble("cellMaxV"), 0);

        BydDetails d = new BydDetails(vehicle(2));
        // last() stays null until step() has run; seven steps are enough here for a complete
        // Values.
        assertNull(d.last());
        for (int i = 0; i < 7; i++) d.step();
        BydDetails.Values mi = d.last();
        // Mile readings converted: 300 × 1.609344 ≈ 482.8 km, 1000 mi ≈ 1609.34 km, 50 mph ≈ 80.47
        // km/h.
        assertEquals(482.8, mi.rangeKm, 0.01);
        assertEquals(1609.34, mi.odoKm, 0.01);
        assertEquals(80.47, mi.avgKmh, 0.01);
        assertEquals(9.27, mi.consAvg, 0.005);
    }

    @Test
    public void aPluggedCarChargingAndFull() {
        BYDAutoEnergyDevice.getInstance(car).set(Energy.ENERGY_HIGH_SIDE_VOLTAGE, 400);
        stat.set(Statistic.STATISTIC_INSTANTANEOUS_CURRENT, 40000); // out of range: unknown
        // The vehicle exists before the charger fields change, and each new BydDetails readAll
        // still sees the later values.
        BydVehicle v = vehicle(1);
        chg.chargingGunState = 2;
        chg.chargerWorkState = 2;
        chg.chargingPower = 7.2;
        // Rest time {2, 15} gives chgRestMin 2 × 60 + 15 = 135.
        chg.chargingRestTime = new int[] {2, 15};
        BydDetails.Values c = new BydDetails(v).readAll();
        // Gun state 2 with work state 2 counts as plugged and charging; with the current unknown,
        // chargeKw is the charger's own 7.2.
        assertTrue(c.plugged() && c.charging());
        assertEquals(7.2, c.chargeKw(), 0);
        assertEquals(135, c.chgRestMin);

        // Work state 3 with zero power still counts as plugged but no longer as charging, at 0 kW.
        chg.chargerWorkState = 3;
        chg.chargingPower = 0;
        BydDetails.Values full = new BydDetails(v).readAll();
        assertTrue(full.plugged());
        assertFalse(full.charging());
        assertEquals(0, full.chargeKw(), 0);

        stat.set(Statistic.STATISTIC_INSTANTANEOUS_CURRENT, 4800); // -20 A into the pack
        // With a valid current, work state 1 counts as charging, and chargeKw comes from voltage
        // times current, 400 V × 20 A = 8.0 kW, though chargingPower is still 0.
        chg.chargerWorkState = 1;
        BydDetails.Values onCurrent = new BydDetails(v).readAll();
        assertTrue(onCurrent.charging());
        assertEquals(8.0, onCurrent.chargeKw(), 1e-9);
    }

    @Test
    public void featuresFindAWholeGroupAndNamesInTheOthers() {
        // The named group, Energy, comes back whole without matching the pattern; other groups add
        // only names matching AVERAGE_BATTERY, at most 10 in all, and sorting fixes the order.
        List<BydFeatures.Feature> f = BydFeatures.find(car, "Energy", Pattern.compile("AVERAGE_BATTERY"), 10);
        f.sort((a, b) -> a.name.compareTo(b.name));
        assertEquals(2, f.size());
        assertEquals("Energy.ENERGY_HIGH_SIDE_VOLTAGE", f.get(0).name);
        assertEquals("Statistic.STATISTIC_AVERAGE_BATTERY_TEMP", f.get(1).name);
        BYDAutoEnergyDevice.getInstance(car).set(Energy.ENERGY_HIGH_SIDE_VOLTAGE, 401);
        // read() queries the device each time, so a value set after find still shows.
        assertEquals(401, f.get(0).read());
        assertEquals(-10011, f.get(1).read());
        // With a null pattern the named group alone is taken, and the last argument caps it at 3
        // features.
        assertEquals(3, BydFeatures.find(car, "Adas", null, 3).size());
    }

    /**
     * A device whose registerListener takes an interface with a primitive return of each kind, to
     * check what registerAll's listener answers.
     */
    public interface Typed { long a(); double b(); short c(); byte d(); char e(); }
    public static final class TypedDevice {
        Typed l;
        public void registerListener(Typed t) { l = t; }
    }

    @Test
    public void listenerHandsEventsToTheSinkUntilCancelled() {
        List<String> got = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // The sink gets method name, subtype and values for each callback; sb receives one
        // "#ouvinte:" line naming each listener type registered.
        List<BydListener.Registration> regs = BydListener.registerAll(BYDAutoSpeedDevice.class, speed, "t", sb,
                (ns, m, sub, val, fval) -> got.add(m + " " + sub + " " + val + " " + fval));
        speed.setCurrentSpeed(33.5);
        // Cancelling before the second speed change leaves exactly one event in got.
        for (BydListener.Registration r : regs) r.cancel();
        speed.setCurrentSpeed(34);
        assertEquals("[onDataChanged 1 33.5 34]", got.toString());
        assertEquals("#ouvinte: android.hardware.bydauto.BYDAutoListener\n", sb.toString());
        // a listener's primitive answers
        TypedDevice d = new TypedDevice();
        // A null report builder is accepted.
        BydListener.registerAll(TypedDevice.class, d, "t", null, (ns, m, sub, val, fval) -> {});
        assertEquals(0L, d.l.a());
        assertEquals(0d, d.l.b(), 0);
        // Every primitive method must answer zero rather than fail.
        assertEquals(0, d.l.c() + d.l.d() + d.l.e());
    }

    @Test
    public void speedProbeMatchesTheEventsWithThePolledSpeed() throws Exception {
        speed.setCurrentSpeed(10);
        // Each progress tick raises the speed by one and moves the clock 1001 ms; the fourth tick
        // stops the probe, giving four polled readings (10 to 13) but only three events.
        int[] n = {0};
        String r = SpeedProbe.run(ctx, 60_000, t -> {
            if (++n[0] == 4) { SpeedProbe.requestStop(); return; }
            speed.setCurrentSpeed(10 + n[0]);
            ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        });
        // The first reading, 10, was set before the probe started and has no event, hence 3 of 4
        // changes matched; each event fires at setCurrentSpeed and its poll comes after the 1001
        // ms jump, so the median lead is 1001.
        assertTrue(r, r.contains("# leituras (polling a cada 10 ms): 4, mudanças: 4, eventos: 3\n"));
        assertTrue(r, r.contains("# subtipo 1: 3 de 4 mudanças casadas; evento antes do polling (ms): n=3 mediana=1001"));
        assertTrue(r, r.contains("\n1001 poll 11.00\n1001 ev onDataChanged sub=1 d=12.00 i=12\n"));
    }

    @Test
    public void adasCaptureReportsTheBaselineChangesAndEvents() {
        // State 1, set before capture, must show up as the baseline value.
        adas.set(Adas.ADAS_TJA_ICA_STATE, 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60)); // a head unit up for a minute
        List<String> status = new ArrayList<>();
        String r = AdasCapture.capture(ctx, 1000, null, t -> {
            // Changing the state when the "Recording" status arrives puts the change inside the
            // recording, which yields both the event and the "1 -> 2" line.
            if (t.startsWith("Recording")) adas.set(Adas.ADAS_TJA_ICA_STATE, 2);
            status.add(t);
        });
        assertTrue(r, r.contains("\nAdas.ADAS_TJA_ICA_STATE#1008 = 1\n"));
        assertTrue(r, r.contains("ev ADAS.onDataChanged(BYDAutoEvent{"));
        assertTrue(r, r.contains("  Adas.ADAS_TJA_ICA_STATE#1008: 1 -> 2\n"));
        // Without head-unit debugging the packages section holds only this note.
        assertTrue(r, r.contains("## pacotes\n(depuração da central não autorizada)"));
        // A 1000 ms capture shows 0:01 left, and the status list fixes the order preparing,
        // recording, collecting logcat.
        assertEquals("[Preparing the ADAS capture…, Recording ADAS: 0 changes, 0:01 left. Tap again to stop., "
                + "Collecting logcat…]", status.toString());
    }

    @Test
    public void keyCaptureRecordsUntilStoppedAndKillsTheRecorder() throws Exception {
        List<String> cmds = new ArrayList<>();
        List<Long> left = new ArrayList<>();
        // The shell lambda logs each command's first word and answers "<n>" with its call number,
        // so the report shows whose output fills which section.
        String r = KeyCapture.run(cmd -> { cmds.add(cmd.split(" ")[0]); return "<" + cmds.size() + ">"; }, 30_000, s -> {
            left.add(s);
            // Stopping at the first tick, which gets the 30 s left of 30_000 ms.
            KeyCapture.requestStop();
        });
        assertEquals("[getevent, rm, kill, cat, logcat, dumpsys]", cmds.toString());
        assertEquals("[30]", left.toString());
        // The raw-events section holds <4>, the output of the fourth command, cat, right after
        // getevent's <1>.
        assertTrue(r, r.contains("(getevent -pl)\n<1>\n## eventos crus durante a gravação (getevent -lt)\n<4>\n## logcat desde "));
        // The report ends with the logcat output <5> and then dumpsys's <6>.
        assertTrue(r, r.endsWith("(teclas, botões, mídia, voz)\n<5>\n## dumpsys input (início)\n<6>"));
    }
}
