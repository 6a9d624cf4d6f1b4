/*
 * While virtual displays made by the app exist, compose paints a black frame the size of each
 * display into its surface with a fresh hardware renderer. When that surface belongs to an
 * ImageReader, it then counts one queued frame on the reader's shadow and notifies the reader's
 * listener. Displays records every VirtualDisplay as it is constructed. Queue lets acquires
 * through only as often as frames were queued. compose has to be called again and again by the
 * driving loop, and it limits itself to one pass every 250 ms.
 */
import android.graphics.Color;
import android.graphics.HardwareRenderer;
import android.graphics.RenderNode;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.WithType;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in (the start only) for the system's compositor and the buffer queue behind a display's surface, which
 * Robolectric lacks. While a virtual display made by the app exists with a surface, a few times a second it draws
 * the display's content into that surface with the hardware renderer: nothing of the run shows on such a display
 * (the start brings every activity up on the screen), so a plain black fill of the display's size. The frame is
 * then queued to the ImageReader reading that surface, as the buffer queue does: its listener is told, and an
 * acquire hands an image only while a queued frame is left (Robolectric's reader hands one on every acquire).
 */
public final class Compositor {
    /**
     * A copy-on-write list iterates over a snapshot, so compose can remove a released display
     * inside its own loop without a ConcurrentModificationException.
     */
    private static final List<VirtualDisplay> displays = new CopyOnWriteArrayList<>();
    /**
     * Half of Long.MIN_VALUE keeps the first now - last from overflowing. With Long.MIN_VALUE
     * itself, now = 1000 would wrap to a negative difference, fall below 250 and never compose.
     * With half, the difference is huge and positive, so the first call composes at once.
     */
    private static long last = Long.MIN_VALUE / 2;

    /** A frame on each display, every 250 ms of the run's clock. */
    static void compose() {
        long now = SystemClock.uptimeMillis();
        // Calls at clock times 0, 100 and 260 give frames at 0 and 260 only.
        if (now - last < 250) return;
        last = now;
        for (VirtualDisplay vd : displays) {
            // A null token marks a display that has been released, so it is dropped for good.
            if (vd.getToken() == null) {
                displays.remove(vd); // released
                continue;
            }
            Surface s = vd.getSurface();
            // A display without a surface, or whose surface is no longer valid, is skipped on this
            // pass and tried again on the next.
            if (s == null || !s.isValid()) continue;
            Display d = vd.getDisplay();
            RenderNode node = new RenderNode("display " + d.getDisplayId());
            node.setPosition(0, 0, d.getWidth(), d.getHeight());
            node.beginRecording(d.getWidth(), d.getHeight()).drawColor(Color.BLACK);
            node.endRecording();
            // Each frame gets its own renderer, destroyed right after the draw, so no renderer
            // state or surface binding carries over between frames.
            HardwareRenderer renderer = new HardwareRenderer();
            renderer.setContentRoot(node);
            renderer.setSurface(s);
            renderer.createRenderRequest().syncAndDraw();
            renderer.destroy();
            // A surface that no ImageReader made yields null here; it gets the drawing but no
            // queued frame.
            ImageReader reader = ReflectionHelpers.callInstanceMethod(Shadow.extract(s), "getContainerImageReader");
            // The reader's shadow is cast to Queue, which holds only because Queue is registered
            // as ImageReader's shadow.
            if (reader != null) ((Queue) Shadow.extract(reader)).queued();
        }
    }

    /** The display manager's virtual displays, as the app makes them. */
    @Implements(VirtualDisplay.class)
    public static class Displays {
        @RealObject private VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
            // The real constructor runs first, so the display is fully built before compose can
            // find it in the list.
            Shadow.invokeConstructor(VirtualDisplay.class, real, ClassParameter.from(DisplayManagerGlobal.class, global),
                ClassParameter.from(Display.class, display), ClassParameter.from(IVirtualDisplayCallback.class, token),
                ClassParameter.from(Surface.class, surface));
            displays.add(real);
        }
    }

    /** An ImageReader's buffer queue: as many images to acquire as frames were queued. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Queue extends ShadowNativeImageReader {
        private final AtomicInteger queued = new AtomicInteger();
        @RealObject private ImageReader real;

        /**
         * The count goes up before the event is posted, so an acquire made from the listener finds
         * the frame waiting.
         */
        void queued() {
            queued.incrementAndGet();
            // This calls the framework's native-callback hook with the reader in a WeakReference,
            // which leads to the reader's image-available listener.
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(real)));
        }

        /**
         * getAndUpdate returns the count before it is lowered, and it never goes below 0. With 2
         * queued, two acquires reach the real method and the third returns 1 while the count stays
         * 0.
         */
        @Implementation
        protected int acquireNextSurfaceImage(@ClassName("android.media.ImageReader$SurfaceImage") Object image) {
            // 1: ACQUIRE_NO_BUFS
            return queued.getAndUpdate(n -> Math.max(0, n - 1)) == 0 ? 1 : reflector(Acquire.class, real).acquireNextSurfaceImage(image);
        }
    }

    @ForType(ImageReader.class)
    interface Acquire {
        @Direct
        int acquireNextSurfaceImage(@WithType("android.media.ImageReader$SurfaceImage") Object image);
    }
}
