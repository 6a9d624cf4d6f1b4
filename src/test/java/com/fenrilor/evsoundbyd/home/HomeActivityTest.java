/*
 * Builds HomeActivity with Robolectric on a 960×540 dp landscape screen, after setting car device
 * fields through BydVehicle.PermissionBypassContext. It then drives the home as a user or the
 * shell would: taps found by text, Back, broadcasts to HomeShotReceiver, drag events and activity
 * results. After each action idle() drains the executor, the worker looper and the main looper in
 * that order, so whatever an action queued has reached the views before the assertions. Static
 * state shared across tests, such as car device fields, Theme.lightOverride and CaptureState, is
 * reset where a test changes it. install() registers launcher activities for the app grid, folder,
 * Waze and music tests.
 */
package com.fenrilor.evsoundbyd.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.bydauto.ac.BYDAutoAcDevice;
import android.hardware.bydauto.charging.BYDAutoChargingDevice;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import com.fenrilor.evsoundbyd.MediaWatch;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import com.fenrilor.evsoundbyd.nav.AppMirrorActivity;
import com.fenrilor.evsoundbyd.nav.ProjectionGrantActivity;
import core.DragPayload;
import java.io.ByteArrayInputStream;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import q.CaptureState;
import q.MirrorEngine;

/** The home as the system starts it: built from the car, its panels, Back, the wallpaper picker, the shell's commands. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class HomeActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    HomeActivity home() {
        // parked: the car stand-in keeps what other tests set
        android.hardware.bydauto.speed.BYDAutoSpeedDevice.getInstance(new BydVehicle.PermissionBypassContext(app)).setCurrentSpeed(0);
        // setup() runs create, start and resume, and idle() then lets the first loads finish.
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(a);
        return a;
    }

    /** The executor's tasks (the apps' loading, a real thread), the worker's queue, then the main thread's. */
    static void idle(HomeActivity a) {
        try {
            // get() blocks until this empty task has run; a shut-down executor is skipped because
            // it would refuse the submit.
            if (!a.executor.isShutdown()) a.executor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The worker looper goes before the main one, so results it posts to the main thread run
        // in the same idle.
        shadowOf(a.workerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHomeIsBuiltAndFilledFromTheCar() {
        BYDAutoStatisticDevice.getInstance(new BydVehicle.PermissionBypassContext(app)).elecPercentageValue = 64;
        HomeActivity a = home();
        assertSame(a, HomeActivity.instance);
        // true asks for a full load; the idle after it lets the car reading reach vehicleSnapshot,
        // bydValues and socText.
        a.loadData(true);
        idle(a);
        assertEquals(64.0, a.vehicleSnapshot.socPct, 0.01);
        assertNotNull(a.bydValues);
        assertTrue(String.valueOf(a.socText.getText()).startsWith("64"));
        // a charge: the session starts with the reading and is kept in the home file
        BYDAutoChargingDevice chg = BYDAutoChargingDevice.getInstance(new BydVehicle.PermissionBypassContext(app));
        chg.chargerWorkState = 2;
        // Reset before the load whose charge session is then checked in the "home" prefs.
        a.chargeSavedAt = 0;
        a.loadData(true);
        idle(a);
        // Cleared right away because the device keeps its fields, which would leave later tests
        // charging.
        chg.chargerWorkState = 0;
        assertTrue(a.chargeSession.active);
        assertTrue(app.getSharedPreferences("home", 0).getString("charge", "").contains("64"));
    }

    @Test
    public void whileNavigatingTheMapCardsRouteBarShowsTheRouteAndOpensTheNavApp() {
        install(q.NavHub.APP);
        HomeActivity a = home();
        BYDAutoStatisticDevice.getInstance(new BydVehicle.PermissionBypassContext(app)).elecPercentageValue = 64;
        android.hardware.bydauto.speed.BYDAutoSpeedDevice.getInstance(new BydVehicle.PermissionBypassContext(app)).setCurrentSpeed(40);
        q.NavHub hub = q.NavHub.get(app, app.getSharedPreferences("evsound", 0));
        // navJson is what the home reads for the route: destination name and remaining text fill
        // the route bar.
        hub.navJson = "{\"on\":true,\"name\":\"Casa\",\"leftTxt\":\"12 km · 16 min\"}";
        a.loadData(false);
        idle(a);
        assertEquals(View.VISIBLE, a.mapIndicator.getVisibility());
        assertEquals("Casa 12 km · 16 min 64% 40 km/h", a.titleText.getText() + " " + a.routeLeftText.getText() + " "
                + a.batteryText.getText() + " " + a.speedText.getText());
        // Tapping the destination must open the navigation app's package.
        click(a.bottomBar, "Casa");
        assertEquals(q.NavHub.APP, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        // With navigation off, both the route bar and the map indicator go away.
        hub.navJson = "{\"on\":false}";        // arrived
        a.loadData(false);
        idle(a);
        assertEquals(View.GONE, a.bottomBar.getVisibility());
        assertEquals(View.GONE, a.mapIndicator.getVisibility());
    }

    @Test
    public void backClosesTheTopmostPanelAndHomeClosesThemAll() {
        // A rear window set 45% open shows as "Open 45%" once the car controls card is on the
        // home.
        android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice.getInstance(new BydVehicle.PermissionBypassContext(app)).windowOpenPercent[3] = 45;
        HomeActivity a = home();
        click(a.getWindow().getDecorView(), "Edit the home screen");
        // The editor sequence swaps the first card for car controls and saves it.
        for (String b : new String[] {"Change", "Car controls", "Done"}) click(a.drawerPanel, b);
        idle(a);
        assertNotNull(find(a.getWindow().getDecorView(), "Open 45%"));   // the car controls card's Windows tile
        a.showQuickPanel();
        click(a.getWindow().getDecorView(), "Windows");
        idle(a);
        assertEquals(View.VISIBLE, a.carControls.layer.getVisibility());
        click(a.carControls.layer, "Close all");
        idle(a);
        // Two idles, because the quick panel rereads its tiles only after the card has.
        idle(a);   // the quick panel's tiles read again after the card's
        assertNull(find(a.getWindow().getDecorView(), "Open 45%"));
        // Back closes only the topmost panel: the car controls layer, while the quick panel stays
        // open.
        a.onBackPressed();
        assertEquals(View.GONE, a.carControls.layer.getVisibility());
        assertTrue(a.quickPanel.open);
        a.showAppsPanel(true);
        a.showCarFunctions(true);
        // Back here closes car functions but leaves the apps panel beneath it.
        a.onBackPressed();
        assertEquals(View.GONE, a.carFunctionsFrame.getVisibility());
        assertEquals(View.VISIBLE, a.appsPanel.getVisibility());
        a.showBackToBydDialog(true);
        // The home action closes every panel at once, and a further Back must not finish the home.
        a.handleAction("home", 0);
        assertEquals(View.GONE, a.appsPanel.getVisibility());
        assertEquals(View.GONE, a.backPanel.getVisibility());
        a.onBackPressed();
        assertFalse(a.isFinishing());
    }

    @Test
    public void thePickedWallpaperIsKeptInFilesAndShown() throws Exception {
        HomeActivity a = home();
        Uri picked = Uri.parse("content://pics/1");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = gallery.activityInfo.name = "gallery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), gallery);
        assertTrue(a.openImagePicker());
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picked stream's three bytes are copied to files/wallpaper, and settings.wallpaper
        // holds that path.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        idle(a);
        File f = new File(a.getFilesDir(), "wallpaper");
        assertEquals(3, f.length());
        assertEquals(f.getPath(), a.settings.wallpaper);
    }

    @Test
    public void theShellsCommandsReachTheHome() {
        HomeActivity a = home();
        HomeShotReceiver r = new HomeShotReceiver();
        // The receiver reads the command from the "cmd" extra and its argument from "arg".
        r.onReceive(app, new Intent().putExtra("cmd", "moving").putExtra("arg", "on"));
        idle(a);
        assertTrue(a.moving);
        r.onReceive(app, new Intent().putExtra("cmd", "dark"));
        idle(a);
        assertFalse(a.theme.light);
        // Theme.lightOverride is static; clearing it keeps the dark command from carrying into
        // later tests.
        launcher.Theme.lightOverride = null;
        // With no command the receiver writes home.png to the external files dir.
        r.onReceive(app, new Intent());
        idle(a);
        assertTrue(new File(app.getExternalFilesDir(null), "home.png").length() > 0);
    }

    /** The shown view with that text or description, clicked as a tap does (its first parent that takes clicks). */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Depth-first search for the first view whose text or content description equals text; a view
     * that is not VISIBLE hides its whole subtree. A null description compares as "null".
     */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) || text.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void theEditorChangesACardOnlyOnDone() {
        HomeActivity a = home();
        View root = a.getWindow().getDecorView();
        // Cancel first, to show it leaves card a1 as "car"; then Done, which makes it "climate".
        for (String last : new String[] {"Cancel", "Done"}) {
            assertEquals("car", a.settings.page(0).section("a1"));
            click(root, "Edit the home screen");
            for (String b : new String[] {"Change", "Climate", last}) click(a.drawerPanel, b);
            idle(a);
        }
        assertEquals("climate", a.settings.page(0).section("a1"));
        // A fresh home reads the same section back, so Done persisted it.
        assertEquals("climate", home().settings.page(0).section("a1"));
    }

    @Test
    public void theEditorEditsThePinnedRowWhoseStepperStepsTheCarsSetpoint() {
        BYDAutoAcDevice ac = BYDAutoAcDevice.getInstance(new BydVehicle.PermissionBypassContext(app));
        ac.temprature[1] = 22;
        HomeActivity a = home();
        click(a.getWindow().getDecorView(), "Edit the home screen");
        // Replaces a pinned shortcut with the driver temperature stepper.
        for (String b : new String[] {"Remove", "Add shortcut", "Driver temp.", "Done"}) click(a.drawerPanel, b);
        idle(a);
        click(a.getWindow().getDecorView(), "Driver temp. +");
        idle(a);
        // The stepper writes the setpoint straight to the AC device: 22 + 1 = 23.
        assertEquals(23, ac.temprature[1]);
        // The new row, read by a fresh home, ends with tempL.
        assertEquals("[climate, quickPanel, allApps, evsound, tempL]", String.valueOf(home().settings.row));
    }

    @Test
    public void anAppInstalledWhileTheSheetIsClosedShowsWhenItReopens() throws Exception {
        HomeActivity a = home();
        View root = a.getWindow().getDecorView();
        click(root, "All apps");
        click(root, "Close");
        install("com.waze");
        // The package is installed while the sheet is closed; two idles let the broadcast's reload
        // finish before the sheet reopens.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.waze")));
        idle(a);
        idle(a);
        click(root, "All apps");
        // The installed activity has no label, so the sheet shows its class name.
        assertNotNull(find(a.appsPanel, "com.waze.Main"));
    }

    @Test
    public void theAppsSheetCyclesItsGridAndArrangeAddsAndRemovesPages() {
        HomeActivity a = home();
        View root = a.getWindow().getDecorView();
        click(root, "All apps");
        // One tap moves the grid from 8×4 to the next size, 10×5.
        click(root, "Grid 8×4");
        idle(a);
        assertNotNull(find(root, "Grid 10×5"));
        click(root, "Close");
        int pages = a.settings.pages.size();
        // Arrange mode offers Page and Remove page, each adding or removing one page; Done must
        // leave dragging off.
        a.setArrangeMode(true);
        click(root, "Page");
        idle(a);
        assertEquals(pages + 1, a.settings.pages.size());
        click(root, "Remove page");
        idle(a);
        assertEquals(pages, a.settings.pages.size());
        click(root, "Done");
        idle(a);
        assertFalse(a.dragEnabled);
    }

    @Test
    public void theClimateTileSwitchesTheCarsAcAndTheHomeReadsItBack() {
        BYDAutoAcDevice ac = BYDAutoAcDevice.getInstance(new BydVehicle.PermissionBypassContext(app));
        ac.acStartState = 0;
        HomeActivity a = home();
        // The climate card with its A/C tile is on page 1.
        a.setPage(1);
        idle(a);
        click(a.getWindow().getDecorView(), "A/C");
        idle(a);
        // The tap switches the AC on the device itself, and the next full load reads that back
        // into climateState.
        assertEquals(1, ac.acStartState);
        a.loadData(true);
        idle(a);
        assertEquals(1, a.climateState.ac);
    }

    @Test
    public void theWazePollRunsOnlyWhileTheHomeIsInFront() {
        // The controller is kept, unlike with home(), so the test can pause and resume the home.
        org.robolectric.android.controller.ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity a = c.get();
        click(a.getWindow().getDecorView(), "Edit the home screen");
        for (String b : new String[] {"Change", "Waze", "Done"}) click(a.drawerPanel, b);
        idle(a);
        c.pause();
        // Pausing the activity stops the card's polling and resuming restarts it.
        assertFalse(a.carControls.polling);
        c.resume();
        assertTrue(a.carControls.polling);
    }

    @Test
    public void theWazeCardShowsWazeFromTheMirrorDisplayAndATapOpensTheMirrorView() {
        install("com.waze");
        ProjectionGrantActivity g = Robolectric.buildActivity(ProjectionGrantActivity.class).setup().get();
        // Granting capture through ProjectionGrantActivity lets the mirror display exist before
        // the home builds the Waze card.
        shadowOf(g).receiveResult(shadowOf(g).getNextStartedActivityForResult().intent, Activity.RESULT_OK, system.CaptureToken.grant());
        HomeActivity a = home();
        click(a.getWindow().getDecorView(), "Edit the home screen");
        for (String b : new String[] {"Change", "Waze", "Done"}) click(a.drawerPanel, b);
        idle(a);
        shadowOf(app).clearNextStartedActivities();
        click(a.getWindow().getDecorView(), "Open here");
        idle(a);
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.waze", opened.intent.getComponent().getPackageName());
        // "Open here" launches Waze onto the mirror display, whose id comes in the launch options.
        assertEquals(MirrorEngine.displayId(), opened.options.getInt("android.activity.launchDisplayId"));
        // The frame is set under CaptureState's lock.
        synchronized (CaptureState.class) {
            CaptureState.frame = android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888);   // the display's frame
        }
        // 500 ms on the worker looper reaches the card's next frame check, which shows the frame
        // and hides the overlay.
        shadowOf(a.workerThread.getLooper()).idleFor(java.time.Duration.ofMillis(500));   // the card's next look
        idle(a);
        assertNotNull(a.carControls.wazePreview.getDrawable());
        assertEquals(View.GONE, a.carControls.wazeOverlay.getVisibility());
        ((View) a.carControls.wazePreview.getParent()).performClick();
        assertEquals(AppMirrorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Stopping the projection removes the mirror display; its handler runs the teardown, and 2
        // s on the worker reaches the next poll, which clears the preview and brings back the
        // overlay.
        MirrorEngine.projection.stop();   // the mirror display gone
        shadowOf(MirrorEngine.handler().getLooper()).idle();
        shadowOf(a.workerThread.getLooper()).idleFor(java.time.Duration.ofSeconds(2));   // the next poll
        idle(a);
        assertNull(a.carControls.wazePreview.getDrawable());
        assertEquals(View.VISIBLE, a.carControls.wazeOverlay.getVisibility());
        // CaptureState is static, so its frame is cleared for later tests.
        CaptureState.clear();
    }

    /**
     * Registers pkg/pkg.Main with a MAIN/LAUNCHER filter so the home's app queries list it;
     * flattenToString of the result is the form folders store.
     */
    static ComponentName install(String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
        return c;
    }

    @Test
    public void aFolderOpensIsRenamedAndUngroupedIntoTheGrid() {
        String w = install("com.waze").flattenToString(), s = install("com.spotify").flattenToString();
        app.getSharedPreferences("home", 0).edit().putString("folders",
                "{\"list\":[{\"id\":\"f1\",\"name\":\"Rua\",\"items\":[\"" + w + "\",\"" + s + "\"]}]}").commit();
        HomeActivity a = home();
        // The "folders" command opens the stored folder; its header holds the name field first and
        // the ungroup button second.
        new HomeShotReceiver().onReceive(app, new Intent().putExtra("cmd", "folders"));
        idle(a);
        ViewGroup header = (ViewGroup) ((ViewGroup) a.folderOverlay.getChildAt(0)).getChildAt(0);
        EditText name = (EditText) header.getChildAt(0);
        assertEquals("Rua", name.getText().toString());
        name.setText("Mapas");
        // IME Done saves the new name into the "folders" prefs.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(a);
        assertTrue(app.getSharedPreferences("home", 0).getString("folders", "").contains("Mapas"));
        header = (ViewGroup) ((ViewGroup) a.folderOverlay.getChildAt(0)).getChildAt(0);
        // Ungrouping puts the apps back in the grid, closes the overlay and removes the folder
        // from memory and prefs.
        header.getChildAt(1).performClick();
        idle(a);
        assertNull(a.folderOverlay);
        assertTrue(a.folderStore.folders.isEmpty());
        assertFalse(app.getSharedPreferences("home", 0).getString("folders", "").contains("Mapas"));
    }

    @Test
    public void anAppDroppedOnAnotherMakesAFolderAndDraggedOutOfItEndsIt() {
        String w = install("com.waze").flattenToString(), s = install("com.spotify").flattenToString();
        HomeActivity a = home();
        // Dropping w onto tile s makes a folder with the target first: [s, w].
        a.handleTileDrag(new View(app), DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, new DragPayload(w, null), null, null, null, null, false), s, null);
        assertEquals(java.util.List.of(s, w), a.folderStore.folders.get(0).items);
        new HomeShotReceiver().onReceive(app, new Intent().putExtra("cmd", "folders"));
        idle(a);
        // out of the open folder: with one app left the folder ends, and the grid is rebuilt without it
        DragPayload out = new DragPayload(w, a.folderStore.folders.get(0).id);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP})
            a.folderOverlay.dispatchDragEvent(DragEvent.obtain(action, 1, 1, 0, 0, 0, out, null, null, null, null, false));
        idle(a);
        // With one app left the folder ends and the open folder is forgotten.
        assertTrue(a.folderStore.folders.isEmpty());
        assertNull(a.openFolderId);
    }

    @Test
    public void theMusicCardShowsWhatAnotherAppPlays() {
        install("com.spotify");
        MediaController m = new MediaController(app, new MediaSession(app, "t").getSessionToken());
        shadowOf(m).setPackageName("com.spotify");
        shadowOf(m).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist").build());
        shadowOf(m).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        // The session manager returns this playing controller, and MediaWatch picks it up when its
        // listener connects.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(m);
        MediaWatch w = Robolectric.buildService(MediaWatch.class).create().get();
        w.onListenerConnected();
        HomeActivity a = home();
        a.loadData(true);
        idle(a);
        // The watcher is destroyed after the load, once the card has taken the title, artist and
        // package.
        w.onDestroy();
        assertEquals("Song", a.trackTitle.getText().toString());
        assertEquals("Artist", a.trackArtist.getText().toString());
        assertEquals("com.spotify", a.mediaPackage);
    }

    @Test
    public void thePreviewIsNotTheShellsHomeAndBackClosesIt() {
        // Cleared first so the check proves the preview never registers itself as the home.
        HomeActivity.instance = null;
        HomePreviewActivity p = Robolectric.buildActivity(HomePreviewActivity.class).setup().get();
        assertNull(HomeActivity.instance);
        // Back in the preview finishes it, while Back in the home never does.
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }
}
