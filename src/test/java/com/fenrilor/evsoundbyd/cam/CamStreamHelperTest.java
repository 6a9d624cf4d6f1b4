/*
 * Runs CamStreamHelper as a separate process against a temporary folder that plays the head unit.
 * CamAppPeer serves the app's end on a thread and collects every line it logs. The stream tests
 * check the order of a session: greeting, thumbnails, a cropped frame, then the end summary and
 * the close. The helper must reach the app over a local socket when one is named and over TCP
 * otherwise. The last test drives CameraState.check directly with fixed timestamps and checks the
 * codes it returns.
 */
package com.fenrilor.evsoundbyd.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenrilor.evsoundbyd.AppProcess;

import camera.CameraState;
import camera.GearMode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import peer.CamAppPeer;

public class CamStreamHelperTest {
    /**
     * Window focus lines in the form the helper reads: one with the app's home screen focused, one
     * with com.byd.avc focused.
     */
    private static final String HOME = "mCurrentFocus=Window{1 u0 com.fenrilor.evsoundbyd/.home.HomeActivity}";
    private static final String BYD = "mCurrentFocus=Window{9 u0 com.byd.avc/.AvcActivity}";

    @Rule
    public TemporaryFolder device = new TemporaryFolder();

    /**
     * Writes the files the helper reads from the head unit: a process list with bmmcameraserver as
     * pid 812, one AVM camera, and the app's home screen in focus.
     */
    private Path headUnit() throws Exception {
        Path dir = device.getRoot().toPath();
        Files.writeString(dir.resolve("processes"), "812 bmmcameraserver\n");
        Files.writeString(dir.resolve("avm"), "cameras=1\n");
        Files.writeString(dir.resolve("window"), HOME + "\n");
        return dir;
    }

    /** The app's side, on a thread of its own: what it got, or how it failed, goes to got. */
    private static Thread app(List<String> got, Callable<?> serve) {
        // Any exception from the peer goes into got as text, so a failed serve shows up in the
        // assertion message instead of being lost on the thread.
        Thread app = new Thread(() -> {
            try {
                serve.call();
            } catch (Exception e) {
                got.add(e.toString());
            }
        });
        app.start();
        return app;
    }

