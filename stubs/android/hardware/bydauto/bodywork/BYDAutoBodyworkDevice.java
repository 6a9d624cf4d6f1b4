// Stand-in (test and start class path only, never in the app) for the BYD car's bodywork (battery capacity; windows 1..4
// open %, seats 1..2 heating and ventilation levels 0..3, as the home's car controls set them) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.bodywork;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoBodyworkDevice extends AbsBYDAutoDevice {
    private static final BYDAutoBodyworkDevice INSTANCE = new BYDAutoBodyworkDevice();

    private BYDAutoBodyworkDevice() { super(1004); }

    public static BYDAutoBodyworkDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public double batteryCapacity;
    public double getBatteryCapacity() { return batteryCapacity; }
    public int[] windowOpenPercent = new int[5];
    public int getWindowOpenPercent(int w) { return windowOpenPercent[w]; }
    public void setWindowOpenPercent(int w, int pct) { windowOpenPercent[w] = pct; }
    public int[] seatHeatLevel = new int[3], seatVentLevel = new int[3];
    public int getSeatHeatLevel(int seat) { return seatHeatLevel[seat]; }
    public void setSeatHeatLevel(int seat, int level) { seatHeatLevel[seat] = level; }
    public int getSeatVentLevel(int seat) { return seatVentLevel[seat]; }
    public void setSeatVentLevel(int seat, int level) { seatVentLevel[seat] = level; }
}
