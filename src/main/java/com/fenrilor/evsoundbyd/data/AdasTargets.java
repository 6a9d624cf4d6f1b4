package com.fenrilor.evsoundbyd.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ADAS / forward radar. Reads up to 12 "ADAS_TRAGET_<n>_{STATUS,TYPE,X_AXIS,Y_AXIS}" slots
 * plus the ADAS scalars (front-vehicle status/distance, lane-line types, blind-spot alarms,
 * ACC mode, TJA/ICA state). Values are re-polled on a timer and cached in between, so the
 * snapshot always receives the last known values.
 */
final class AdasTargets {

    private static final int READ_INTERVAL_MS = 5_000;
    private static final int INVALID = -999999999;
    private static final int NONE = -10011;
    private static final Pattern WANT = Pattern.compile(
            "ADAS_TRAGET_(\\d+)_(STATUS|TYPE|X_AXIS|Y_AXIS)$"
                    + "|ADAS_FRONT_VEHICLE_(STATUS|DISTANCE)$"
                    + "|ADAS_(LEFT|RIGHT)_LANE_LINE_TYPE$"
                    + "|ADAS_F(L|R)_BLIND_SPOT_ALARM_ACTIVE_SIGNAL_STATUS$"
                    + "|ADAS_ACC_MODE$"
                    + "|ADAS_TJA_ICA_STATE$");
    private static final Pattern TARGET = Pattern.compile(
            "ADAS_TRAGET_(\\d+)_(STATUS|TYPE|X_AXIS|Y_AXIS)$");

    private final Context ctx;
    private boolean resolved;
    // Resolved features: per-slot STATUS/TYPE/X/Y columns plus the ADAS scalar objects.
    private final BydFeatures.Feature[][] targetFeatures = new BydFeatures.Feature[12][4];
    private BydFeatures.Feature leadSt, leadDist, laneL, laneR, blindSpotLeft, blindSpotRight, accMode, icaState;
    private long nextMs;
    private int[][] last = new int[0][];
    private int lastLeadSt = NONE, lastLeadDist = NONE, lastLaneL = NONE, lastLaneR = NONE,
            lastBlindSpotLeft = NONE, lastBlindSpotRight = NONE, lastAccMode = NONE, lastIcaState = NONE;

    public AdasTargets(Context ctx) {
        this.ctx = ctx;
    }

    private void resolve() {
        // Set before the walk so a failing lookup is not retried on later polls.
        resolved = true;
        // One registry walk, then partition by name.
        try {
            for (BydFeatures.Feature f : BydFeatures.find(ctx, null, WANT, 200)) {
                // Drops everything up to the first '.'; with no '.', indexOf gives -1 and the
                // whole name is kept.
                String key = f.name.substring(f.name.indexOf('.') + 1);
                Matcher tm = TARGET.matcher(key);
                if (tm.find()) {
                    // Slot numbers are 1-based, so slot 1 maps to index 0 and slots outside 1..12
                    // are dropped.
                    int id = Integer.parseInt(tm.group(1)) - 1;
                    if (id >= 0 && id < 12) {
                        int col = tm.group(2).equals("STATUS") ? 0
                                : tm.group(2).equals("TYPE") ? 1
                                : tm.group(2).equals("X_AXIS") ? 2 : 3;
                        // A later match for the same slot and column replaces the earlier one.
                        targetFeatures[id][col] = f;
                    }
                    continue;
                }
                if (key.endsWith("FRONT_VEHICLE_STATUS")) leadSt = f;
                else if (key.endsWith("FRONT_VEHICLE_DISTANCE")) leadDist = f;
                else if (key.startsWith("ADAS_LEFT_LANE")) laneL = f;
                else if (key.startsWith("ADAS_RIGHT_LANE")) laneR = f;
                else if (key.startsWith("ADAS_FL_BLIND")) blindSpotLeft = f;
                else if (key.startsWith("ADAS_FR_BLIND")) blindSpotRight = f;
                else if (key.equals("ADAS_ACC_MODE")) accMode = f;
                else if (key.equals("ADAS_TJA_ICA_STATE")) icaState = f;
            }
        } catch (Throwable t) { /* absent */ }
    }

    /**
     * A missing feature and the INVALID sentinel both map to NONE.
     */
    private static int readValue(BydFeatures.Feature f) {
        if (f == null) return NONE;
        int v = f.read();
        return v == INVALID ? NONE : v;
    }

    public void read(BydVehicle.Snapshot snapshot) {
        if (snapshot.timeMs >= nextMs) {
            if (!resolved) resolve();
            List<int[]> out = new ArrayList<>();
            boolean anyStatus = false;
            // Targets: keep a slot only while its STATUS is valid and non-zero and both axes read.
            for (BydFeatures.Feature[] cols : targetFeatures) {
                int status = readValue(cols[0]);
                if (status == NONE) continue;
                // A slot whose status is readable but 0 still counts as presence, even though it
                // is not kept.
                anyStatus = true;
                if (status == 0) continue;
                int x = readValue(cols[2]), y = readValue(cols[3]);
                if (x == NONE || y == NONE) continue;
                // Row layout is {status, type, x, y}; the type may be NONE.
                out.add(new int[]{ status, readValue(cols[1]), x, y });
            }
            // A fresh array every poll; between polls every snapshot shares this same array.
            last = out.toArray(new int[0][]);
            lastLeadSt = readValue(leadSt);
            // The distance is only read while the front-vehicle status is available.
            lastLeadDist = lastLeadSt == NONE ? NONE : readValue(leadDist);
            lastLaneL = readValue(laneL);
            lastLaneR = readValue(laneR);
            lastBlindSpotLeft = readValue(blindSpotLeft);
            lastBlindSpotRight = readValue(blindSpotRight);
            // ACC mode + TJA/ICA state also count toward the presence check below.
            lastAccMode = readValue(accMode);
            lastIcaState = readValue(icaState);
            // Any ADAS signal present => radar alive.
            boolean presence = anyStatus || lastLeadSt != NONE || lastLaneL != NONE
                    || lastLaneR != NONE || lastBlindSpotLeft != NONE || lastBlindSpotRight != NONE
                    || lastAccMode != NONE || lastIcaState != NONE;
            // No ADAS signal: re-poll every 5s; otherwise every 1s with gearRaw 3, else every 100ms.
            nextMs = snapshot.timeMs + (presence ? (snapshot.gearRaw == 3 ? 1_000 : 100) : READ_INTERVAL_MS);
        }
        snapshot.targets = last;
        snapshot.leadSt = lastLeadSt;
        snapshot.leadDist = lastLeadDist;
        snapshot.laneL = lastLaneL;
        snapshot.laneR = lastLaneR;
        snapshot.bsL = lastBlindSpotLeft;
        snapshot.bsR = lastBlindSpotRight;
        snapshot.accMode = lastAccMode;
        snapshot.icaState = lastIcaState;
    }
}
