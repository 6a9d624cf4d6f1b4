/*
 * Drives HomeTestReceiver through real broadcasts and reads back the last line it logged under the
 * EvsHome tag. It checks that the cmd extra switches the update_test flag in the evsound
 * preferences: on sets it, off clears it, and a missing or unknown cmd only reports the current
 * value.
 */
package com.fenrilor.evsoundbyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeTestReceiverTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private String send(String cmd) {
        Intent i = new Intent().setClassName(ctx, HomeTestReceiver.class.getName());
        if (cmd != null) i.putExtra("cmd", cmd);
        ctx.sendBroadcast(i);
        // The receiver runs from the main looper's queue, so the queue must be drained before the
        // log is read; otherwise the assertion would read an older line.
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EvsHome");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void onOffAndQuerySwitchTheTestModeInTheSettings() {
        assertEquals("teste null: false padrão=false apelido=update_test", send(null));
        assertEquals("teste on: true padrão=false apelido=update_test", send("on"));
        assertTrue(ctx.getSharedPreferences("evsound", 0).getBoolean("update_test", false));
        assertEquals("teste x: true padrão=false apelido=update_test", send("x"));
        assertEquals("teste off: false padrão=false apelido=update_test", send("off"));
    }
}
