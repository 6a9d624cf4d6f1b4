// Stand-in (stubs/app_process, a program's own JVM only): the head unit's BYD camera service; the package that
// has the camera now is device.State "camera_user" (none when empty).
package device;

import android.hardware.IBYDCameraService;
import android.os.IBinder;
import android.os.ServiceManager;

public class BydCameraService implements IBYDCameraService {
    @Override
    public String getCurrentCameraUser() {
        String user = State.read("camera_user");
        return user.isEmpty() ? null : user;
    }

    @Override
    public IBinder asBinder() {
        return ServiceManager.getService("bydcameramanager");
    }
}
