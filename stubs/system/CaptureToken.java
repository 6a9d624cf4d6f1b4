// Stand-in (test and start class path only, never in the app) for the system's screen-capture grant (the SystemUI
// prompt and MediaProjectionManagerService): the result data of an allowed prompt, carrying a token (IMediaProjection
// binder) that the real MediaProjectionManager.getMediaProjection turns into a MediaProjection. stop() on the token
// calls back the projection's onStop, as the system does when it ends the grant.
package system;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Proxy;

public final class CaptureToken {
    private CaptureToken() {}

    public static Intent grant() {
        Binder binder = new Binder();
        IMediaProjectionCallback[] started = new IMediaProjectionCallback[1];
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "asBinder": return binder;
                        case "start": started[0] = (IMediaProjectionCallback) args[0]; return null;
                        case "stop": if (started[0] != null) started[0].onStop(); return null;
                        case "canProjectVideo": case "isValid": return true;
                        // Flags come back unchanged here, whereas the system's projection rewrites
                        // them for its projection type, such as adding mirroring for screen
                        // capture.
                        case "applyVirtualDisplayFlags": return args[0];
                        default: return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
                    }
                });
        binder.attachInterface(token, IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, (IBinder) binder);
    }
}
