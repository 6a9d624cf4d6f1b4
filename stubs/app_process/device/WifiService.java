// Stand-in (stubs/app_process, a program's own JVM only): the head unit's Wi-Fi service (ServiceManager "wifi").
// Its state is device.State "wifi": cm (the connectivity manager's auto-join on), current (the connected
// network's id, -1 none), networks (the saved ids), disabled (the saved ids switched off).
package device;

import android.content.pm.ParceledListSlice;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.IBinder;
import android.os.ServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class WifiService implements IWifiManager {
    private final Properties state = State.props("wifi");

    private List<Integer> ids(String key) {
        List<Integer> ids = new ArrayList<>();
        for (String id : state.getProperty(key, "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Integer.parseInt(id.trim()));
            }
        }
        return ids;
    }

    private int current() {
        return Integer.parseInt(state.getProperty("current", "-1").trim());
    }

    private void set(String key, Object value) {
        state.setProperty(key, String.valueOf(value).replaceAll("[\\[\\] ]", ""));
        State.save("wifi", state);
    }

    @Override
    public void enableWifiConnectivityManager(boolean enabled) {
        set("cm", enabled);
    }

    /** Refused when no network is connected. */
    @Override
    public boolean disconnect(String packageName) {
        if (current() < 0) {
            return false;
        }
        set("current", -1);
        return true;
    }

    @Override
    public WifiInfo getConnectionInfo(String callingPackage) {
        // Only the network id is filled in, taken from current; the real service's WifiInfo also
        // carries the SSID, BSSID, signal level and link speed.
        WifiInfo info = new WifiInfo();
        info.setNetworkId(current());
        return info;
    }

    @Override
    public ParceledListSlice getConfiguredNetworks(String packageName) {
        List<WifiConfiguration> list = new ArrayList<>();
        for (int id : ids("networks")) {
            // Each entry here carries just its id and selection status, whereas the real service
            // returns every saved network's SSID and other settings.
            WifiConfiguration config = new WifiConfiguration();
            config.networkId = id;
            config.getNetworkSelectionStatus().setNetworkSelectionStatus(ids("disabled").contains(id)
                    ? WifiConfiguration.NetworkSelectionStatus.NETWORK_SELECTION_PERMANENTLY_DISABLED
                    : WifiConfiguration.NetworkSelectionStatus.NETWORK_SELECTION_ENABLED);
            list.add(config);
        }
        return new ParceledListSlice(list);
    }

    /** Switches a saved network on; with disableOthers the others go off and it is joined. */
    @Override
    public boolean enableNetwork(int netId, boolean disableOthers, String packageName) {
        List<Integer> saved = ids("networks");
        if (!saved.contains(netId)) {
            return false;
        }
        List<Integer> disabled = disableOthers ? saved : ids("disabled");
        disabled.remove((Integer) netId);
        set("disabled", disabled);
        if (disableOthers) {
            set("current", netId);
        }
        return true;
    }

    /** Joins the first saved network that is on, unless one is connected; false when none can be. */
    @Override
    public boolean reconnect(String packageName) {
        if (current() < 0) {
            for (int id : ids("networks")) {
                if (!ids("disabled").contains(id)) {
                    set("current", id);
                    break;
                }
            }
        }
        return current() >= 0;
    }

    @Override
    public IBinder asBinder() {
        return ServiceManager.getService("wifi");
    }
}
