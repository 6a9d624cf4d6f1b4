// Stand-in (test and start class path only) for a BYD car API event: what changed (sub-type) and
// its new value, as a double, a float and an int.
package android.hardware.bydauto;

public class BYDAutoEvent {
    public final int mDeviceSubType;
    public final double mDoubleValue;
    public final float floatValue;
    public final int mIntValue;

    public BYDAutoEvent(int subType, double value, int intValue) {
        mDeviceSubType = subType;
        mDoubleValue = value;
        floatValue = (float) value;
        mIntValue = intValue;
    }
}
