/*
 * Command-line entry point that drives the system Wi-Fi service through reflection: it fetches the
 * "wifi" binder from ServiceManager, wraps it as an IWifiManager proxy, and calls hidden methods
 * picked by name and parameter shape. Every run first switches the connectivity manager on or off,
 * then the first argument picks a mode: "pause-cp" and "pause" disconnect, "resume-connect" checks
 * the current network and may re-enable an earlier one, and "rejoin" re-enables disabled saved
 * networks and reconnects. Methods with a String parameter receive the shell package name, and
 * each run prints a one-line result.
 */
package com.fenrilor.evsoundbyd;

import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public final class WifiScanTool {
    public static void main(String[] args) throws ClassNotFoundException, IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // args[0] is required, so running with no arguments throws ArrayIndexOutOfBoundsException.
        // Only "pause", "pause-cp" and "false" set pause; any other word, including
        // "resume-connect" and "rejoin", turns the connectivity manager on.
        boolean pause = "pause".equals(args[0]) || "pause-cp".equals(args[0]) || "false".equals(args[0]);
        Class<?> sm = Class.forName("android.os.ServiceManager");
        Object binder = sm.getMethod("getService", String.class).invoke(null, "wifi");
        Class<?> stub = Class.forName("android.net.wifi.IWifiManager$Stub");
        Object wifi = stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
        // This runs before any mode branch, so every mode first sets auto-connect state; for
        // example, "rejoin" passes true.
        wifi.getClass().getMethod("enableWifiConnectivityManager", boolean.class).invoke(wifi, !pause);
        if ("pause-cp".equals(args[0])) {
            boolean ok = false;
            // Only the first disconnect overload with no parameters or a single String is called;
            // other shapes are skipped.
            for (Method m : wifi.getClass().getMethods()) {
                if (!m.getName().equals("disconnect")) continue;
                Class<?>[] p = m.getParameterTypes();
                Object r;
                if (p.length == 0) r = m.invoke(wifi);
                else if (p.length == 1 && p[0] == String.class) r = m.invoke(wifi, "com.android.shell");
                else continue;
                // A void or null result counts as success; only an explicit Boolean false is
                // reported as a refusal.
                ok = !Boolean.FALSE.equals(r);
                break;
            }
            System.out.println(ok ? "cp-sta paused ok" : "cp-sta disconnect-refused");
            return;
        }
        // Unlike pause-cp, this branch does not return, so it ends at the final print with
        // "wifi-cm false ok".
        if ("pause".equals(args[0])) {
            // Calls every supported disconnect overload.
            for (Method m : wifi.getClass().getMethods()) {
                if (!m.getName().equals("disconnect")) continue;
                if (m.getParameterCount() == 0) m.invoke(wifi);
                else if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class)
                    m.invoke(wifi, "com.android.shell");
            }
        }
        if ("resume-connect".equals(args[0])) {
            // The optional second argument is the network id to restore, or -1 when absent; a
            // non-numeric value throws NumberFormatException.
            int previousId = args.length == 2 ? Integer.parseInt(args[1]) : -1;
            // -2 means the state could not be read; it stays -2 when no usable getConnectionInfo
            // overload exists or when it returns null.
            int netId = -2;
            try {
                for (Method m : wifi.getClass().getMethods()) {
                    if (!m.getName().equals("getConnectionInfo")) continue;
                    Class<?>[] p = m.getParameterTypes();
                    Object info;
                    if (p.length == 0) info = m.invoke(wifi);
                    else if (p.length == 1 && p[0] == String.class) info = m.invoke(wifi, "com.android.shell");
                    else continue;
                    if (info != null) netId = (int) info.getClass().getMethod("getNetworkId").invoke(info);
                    break;
                }
            } catch (Exception e) {
                // Any reflection failure, such as a missing getNetworkId, also falls back to the
                // unknown state.
                netId = -2;
            }
            String result;
            // Example: a current id of 5 gives current-kept. An id of -1 with argument 3 calls
            // enableNetwork(3, true, …) and gives previous-requested unless that call returns
            // false.
            if (netId >= 0) result = "current-kept";
            else if (netId == -2) result = "state-unknown";
            else if (previousId < 0) result = "no-previous-network";
            else {
                // This value stays when no enableNetwork overload has one of the two expected
                // shapes.
                result = "connect-unsupported";
                for (Method m : wifi.getClass().getMethods()) {
                    if (!m.getName().equals("enableNetwork")) continue;
                    Class<?>[] p = m.getParameterTypes();
                    Object r;
                    if (p.length == 3 && p[0] == int.class && p[1] == boolean.class
                            && p[2] == String.class) {
                        r = m.invoke(wifi, previousId, true, "com.android.shell");
                    } else if (p.length == 2 && p[0] == int.class && p[1] == boolean.class) {
                        r = m.invoke(wifi, previousId, true);
                    } else {
                        continue;
                    }
                    result = Boolean.FALSE.equals(r) ? "previous-refused" : "previous-requested";
                    break;
                }
            }
            System.out.println("resume-connect " + result + " ok");
            return;
        }
        if ("rejoin".equals(args[0])) {
            // Enable every saved network that is not currently enabled, then reconnect.
            List<?> configured = Collections.emptyList();
            for (Method m : wifi.getClass().getMethods()) {
                if (!m.getName().equals("getConfiguredNetworks")) continue;
                int paramCount = m.getParameterCount();
                Object[] margs = new Object[paramCount];
                for (int i = 0; i < paramCount; i++) {
                    // Only a leading String parameter gets the package name; every other argument
                    // is null, or false where it is a boolean.
                    margs[i] = m.getParameterTypes()[i] == String.class && i == 0 ? "com.android.shell" : null;
                    if (m.getParameterTypes()[i] == boolean.class) margs[i] = false;
                }
                Object result = m.invoke(wifi, margs);
                if (result != null) {
                    // The result is a list wrapper that is read through getList. A null result
                    // keeps the empty list, so nothing is re-enabled.
                    configured = (List<?>) result.getClass().getMethod("getList").invoke(result);
                }
                break;
            }
            int reenabled = 0;
            for (Object cfg : configured) {
                int id = cfg.getClass().getField("networkId").getInt(cfg);
                boolean enabled = false;
                try {
                    Object status = cfg.getClass().getMethod("getNetworkSelectionStatus").invoke(cfg);
                    // If reading the selection status throws, the network counts as disabled and
                    // is re-enabled.
                    enabled = (boolean) status.getClass().getMethod("isNetworkEnabled").invoke(status);
                } catch (Exception ignored) {}
                if (enabled) continue;
                for (Method m : wifi.getClass().getMethods()) {
                    if (!m.getName().equals("enableNetwork")) continue;
                    Class<?>[] p = m.getParameterTypes();
                    // The boolean passed here is false, unlike resume-connect, which passes true.
                    if (p.length == 3 && p[2] == String.class) m.invoke(wifi, id, false, "com.android.shell");
                    else if (p.length == 2) m.invoke(wifi, id, false);
                    else continue;
                    // This counts calls that were made, not their success, because the return
                    // value is ignored.
                    reenabled++;
                    break;
                }
            }
            // reconnect is attempted even when no network was re-enabled, and only the first
            // method named reconnect is considered.
            for (Method m : wifi.getClass().getMethods()) {
                if (!m.getName().equals("reconnect")) continue;
                if (m.getParameterCount() == 0) m.invoke(wifi);
                else if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class)
                    m.invoke(wifi, "com.android.shell");
                break;
            }
            System.out.println("rejoin " + reenabled + " ok");
            return;
        }
        // This line is reached by "pause", "false" and any unrecognised word, and it echoes the
        // flag passed to enableWifiConnectivityManager.
        System.out.println("wifi-cm " + !pause + " ok");
    }
}
