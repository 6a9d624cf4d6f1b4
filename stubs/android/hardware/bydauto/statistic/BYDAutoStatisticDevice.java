// Stand-in (test and start class path only, never in the app) for the BYD car's statistics (battery level, range, consumption, mileage) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.statistic;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoStatisticDevice extends AbsBYDAutoDevice {
    private static final BYDAutoStatisticDevice INSTANCE = new BYDAutoStatisticDevice();

    private BYDAutoStatisticDevice() { super(1001); }

    public static BYDAutoStatisticDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public double elecPercentageValue;
    public double getElecPercentageValue() { return elecPercentageValue; }
    public double remainingBatteryPower;
    public double getRemainingBatteryPower() { return remainingBatteryPower; }
    public double elecDrivingRangeValue;
    public double getElecDrivingRangeValue() { return elecDrivingRangeValue; }
    public double lastElecConPHMValue;
    public double getLastElecConPHMValue() { return lastElecConPHMValue; }
    public double totalElecConPHMValue;
    public double getTotalElecConPHMValue() { return totalElecConPHMValue; }
    public int totalElecConPhmUnit;
    public int getTotalElecConPhmUnit() { return totalElecConPhmUnit; }
    public double totalElecConValue;
    public double getTotalElecConValue() { return totalElecConValue; }
    public double totalMileageValue;
    public double getTotalMileageValue() { return totalMileageValue; }
    public int[] mileageNumber = new int[2];
    public int getMileageNumber(int i) { return mileageNumber[i]; }
    public double drivingTimeValue;
    public double getDrivingTimeValue() { return drivingTimeValue; }
}
