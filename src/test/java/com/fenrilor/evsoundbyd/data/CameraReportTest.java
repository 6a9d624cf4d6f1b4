/*
 * Checks CameraReport's pure decisions and its size limits. gate and start choose whether and how
 * the camera test runs. Latch stops calling a failing command after its first failure. finish,
 * section, appendImageOrNote and safeCut keep the report under MAX_BYTES and MAX_CHARS without
 * splitting an image.
 */
package com.fenrilor.evsoundbyd.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrilor.evsoundbyd.data.CameraReport.Gate;
import com.fenrilor.evsoundbyd.data.CameraReport.Start;

import org.junit.Test;

import java.io.IOException;

public class CameraReportTest {

    @Test
    public void gateStartAndLatchDecideTheCameraTest() {
        // Each gate case changes one input from the OK set of true, true, 3, true, 0.5: a false
        // first flag gives NOT_BYD, gear 4 gives NOT_PARK, and speed 1 gives MOVING.
        assertEquals(Gate.NOT_BYD, CameraReport.gate(false, true, 3, true, 0));
        assertEquals(Gate.NO_GEAR, CameraReport.gate(true, false, 3, true, 0));
        assertEquals(Gate.NOT_PARK, CameraReport.gate(true, true, 4, true, 0));
        assertEquals(Gate.NO_SPEED, CameraReport.gate(true, true, 3, false, 0));
        assertEquals(Gate.MOVING, CameraReport.gate(true, true, 3, true, 1));
        assertEquals(Gate.OK, CameraReport.gate(true, true, 3, true, 0.5));
        // start refuses outside test mode or when the gate is not OK; otherwise its last two flags
        // pick ADB, passive, or asking because there is no ADB.
        assertEquals(Start.NOT_TEST, CameraReport.start(false, Gate.OK, true, true));
        assertEquals(Start.REFUSE_GATE, CameraReport.start(true, Gate.MOVING, true, true));
        assertEquals(Start.GO_ADB, CameraReport.start(true, Gate.OK, true, false));
        assertEquals(Start.GO_PASSIVE, CameraReport.start(true, Gate.OK, false, true));
        assertEquals(Start.ASK_NO_ADB, CameraReport.start(true, Gate.OK, false, false));
        int[] calls = {0};
        // The command throws every time, but after the first failure the latch returns the saved
        // message without calling again, so calls stays 1 and alive turns false.
        CameraReport.Latch adb = new CameraReport.Latch(cmd -> { calls[0]++; throw new IOException("closed"); });
        assertEquals("(sem ADB: IOException: closed)", adb.run("pidof x"));
        assertEquals("(sem ADB: IOException: closed)", adb.run("pidof x"));
        assertEquals(1, calls[0]);
        assertFalse(adb.alive());
    }

    @Test
    public void reportStaysWithinItsCaps() {
        // cut at the char cap to a line end that leaves exactly MAX_BYTES - 42 bytes
        String body = "\u00e9".repeat(150_000) + "a".repeat(1_649_957) + "\n" + "b".repeat(1000);
        // finish cuts the body and appends the cut note, and the result must stay within MAX_BYTES
        // in UTF-8, where each é counts as two bytes.
        String out = CameraReport.finish(body);
        assertTrue(out.endsWith("# (relatório cortado no teto de tamanho)\n"));
        assertTrue(CameraReport.utf8Len(out) <= CameraReport.MAX_BYTES);
        // text held outside r (usedChars) counts against the cap too
        StringBuilder r = new StringBuilder("x".repeat(CameraReport.MAX_CHARS - 100));
        CameraReport.section(r, "t", "body", 200);
        // The section and the image are both refused because the 200 chars held outside push r
        // past MAX_CHARS, so r keeps its length.
        assertFalse(CameraReport.appendImageOrNote(r, "cam", 1, 1, "jpg", 0, 0, new byte[10], 200));
        assertEquals(CameraReport.MAX_CHARS - 100, r.length());
        // an image is never cut in half: it goes out with its [frame] line
        r = new StringBuilder("head\n");
        assertTrue(CameraReport.appendImage(r, "front", 2, 2, "jpg", 5, 1.5, new byte[100]));
        assertEquals(1, CameraReport.countImages(r.toString()));
        // Cutting 30 chars short lands inside the image, so safeCut drops back to before it and
        // leaves only the head line.
        assertEquals("head\n", CameraReport.safeCut(r.toString(), r.length() - 30));
    }
}
