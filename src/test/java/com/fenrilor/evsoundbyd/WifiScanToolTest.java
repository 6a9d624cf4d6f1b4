/*
 * Runs WifiScanTool against a temporary folder whose wifi file holds the device's state as
 * properties. cm is auto-join, current is the connected network id or -1, and networks and
 * disabled are id lists. Each mode is checked by its output line and by the file it leaves behind.
 * false and pause turn auto-join off, pause also disconnects, and the other modes reconnect or
 * turn auto-join back on.
 */
package com.fenrilor.evsoundbyd;

import static org.junit.Assert.assertEquals;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WifiScanToolTest {
    @Rule
    public TemporaryFolder device = new TemporaryFolder();

    private String run(String... args) throws Exception {
        return AppProcess.run(device.getRoot(), WifiScanTool.class.getName(), args);
    }

    /**
     * Overwrites the whole wifi file, so each test starts from exactly the state it writes.
     */
    private void set(String state) throws Exception {
        Files.writeString(device.getRoot().toPath().resolve("wifi"), state);
    }

    /**
     * Reads a single property back from the wifi file the tool left, or null if the key is absent.
     */
    private String wifi(String key) throws Exception {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(device.getRoot().toPath().resolve("wifi"))) {
            p.load(in);
        }
        return p.getProperty(key);
    }

    @Test
    public void falseTurnsAutoJoinOffAndStaysConnected() throws Exception {
        set("cm=true\ncurrent=0\nnetworks=0\n");
        assertEquals("wifi-cm false ok", run("false"));
        assertEquals("false", wifi("cm"));
        assertEquals("0", wifi("current"));
    }

    @Test
    public void pauseTurnsAutoJoinOffAndDisconnects() throws Exception {
        set("cm=true\ncurrent=0\nnetworks=0\n");
        // Unlike false, pause also sets current to -1.
        assertEquals("wifi-cm false ok", run("pause"));
        assertEquals("false", wifi("cm"));
        assertEquals("-1", wifi("current"));
    }

    @Test
    public void pauseCpDisconnectsOnceThenIsRefused() throws Exception {
        set("cm=true\ncurrent=0\nnetworks=0\n");
        assertEquals("cp-sta paused ok", run("pause-cp"));
        assertEquals("-1", wifi("current"));
        // The second pause-cp, with current already -1, is refused.
        assertEquals("cp-sta disconnect-refused", run("pause-cp"));
    }

    @Test
    public void resumeConnectKeepsTheCurrentOrAsksForThePrevious() throws Exception {
        set("cm=false\ncurrent=-1\nnetworks=0,1\ndisabled=\n");
        // Without an id there is no previous network. Id 7 is not in networks and is refused. Id 1
        // is connected, and the other network, 0, is marked disabled.
        assertEquals("resume-connect no-previous-network ok", run("resume-connect"));
        assertEquals("resume-connect previous-refused ok", run("resume-connect", "7"));
        assertEquals("resume-connect previous-requested ok", run("resume-connect", "1"));
        assertEquals("1", wifi("current"));
        assertEquals("0", wifi("disabled"));
        // With 1 now current, asking for 0 keeps 1, and auto-join ends up on.
        assertEquals("resume-connect current-kept ok", run("resume-connect", "0"));
        assertEquals("true", wifi("cm"));
    }

    @Test
    public void rejoinSwitchesTheDisabledOnAndReconnects() throws Exception {
        set("cm=false\ncurrent=-1\nnetworks=0,1,2\ndisabled=0,2\n");
        // Both disabled networks, 0 and 2, are re-enabled, so the reply counts 2; the first
        // network becomes current.
        assertEquals("rejoin 2 ok", run("rejoin"));
        assertEquals("", wifi("disabled"));
        assertEquals("0", wifi("current"));
    }

    @Test
    public void anyOtherModeTurnsAutoJoinOn() throws Exception {
        set("cm=false\ncurrent=-1\nnetworks=0\n");
        assertEquals("wifi-cm true ok", run("resume"));
        assertEquals("true", wifi("cm"));
        assertEquals("-1", wifi("current"));
    }
}
