// Stand-in (test and start class path only, never in the app) for the BYD car's instrument cluster (units, outside temperature, trip, OK lamp) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.instrument;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoInstrumentDevice extends AbsBYDAutoDevice {
    private static final BYDAutoInstrumentDevice INSTANCE = new BYDAutoInstrumentDevice();

    private BYDAutoInstrumentDevice() { super(1008); }

    public static BYDAutoInstrumentDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public int[] wheelTemperature = new int[5];
    public int getWheelTemperature(int i) { return wheelTemperature[i]; }
    public int[] unit = new int[3];
    public int getUnit(int i) { return unit[i]; }
    public double outCarTemperature;
    public double getOutCarTemperature() { return outCarTemperature; }
    public double currentJourneyDriveMileage;
    public double getCurrentJourneyDriveMileage() { return currentJourneyDriveMileage; }
    public double currentJourneyDriveTime;
    public double getCurrentJourneyDriveTime() { return currentJourneyDriveTime; }
    public double averageSpeed;
    public double getAverageSpeed() { return averageSpeed; }
    public int okIndicatorState;
    public int getOkIndicatorState() { return okIndicatorState; }
}
