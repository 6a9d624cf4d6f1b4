/*
 * check reads the last sticky Wi-Fi P2P state and connection broadcasts without keeping a
 * receiver. It works out whether a group is formed and writes a readable summary to status. status
 * is volatile, so other threads see the latest text.
 */
package l;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

/** O Wi-Fi Direct do multimídia (o Android Auto sem fio passa por ele), pelos avisos fixos do sistema. */
public final class WifiDirect {
    public static volatile String status = "não verificado";

    private WifiDirect() {}

    /** Lê o último estado e a última conexão avisados; true = um grupo formado. */
    public static boolean check(Context ctx) {
        // With a null receiver, registerReceiver only returns the current sticky intent, or null
        // if none was broadcast yet.
        Intent state = ctx.registerReceiver(null, new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));
        Intent conn = ctx.registerReceiver(null, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        boolean on = state != null && state.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
        WifiP2pInfo info = conn == null ? null : conn.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
        WifiP2pGroup group = conn == null ? null : conn.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
        boolean formed = on && info != null && info.groupFormed;
        // The text narrows step by step: off; on without a group; or a formed group with this
        // device's role, plus the client count when the group extra is present.
        status = !on ? "desligado" : !formed ? "ligado, sem grupo" : "grupo formado, "
                + (info.isGroupOwner ? "dono" : "cliente") + (group == null ? "" : ", " + group.getClientList().size() + " aparelho(s)");
        return formed;
    }
}
