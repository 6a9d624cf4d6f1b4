/*
 * Drives HomeProvider through ContentResolver.call on the home authority, with GPS fixes fed into
 * the shadow LocationManager and, for two tests, NavApp registered as a provider. Each call then
 * idles NavHub's handler looper, so work the call posted has run before the answer is checked.
 * NavHub keeps one instance per process, so newHub clears it by reflection and builds a fresh one
 * on this test's application and the "evsound" preferences. The trips test also starts
 * EngineService and advances its looper, producing a drive that HomeProvider reports live and then
 * as saved.
 */
package com.fenrilor.evsoundbyd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.bydauto.engine.BYDAutoEngineDevice;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import com.fenrilor.evsoundbyd.data.BydVehicle;

import java.time.Duration;

import navapp.NavApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import q.NavHub;

/** HomeProvider's nav, go, stop, suggest, watch/mapjpeg, tripc and trips, on the stand-in car, GPS and navigation app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeNavTripsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = ctx.getSharedPreferences("evsound", 0);
    private NavHub n;

    @Before
    public void newHub() throws Exception {             // one per process: a new one for each test's app
        java.lang.reflect.Field f = NavHub.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Nulled so that NavHub.get below builds a new hub instead of returning the previous
        // test's.
        f.set(null, null);
        n = NavHub.get(ctx, sp);
    }

    private Bundle call(String method, String arg, Bundle extras) {
        Bundle b = ctx.getContentResolver().call(Uri.parse("content://com.fenrilor.evsoundbyd.home"), method, arg, extras);
        // Runs what the call posted to the hub's thread before the test reads the result.
        shadowOf(n.handler.getLooper()).idle();
        return b;
    }

    private JSONObject json(String method) throws Exception {
        // For methods whose answer is a JSON string under "json".
        return new JSONObject(call(method, null, null).getString("json"));
    }

    private void gps(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    private void go(String name) {
        Bundle b = new Bundle();
        // The destination is roughly 9 km in a straight line from the -23.55, -46.63 fix the tests
        // start at.
        b.putDouble("lat", -23.60);
        b.putDouble("lon", -46.70);
        b.putString("name", name);
        call("go", null, b);
    }

    @Test
    public void goShowsTheRouteAndPlacesFeedTheSuggestion() throws Exception {
        // Registers NavApp under its authority so the hub can route through it.
        Robolectric.buildContentProvider(NavApp.class).create(NavApp.AUTHORITY);
        gps(-23.55, -46.63);
        for (int i = 0; i < 3; i++) {
            go("Casa");
            JSONObject j = json("nav");
            assertTrue(j.getBoolean("on"));
            assertEquals("Casa", j.getString("name"));
            // NavApp.guiding holds the destination name while a route runs and is null after stop.
            assertEquals("Casa", NavApp.guiding);
            assertTrue(j.getInt("m") > 10_000);
            // etaTxt is a clock time such as 08:45; leftTxt ends in " min".
            assertTrue(j.getString("etaTxt").matches("\\d\\d:\\d\\d"));
            assertTrue(j.getString("leftTxt").endsWith(" min"));
            call("stop", null, null);
        }
        assertFalse(json("nav").getBoolean("on"));
        assertNull(NavApp.guiding);
        // The same place, chosen three times, is counted once with n = 3.
        assertEquals(3, new JSONArray(call("nav", null, null).getString("places")).getJSONObject(0).getInt("n"));
        // With NavApp's delay raised, the suggestion below is expected to report traffic.
        NavApp.delay = 1.5;
        n.lastGoTime = 0;
        call("suggest", "1", null);
        JSONObject s = new JSONObject(call("nav", null, null).getString("sugg"));
        // The place visited three times is suggested as "home", with more than a minute's trip.
        assertEquals("home", s.getString("to"));
        assertTrue(s.getInt("secs") > 60 && s.getBoolean("traffic"));
        // About 15 m from the destination, which counts as already there: no suggestion.
        gps(-23.6001, -46.7001);
        call("suggest", "0", null);                      // already there: none
        assertEquals("", call("nav", null, null).getString("sugg"));
        go("Casa");                                       // arriving ends the route
        assertFalse(json("nav").getBoolean("on"));
    }

    @Test
    public void theMapIsDrawnWhileTheHomeWatchesWithPro() throws Exception {
        Robolectric.buildContentProvider(NavApp.class).create(NavApp.AUTHORITY);
        gps(-23.55, -46.63);
        // Watching starts, but without the PRO licence no map image is made.
        call("watch", "1", null);
        assertFalse(call("mapjpeg", null, null).getBoolean("ready"));   // no PRO
        java.lang.reflect.Field f = l.LocaleStrings.class.getDeclaredField("verifiedLicence");
        f.setAccessible(true);
        // Gives the app a licence by reflection; the finally block clears it and stops watching,
        // since both would carry into other tests.
        f.set(null, "test");
        try {
            // Six seconds on the hub's thread lets the map be drawn.
            shadowOf(n.handler.getLooper()).idleFor(Duration.ofSeconds(6));
            Bundle b = call("mapjpeg", null, null);
            assertTrue(b.getBoolean("ready") && !b.getBoolean("local"));
            // 0xD8 is the second byte of the JPEG start-of-image marker.
            assertEquals((byte) 0xD8, b.getByteArray("jpeg")[1]);
        } finally {
            f.set(null, null);
            call("watch", "0", null);
        }
    }

    @Test
    public void aDriveShowsInTripcThenInTrips() throws Exception {
        Context car = new BydVehicle.PermissionBypassContext(ctx);
        // Price per kWh, used for the trip cost below.
        sp.edit().putFloat("kwh_price", 0.8f).commit();
        // Before any drive the trips list is not ready.
        assertFalse(json("trips").getBoolean("ready"));
        // The drive starts at 80 % battery, which becomes the trip's c0.
        BYDAutoStatisticDevice.getInstance(car).elecPercentageValue = 80;
        ServiceController<EngineService> c = Robolectric.buildService(EngineService.class).create().startCommand(0, 1);
        EngineService svc = c.get();
        BYDAutoGearboxDevice.getInstance(car).gearboxAutoModeType = 4;
        BYDAutoEngineDevice.getInstance(car).enginePower = 18;
        BYDAutoSpeedDevice.getInstance(car).setCurrentSpeed(72);
        // 72 km/h for 60 s is 72 / 60 = 1.2 km.
        shadowOf(svc.handler.getLooper()).idleFor(Duration.ofSeconds(60));
        JSONObject t = json("tripc");
        assertTrue(t.getBoolean("on"));
        assertEquals(1.2, t.getDouble("km"), 0.05);     // 72 km/h for a minute
        // 18 kW for an hour at 72 km/h covers 72 km, so 18 / 72 × 100 = 25 kWh per 100 km.
        assertEquals(25, t.getDouble("p100"), 1);        // 18 kW at 72 km/h
        // While the car still moves, no trip is saved yet.
        assertEquals(0, json("trips").getJSONArray("trips").length());
        // Stopping at 79 % in gear mode 3, then one more second, closes and saves the trip.
        BYDAutoStatisticDevice.getInstance(car).elecPercentageValue = 79;
        BYDAutoSpeedDevice.getInstance(car).setCurrentSpeed(0);
        BYDAutoGearboxDevice.getInstance(car).gearboxAutoModeType = 3;
        shadowOf(svc.handler.getLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject all = json("trips");
        JSONObject trip = all.getJSONArray("trips").getJSONObject(0);
        assertEquals(1, all.getJSONObject("totals").getInt("n"));
        assertEquals(80, trip.getInt("c0"));
        assertEquals(79, trip.getInt("c1"));
        // One minute at 18 kW is 0.3 kWh; at 0.8 per kWh that is 0.24.
        assertEquals(0.24, trip.getDouble("cost"), 0.01);
        assertEquals(trip.getDouble("km"), all.getJSONObject("live").getDouble("km"), 0.05);
        c.destroy();                                   // without the engine: what was saved
        // Exact equality: once the engine service is gone, tripc shows the saved trip's distance.
        assertEquals(trip.getDouble("km"), json("tripc").getDouble("km"), 0);
        assertEquals(trip.getDouble("km"), json("trips").getJSONArray("trips").getJSONObject(0).getDouble("km"), 0);
    }
}
