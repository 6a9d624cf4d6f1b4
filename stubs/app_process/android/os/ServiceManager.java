// Stand-in (stubs/app_process, a program's own JVM only): the head unit's service manager. "wifi" and
// "bydcameramanager" are the system's services (device.WifiService, device.BydCameraService); any other name is
// there while a process of that name runs on the device (device.State "processes").
package android.os;

import device.BydCameraService;
import device.State;
import device.WifiService;

import java.lang.reflect.Proxy;

public final class ServiceManager {
    public static IBinder getService(String name) {
        IInterface local = "wifi".equals(name) ? new WifiService()
                : "bydcameramanager".equals(name) ? new BydCameraService() : null;
        if (local == null && !State.running(name)) {
            return null;
        }
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("queryLocalInterface")) return local;
                    // Only queryLocalInterface works; any other IBinder call, such as transact,
                    // throws, unlike a real binder.
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    public static IBinder checkService(String name) {
        return getService(name);
    }
}
