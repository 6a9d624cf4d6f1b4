// Stand-in (stubs/app_process, a program's own JVM only): the head unit's BYD camera service interface
// (ServiceManager "bydcameramanager"); the service is device.BydCameraService.
package android.hardware;

import android.os.IBinder;
import android.os.IInterface;

public interface IBYDCameraService extends IInterface {
    String getCurrentCameraUser();

    class Stub {
        static IBYDCameraService asInterface(IBinder binder) {
            return binder == null ? null
                    : (IBYDCameraService) binder.queryLocalInterface("android.hardware.IBYDCameraService");
        }
    }
}
