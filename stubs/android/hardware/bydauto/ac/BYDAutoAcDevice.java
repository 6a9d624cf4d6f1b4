// Stand-in (test and start class path only, never in the app) for the BYD car's climate (setpoint per zone 1..2, on, fan, recirculation,
// demister per area 1 front / 2 rear, ventilation) device, the home's climate controls setting them:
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
    public void setAcStartState(int on) { acStartState = on; }
    public void setTemprature(int i, int t) { temprature[i] = t; }
    public int[] acDefrostState = new int[3];
    public int getAcDefrostState(int area) { return acDefrostState[area]; }
    public void setAcDefrostState(int area, int on) { acDefrostState[area] = on; }
    public int acVentilationState;
    public int getAcVentilationState() { return acVentilationState; }
    public void setAcVentilationState(int on) { acVentilationState = on; }
}