    @Test
    public void streamsThumbnailsThenTheRegionAndEndsWithTheSummary() throws Exception {
        headUnit();
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // Port 0 picks a free port on loopback, with a backlog of 1 for the single helper
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread app = app(got, () -> {
                // The peer asks for scale 2, slot 1 and the region 64,32 to 704,512, which is the
                // 640x480 frame checked below.
                CamAppPeer.serve(server, 2, 1, new int[]{64, 32, 704, 512}, got::add);
                return null;
            });
            // socket "" (none), port, package, 20 s, 5 thumbnails/s, scale 2, slot 1, croma 2
            Process helper = AppProcess.start(device.getRoot(), CamStreamHelper.class.getName(),
                    "", String.valueOf(server.getLocalPort()), "teste", "20000", "5", "2", "1", "2");
            // The helper gets 30 s to exit by itself and is killed either way, so a hung helper
            // cannot outlive the test.
            try {
                assertTrue(helper.waitFor(30, TimeUnit.SECONDS));
            } finally {
                helper.destroyForcibly();
            }
            // Waits up to 5 s for the peer to log the closed connection before got is read.
            app.join(5000);
        }
        String all = String.join("\n", got);
        // Each assertion passes the whole log as its message, so a failure shows everything the
        // peer saw.
        assertTrue(all, got.get(0).startsWith("app: olá pid=") && got.get(0).endsWith(" pacote=teste"));
        // slot 1's view starts at x 1280: Y = x+y, U = x/2, V = y/2 (mod 256) of the stand-in camera
        assertTrue(all, got.contains(
                "app: miniatura canal 1 640x480 escala 2 croma 2 bytes 460815 yuv(0,0)=0,128,0 y(639,479)=188"));
        assertTrue(all, got.contains("app: quadro #1 canal 1 64,32 640x480 passos 1/2/2 bytes 613944 (esperados 613944)"
                + " yuv(0,0)=96,32,16 yuv(639,479)=190,95,255"));
        // The (?s) flag lets .* cross lines. The pid is 812 both before and after, and either 2 or
        // 3 frames sent is accepted.
        assertTrue(all, all.matches("(?s).*\napp: fim fim=parada pedida pelo app detalhe=o app pediu pid_antes=812"
                + " pid_depois=812 quadros_cam=\\d+ enviados=[23] .* eventos_avm=3\napp: conexão fechada"));
    }

    @Test
    public void linksOverTheLocalSocketFirst() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        String log;
        // The listening socket is a file named evscam in the head-unit folder, and the helper is
        // given that name with port 0.
        try (ServerSocketChannel server = CamAppPeer.listen(headUnit().resolve("evscam"))) {
            Thread app = app(got, () -> {
                CamAppPeer.serve(server, 1, 1, new int[]{0, 0, 640, 480}, got::add);
                return null;
            });
            // socket "evscam", no TCP port
            log = AppProcess.run(device.getRoot(), CamStreamHelper.class.getName(), "evscam", "0", "teste", "20000", "5");
            app.join(5000);
        }
        // The helper's own output is placed ahead of the peer's lines, so both appear in a failure
        // message.
        String all = log + "\n" + String.join("\n", got);
        assertTrue(all, log.contains("] conectado pelo socket local evscam"));
        assertTrue(all, got.get(0).endsWith(" pacote=teste") && all.contains("\napp: quadro #0 canal 1 0,0 640x480 ")
                && all.contains("\napp: fim fim=parada pedida pelo app "));
    }

    @Test
    public void theSessionEndsOnTheFirstSignOfTheHeadUnitAndKeepsIt() {
        // A parked state started at 0 with 10000: check returns 1 at 4900 and 3 from 5000 on. Once
        // it is 3, it stays 3 even when a pid and the com.byd.avc focus are passed.
        CameraState parked = new CameraState(GearMode.PARKED, 0L, 10000L);
        assertEquals(1, parked.check(4900L, -2L, null));
        assertEquals(3, parked.check(5000L, -2L, null));
        assertEquals(3, parked.check(5100L, 977L, BYD));
        // In these states the first and last beat are at 100 and the server pid is 812. At 10000
        // check returns 2 and at 3100 it returns 3. At 200 with the home focus it returns 8 for
        // pid 977 and 9 for pid -1.
        assertEquals(2, beating(GearMode.PARKED).check(10000L, -2L, null));
        assertEquals(3, beating(GearMode.PARKED).check(3100L, -2L, null));
        assertEquals(8, beating(GearMode.PARKED).check(200L, 977L, HOME));
        assertEquals(9, beating(GearMode.PARKED).check(200L, -1L, HOME));
        // At 200 with pid 812 and com.byd.avc focused, DRIVE gives 4 and VIEW gives 1.
        assertEquals(4, beating(GearMode.DRIVE).check(200L, 812L, BYD));
        assertEquals(1, beating(GearMode.VIEW).check(200L, 812L, BYD));
        CameraState taken = beating(GearMode.PARKED);
        // With no user set, check gives 1; after the user is set to com.byd.avc, it gives 13 at
        // 300.
        taken.setUser(null);
        assertEquals(1, taken.check(200L, -2L, null));
        taken.setUser("com.byd.avc");
        assertEquals(13, taken.check(300L, -2L, null));
    }

    /**
     * Builds a state that has already had a beat at 100 and has recorded server pid 812 at its
     * start, so later checks compare against those values.
     */
    private static CameraState beating(GearMode mode) {
        CameraState state = new CameraState(mode, 0L, 10000L);
        state.firstBeatMs = state.lastBeatMs = 100L;
        state.startServerPid = 812L;
        return state;
    }
}
