// Stand-in (stubs/app_process, a program's own JVM only): the system Wi-Fi service's binder interface in the shape
// the head unit's Android 10 has and WifiScanTool calls; the service is device.WifiService.
package android.net.wifi;

import android.content.pm.ParceledListSlice;
import android.os.IBinder;
import android.os.IInterface;

public interface IWifiManager extends IInterface {
    void enableWifiConnectivityManager(boolean enabled);

    boolean disconnect(String packageName);

    WifiInfo getConnectionInfo(String callingPackage);

    ParceledListSlice getConfiguredNetworks(String packageName);

    boolean enableNetwork(int netId, boolean disableOthers, String packageName);

    boolean reconnect(String packageName);

    class Stub {
        public static IWifiManager asInterface(IBinder binder) {
            // Null without a local object; generated AIDL stubs wrap the binder in a Proxy
            // instead.
            return binder == null ? null : (IWifiManager) binder.queryLocalInterface("android.net.wifi.IWifiManager");
        }
    }
}
