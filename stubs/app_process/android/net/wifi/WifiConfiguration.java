// Stand-in (stubs/app_process, a program's own JVM only): a saved Wi-Fi network as device.WifiService lists it
// (the framework's own class needs native parts).
package android.net.wifi;

public class WifiConfiguration {
    public int networkId;
    private final NetworkSelectionStatus status = new NetworkSelectionStatus();

    public NetworkSelectionStatus getNetworkSelectionStatus() {
        return status;
    }

    public static class NetworkSelectionStatus {
        public static final int NETWORK_SELECTION_ENABLED = 0, NETWORK_SELECTION_PERMANENTLY_DISABLED = 2;
        private int status;

        public void setNetworkSelectionStatus(int status) {
            this.status = status;
        }

        public boolean isNetworkEnabled() {
            return status == NETWORK_SELECTION_ENABLED;
        }
    }
}
