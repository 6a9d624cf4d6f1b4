// Stand-in (test and start class path only, never in the app) for the BYD car's charging device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.charging;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoChargingDevice extends AbsBYDAutoDevice {
    private static final BYDAutoChargingDevice INSTANCE = new BYDAutoChargingDevice();

    private BYDAutoChargingDevice() { super(1006); }

    public static BYDAutoChargingDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public int chargingGunState;
    public int getChargingGunState() { return chargingGunState; }
    public int chargerWorkState;
    public int getChargerWorkState() { return chargerWorkState; }
    public double chargingPower;
    public double getChargingPower() { return chargingPower; }
    public double chargingCapacity;
    public double getChargingCapacity() { return chargingCapacity; }
    public int[] chargingRestTime = new int[2];
    public int[] getChargingRestTime() { return chargingRestTime.clone(); }
}
