/*
 * Drives the screen-mirroring flow under Robolectric. A grant activity hands a capture token to
 * MirrorEngine, which keeps one session and virtual display across grants. AppMirrorActivity then
 * opens an app on that display and forwards touches as input commands. grant() has to run before
 * any display or launch check, since the display id is positive only once a token has been
 * accepted. The engine, capture state and touch target are static, so each test relies on the
 * reset that follows it.
 */
package com.fenrilor.evsoundbyd.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjection;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import l.MirrorLauncher;
import l.TouchSink;
import q.CaptureState;
import q.MirrorEngine;
import q.SessionCleaner;
import system.CaptureToken;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    /**
     * These are static fields, so they are cleared after each test; otherwise a session, token or
     * fake TouchSink from one test would still be set when the next one starts.
     */
    @After
    public void reset() {
        SessionCleaner.stop();
        MirrorEngine.projection = CaptureState.projection = null;
        AppMirrorActivity.touchTarget = null;
    }

    /**
     * Runs the whole grant round trip. setup() takes the activity through create, start and
     * resume, where it is expected to ask for the projection with request code 7301. The test then
     * answers RESULT_OK with a token from CaptureToken.grant() and expects the activity to finish,
     * leaving the new projection in MirrorEngine.
     */
    private static MediaProjection grant() {
        ActivityController<ProjectionGrantActivity> c = Robolectric.buildActivity(ProjectionGrantActivity.class).setup();
        ShadowActivity.IntentForResult asked = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(7301, asked.requestCode);
        shadowOf(c.get()).receiveResult(asked.intent, Activity.RESULT_OK, CaptureToken.grant());
        assertTrue(c.get().isFinishing());
        return MirrorEngine.projection;
    }

    /**
     * Idling the looper of the engine's handler runs the work queued there, so the caller's
     * assertions see the state after the stop has been handled.
     */
    private static void stop(MediaProjection p) {
        p.stop();
        shadowOf(MirrorEngine.handler().getLooper()).idle();
    }

    @Test
    public void grantKeepsTheTokenAndStartsTheSessionWhichEndsWithItsOwnToken() {
        MediaProjection first = grant();
        assertNotNull(first);
        assertSame(first, CaptureState.projection);
        // A positive id means a virtual display exists; -1 is expected once no token is left.
        int id = MirrorEngine.displayId();
        assertTrue(id > 0);
        // A second grant must not create a new display: the session keeps the same id while the
        // token it tracks becomes the second one.
        MediaProjection second = grant();
        assertEquals(id, MirrorEngine.displayId());
        // Stopping the older token leaves the session running, since CaptureState now points at
        // the newer token; stopping that one clears the projection and returns the id to -1.
        stop(first);
        assertSame(second, CaptureState.projection);
        assertEquals(id, MirrorEngine.displayId());
        stop(second);
        assertEquals(null, MirrorEngine.projection);
        assertEquals(-1, MirrorEngine.displayId());
    }

    @Test
    public void mirrorOpensTheAppOnItsDisplayPassesTouchesAndBackEndsIt() throws Exception {
        grant();
        int id = MirrorEngine.displayId();
        CountDownLatch ready = new CountDownLatch(1);
        List<String> sent = new ArrayList<>();
        // The fake sink records commands instead of sending them, and opens the latch when the
        // session starts it with the display id, so the test can wait for that before touching.
        AppMirrorActivity.touchTarget = new TouchSink() {
            @Override public void start(int displayId) { ready.countDown(); }
            @Override protected void send(String command) { sent.add(command); }
        };
        // With the zh qualifier the back button's text comes from the Chinese resources, which the
        // assertion compares with the escaped string.
        RuntimeEnvironment.setQualifiers("zh");
        ActivityController<AppMirrorActivity> c = Robolectric.buildActivity(AppMirrorActivity.class,
                new Intent().putExtra("central_display_app", "com.example.maps")).setup();
        AppMirrorActivity a = c.get();
        assertEquals("\u25c0 \u8fd4\u56de\u4eea\u8868\u76d8", a.backButton.getText().toString());
        // The app is expected to be started for result, aimed at its package and placed on the
        // virtual display through the launchDisplayId entry of the start options.
        ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.example.maps", opened.intent.getPackage());
        assertEquals(id, opened.options.getInt("android.activity.launchDisplayId"));

        // The test waits up to 5 s for the sink to be started; false here means start never came.
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        // Handing the view an 800 by 400 surface resizes the session's display to match, which
        // getRealSize reads back.
        a.onSurfaceTextureAvailable(new SurfaceTexture(false), 800, 400);
        Point size = new Point();
        MirrorEngine.session.getDisplay().getRealSize(size);
        assertEquals(new Point(800, 400), size);
        // A DOWN at (120, 60) on the view is expected as exactly one command naming the mirror
        // display with the same coordinates; with display id 5 it would read input -d 5
        // motionevent DOWN 120 60.
        a.mirrorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 60, 0));
        assertEquals(List.of("input -d " + id + " motionevent DOWN 120 60"), sent);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // as the system refuses an app not installed
        // The launcher must absorb the refusal: the call throws nothing, and no activity is
        // started for the unknown package.
        MirrorLauncher.launch(a, "com.unknown.app");
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Back finishes the activity, and taking it through pause, stop and destroy ends the
        // session, which the -1 display id confirms.
        a.backButton.performClick();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        assertEquals(-1, MirrorEngine.displayId());
    }
}
