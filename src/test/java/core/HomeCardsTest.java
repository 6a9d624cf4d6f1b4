/*
 * Checks the home screen's car cards against fixed times and readings. It covers charge-time
 * estimates, and the charge tracker building a session from repeated readings and reading one back
 * from JSON. It also covers the choice of what the now card shows and climate commands reaching
 * the AC device. NOW and MIN keep every expected time a whole number of minutes from one instant.
 * The climate test changes the shared AC device and the static climate target, so it puts both
 * back at its end.
 */
package core;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.bydauto.ac.BYDAutoAcDevice;
import app.ClimateTarget;
import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import java.util.Locale;
import launcher.Theme;
import launcher.UiKit;
import mapping.StateOrdinals;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ui.CarDevices;

@RunWith(RobolectricTestRunner.class)
public class HomeCardsTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    static final long NOW = 1_700_000_000_000L, MIN = 60_000L;

    @Test
    public void finishAnd80PercentTimes() {
        // the car's own minutes win; else 30 kWh left at 50 % is a 60 kWh battery: 80 % in 18 kWh, 100 % in 30 kWh at 15 kW
        assertEquals(NOW + 45 * MIN, ChargeSession.estimateFinish(NOW, 45, 15, 30, 50));
        // With the car's minutes unknown (-999), the full charge comes from energy: 30 kWh at 15
        // kW is 2 h, or 120 min. The 80 % mark needs 18 kWh, which is 1.2 h, or 72 min.
        assertEquals(NOW + 120 * MIN, ChargeSession.estimateFinish(NOW, -999, 15, 30, 50));
        assertEquals(NOW + 72 * MIN, ChargeSession.estimateTime80(15, 30, 50, NOW));
        // A battery already at 80 % gives 0 rather than NOW. A zero charging power or unknown
        // energy and percent also give 0, so 0 stands for no estimate.
        assertEquals(0L, ChargeSession.estimateTime80(15, 48, 80, NOW));
        assertEquals(0L, ChargeSession.estimateFinish(NOW, -999, 0, 30, 50));
        assertEquals(0L, ChargeSession.estimateTime80(15, -999, -999, NOW));
    }

    @Test
    public void sessionRecordedEndedAndReadBack() {
        ChargeTracker t = new ChargeTracker(ctx);
        assertNull(t.activeSession());
        // With the gun and charger state set and chgKwh left unset, the tracker is expected to
        // open a session and count energy from chgKw alone.
        BydDetails.Values v = new BydDetails.Values();
        v.chgGun = 2;
        v.chgState = 2;
        v.chgKw = 7;
        v.socPct = 40;
        // i runs from 0 to 360, so 361 readings span 3600 s. 7 kW over that hour is 7 kWh, and
        // 3600 / 30 gives 120 steps plus the first point, 121.
        for (int i = 0; i <= 360; i++) t.update(v, NOW + i * 10_000L); // an hour, a reading every 10 s
        ChargeSession s = t.activeSession();
        assertEquals(7.0, s.addedKwh, 1e-6); // an hour at 7 kW, counted from the power
        assertEquals(121, s.count); // a point of the curve every 30 s
        v.chgKwh = 9.5; // the car's own count wins
        t.update(v, NOW + 61 * MIN);
        assertEquals(9.5, s.addedKwh, 1e-6);
        v.chgState = 0;
        v.chgKw = 0;
        // tick is cleared so the check below can tell that ending the session set it again.
        s.tick = false;
        // Charger state and power back at 0 end the session. It takes the time of that reading,
        // NOW + 62 min, as its end, and the tracker reports no active session.
        t.update(v, NOW + 62 * MIN);
        assertNull(t.activeSession());
        assertTrue(s.tick && !s.active && s.endTime == NOW + 62 * MIN);
        // In the stored form each pts entry is read as time, percent and kW. last becomes the end
        // time, soc0 the start percent, kwh the added energy and on the active flag.
        ChargeSession back = ChargeSession.parse("{\"v\":1,\"start\":1,\"last\":5,\"step\":30000,\"soc0\":40,\"kwh\":9.5,\"on\":false,"
                + "\"pts\":[[1,40,7],[5,41.5,6.5]]}");
        assertEquals(2, back.count);
        assertEquals(41.5f, back.socPct[1], 0);
        assertEquals(6.5f, back.powerKw[1], 0);
        assertTrue(back.addedKwh == 9.5 && back.startSoc == 40 && back.endTime == 5 && !back.active);
        // Cost is energy times price: 9.5 kWh at 0.9 per kWh is 8.55.
        assertEquals(9.5 * 0.9, Pricing.cost(back.addedKwh, 0.9), 1e-9);
    }

    @Test
    public void nowCardState() throws Exception {
        // Each step adds one input and shows which one then decides. Some checks go through
        // StateOrdinals.indexOf and some compare the code itself.
        HomeState s = new HomeState();
        s.nowMs = NOW;
        assertEquals(-1, StateOrdinals.indexOf(NowCard.stateOf(s)));
        s.snapshot = new BydVehicle.Snapshot();
        s.snapshot.socPct = 15;
        assertEquals(5, StateOrdinals.indexOf(NowCard.stateOf(s))); // low battery
        s.tripJson = new JSONObject().put("trips", new org.json.JSONArray()
                .put(new JSONObject().put("start", NOW - 30 * MIN).put("min", 25).put("km", 12.5)));
        assertEquals(4, StateOrdinals.indexOf(NowCard.stateOf(s))); // ended 5 min ago
        // Twenty minutes on, the trip ended 25 min ago, too long ago to show, and the low battery
        // returns.
        s.nowMs = NOW + 20 * MIN;
        assertEquals(5, StateOrdinals.indexOf(NowCard.stateOf(s)));
        s.suggestionJson = new JSONObject().put("name", "Casa").put("to", "home");
        assertEquals(4, NowCard.stateOf(s)); // the banner's suggestion code
        s.details = new BydDetails.Values();
        s.details.chgGun = 2;
        // A plugged gun takes over from the suggestion. Charging, and then moving, take over in
        // turn.
        assertEquals(2, StateOrdinals.indexOf(NowCard.stateOf(s))); // plugged
        s.details.chgState = 2;
        assertEquals(2, NowCard.stateOf(s)); // the banner's charging code
        s.moving = true;
        assertEquals(0, StateOrdinals.indexOf(NowCard.stateOf(s)));
        // The pt-BR locale sets the money format: the 8.55 cost prints with a decimal comma and
        // the real sign.
        NowCard m = new NowCard(new UiKit(ctx, Theme.load(ctx, true), new Locale("pt", "BR")), ctx);
        assertEquals("R$ 8,55", m.formatCost(Pricing.cost(9.5, 0.9)));
        assertEquals("15%", m.statusLine(s));
        // 125 min is 2 h and 5 min, with the minutes padded to two digits.
        assertEquals("2 h 05 min", NowCard.formatMinutes(125));
    }

    @Test
    public void climateCommandsReachTheCar() {
        // getInstance throws a SecurityException unless the context holds the car read permission;
        // the bypass context passes that check.
        BYDAutoAcDevice ac = BYDAutoAcDevice.getInstance(new BydVehicle.PermissionBypassContext(ctx));
        // Index 1 is the setpoint that tempL changes below; 33 puts it at the top of the range.
        ac.temprature[1] = 33;
        ac.acStartState = 0;
        ClimateController c = new ClimateController(new CarDevices(ctx));
        // Sending ac while the AC is off switches it on. ac stays the pending target until a read
        // shows that the car has reached it.
        c.send("ac", 0);
        assertEquals(1, ac.acStartState);
        assertEquals("ac", ClimateTarget.current());
        assertEquals(1, c.read().ac);
        assertNull(ClimateTarget.current()); // the car shows it: no target left
        c.send("tempL", 1);
        assertEquals(33, ac.temprature[1]); // the top of the range
        // From 33, a step of -2 gives 31.
        c.send("tempL", -2);
        assertEquals(31.0, c.read().tempLeft, 0);
        assertEquals("31\u00b0", ClimateController.formatTemp(31));
        // The AC device is one shared instance and the target is static, so both are reset for
        // later tests.
        ac.acStartState = 0;
        ac.temprature[1] = 0;
        ClimateTarget.target = null;
    }
}
