// Stand-in (test and start class path only, never in the app) for the BYD car's climate (setpoint per zone 1..2, on, fan, recirculation) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.ac;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoAcDevice extends AbsBYDAutoDevice {
    private static final BYDAutoAcDevice INSTANCE = new BYDAutoAcDevice();

    private BYDAutoAcDevice() { super(1009); }

    public static BYDAutoAcDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public int[] temprature = new int[3];
    public int getTemprature(int i) { return temprature[i]; }
    public int acStartState;
    public int getAcStartState() { return acStartState; }
    public int acWindLevel;
    public int getAcWindLevel() { return acWindLevel; }
    public int acCycleMode;
    public int getAcCycleMode() { return acCycleMode; }
}
