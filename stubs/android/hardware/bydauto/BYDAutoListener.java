// Stand-in (test and start class path only) for a BYD car API listener: a device calls it with an
// event each time one of its values changes.
package android.hardware.bydauto;

public interface BYDAutoListener {
    void onDataChanged(BYDAutoEvent event);
}
