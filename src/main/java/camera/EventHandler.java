package camera;

import com.fenrilor.evsoundbyd.cam.CamStreamHelper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;

/** The AVM camera's event callback (a Proxy of AVMCamera$IEventCallback): counts the events and logs the first ones. */
public final class EventHandler implements InvocationHandler {
    private static final int LOGGED = 5;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "toString":
                return "EventHandler@" + Integer.toHexString(System.identityHashCode(proxy));
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                break;
        }
        if (++CamStreamHelper.avmEvents <= LOGGED) {
            CamStreamHelper.logToApp("evento AVM: " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
        }
        Class<?> type = method.getReturnType();
        // The default of the return type: null, or 0/false for a primitive.
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
