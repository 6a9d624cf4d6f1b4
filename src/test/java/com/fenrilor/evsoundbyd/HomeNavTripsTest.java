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

import com.fenrilor.evsoundbyd.data.BydVehicle;

import java.time.Duration;
import java.time.ZoneId;

import l.SuggestTask;
import l.TripTracker;
import m.TripFormatter;
import navapp.NavApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import p.TripSegmentLog;
import q.GoTask;
import q.JpegCache;
import q.MapTiles;
import q.NavHub;

/** HomeProvider's nav, go, stop, suggest, mapjpeg, tripc and trips, on the stand-in car, GPS and navigation app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeNavTripsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = ctx.getSharedPreferences("evsound", 0);

    private void gps(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    @Test
    public void goShowsTheRouteAndPlacesFeedTheSuggestion() throws Exception {
        Robolectric.buildContentProvider(NavApp.class).create(NavApp.AUTHORITY);
        gps(-23.55, -46.63);
        NavHub n = NavHub.get(ctx, sp);
        for (int i = 0; i < 3; i++) {
            n.handler.post(new GoTask(n, -23.60, -46.70, "Casa", "Rua A", 1));
            shadowOf(n.handler.getLooper()).idle();
            JSONObject j = new JSONObject(n.navJson);
            assertTrue(j.getBoolean("on"));
            assertEquals("Casa", j.getString("name"));
            assertEquals("Casa", NavApp.guiding);
            assertTrue(j.getInt("m") > 10_000);
            assertTrue(j.getString("etaTxt").matches("\\d\\d:\\d\\d"));
            assertTrue(j.getString("leftTxt").endsWith(" min"));
            n.stop();
        }
        assertFalse(new JSONObject(n.navJson).getBoolean("on"));
        assertNull(NavApp.guiding);
        assertEquals(3, new org.json.JSONArray(n.places).getJSONObject(0).getInt("n"));
        NavApp.delay = 1.5;
        n.handler.post(new SuggestTask(n, true, 5));
        shadowOf(n.handler.getLooper()).idle();
        JSONObject s = new JSONObject(n.suggestions);
        assertEquals("home", s.getString("to"));
        assertTrue(s.getInt("secs") > 60 && s.getBoolean("traffic"));
        gps(-23.6001, -46.7001);                       // already there: nothing to suggest
        n.handler.post(new SuggestTask(n, false, 5));
        shadowOf(n.handler.getLooper()).idle();
        assertEquals("", n.suggestions);
        n.handler.post(new GoTask(n, -23.60, -46.70, "Casa", "", 1));   // arriving ends the route
        shadowOf(n.handler.getLooper()).idle();
        assertFalse(new JSONObject(n.navJson).getBoolean("on"));
    }

    @Test
    public void theMapIsDrawnFromTheNavigationAppsTiles() {
        MapTiles.render(ctx, -23.55, -46.63, null);
        assertFalse(MapTiles.isReady());               // no navigation app, no tiles
        Robolectric.buildContentProvider(NavApp.class).create(NavApp.AUTHORITY);
        MapTiles.render(ctx, -23.55, -46.63, new double[] {-23.551, -46.631});
        assertTrue(MapTiles.isReady());
        byte[] jpeg = JpegCache.get("home", null);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void aDriveBecomesTheCurrentTripThenALoggedOne() throws Exception {
        Context car = new BydVehicle.PermissionBypassContext(ctx);
        sp.edit().putFloat("kwh_price", 0.8f).commit();
        BYDAutoStatisticDevice.getInstance(car).elecPercentageValue = 80;
        ServiceController<EngineService> c = Robolectric.buildService(EngineService.class).create().startCommand(0, 1);
        EngineService svc = c.get();
        BYDAutoGearboxDevice.getInstance(car).gearboxAutoModeType = 4;
        BYDAutoEngineDevice.getInstance(car).enginePower = 18;
        BYDAutoSpeedDevice.getInstance(car).setCurrentSpeed(72);
        shadowOf(svc.handler.getLooper()).idleFor(Duration.ofSeconds(60));
        JSONObject t = svc.trips.meter.toJson(android.os.SystemClock.elapsedRealtime());
        assertTrue(t.getBoolean("on"));
        assertEquals(1.2, t.getDouble("km"), 0.05);     // 72 km/h for a minute
        assertEquals(25, t.getDouble("p100"), 1);        // 18 kW at 72 km/h
        BYDAutoStatisticDevice.getInstance(car).elecPercentageValue = 79;
        BYDAutoSpeedDevice.getInstance(car).setCurrentSpeed(0);
        BYDAutoGearboxDevice.getInstance(car).gearboxAutoModeType = 3;
        shadowOf(svc.handler.getLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject all = new JSONObject(TripFormatter.format(svc.trips.stats.trips(), svc.trips.stats.totals(),
            TripTracker.summarize(svc.trips.samples), ZoneId.systemDefault(), System.currentTimeMillis()));
        JSONObject trip = all.getJSONArray("trips").getJSONObject(0);
        assertEquals(1, all.getJSONObject("totals").getInt("n"));
        assertEquals(80, trip.getInt("c0"));
        assertEquals(79, trip.getInt("c1"));
        assertEquals(0.24, trip.getDouble("cost"), 0.01);
        assertEquals(trip.getDouble("km"), all.getJSONObject("live").getDouble("km"), 0.05);
        c.destroy();                                   // without the engine: what was saved
        TripSegmentLog saved = new TripSegmentLog();
        saved.load(sp.getString("trip_meter", ""));
        assertEquals(trip.getDouble("km"), saved.toJson(0).getDouble("km"), 0);
        assertEquals(trip.getDouble("km"), new JSONObject(TripTracker.loadJson(ctx, sp))
            .getJSONArray("trips").getJSONObject(0).getDouble("km"), 0);
    }
}
