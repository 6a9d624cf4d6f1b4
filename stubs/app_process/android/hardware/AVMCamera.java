// Stand-in (stubs/app_process, a program's own JVM only): the head unit's AVM (surround view) camera of the vendor
// bmmcamera.jar, served by bmmcameraserver. It opens while that server runs (device.State "processes") and its id
// is below the camera count (state "avm": cameras). Its preview sends the strip of the four views side by side
// ("avm": size, default 5120x960; fps, default 15) to the preview surfaces as YUV 4:2:0 with interleaved chroma (pixel
// stride 2), until it stops or the server goes. The picture is a test pattern: Y = x+y, U = x/2, V = y/2 (mod 256).
package android.hardware;

import android.graphics.ImageFormat;
import android.media.Image;
import android.view.Surface;

import device.State;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class AVMCamera {
    public interface IEventCallback {
        void onEvent(int event, int arg);
    }

    public static final int EVENT_PREVIEW_STARTED = 1, EVENT_FIRST_FRAME = 2, EVENT_PREVIEW_STOPPED = 3,
            EVENT_SERVER_DIED = 4;

    private final int id;
    private final Map<Integer, Surface> surfaces = new ConcurrentHashMap<>();
    private volatile boolean opened;
    private volatile IEventCallback callback;
    private volatile Thread preview;

    AVMCamera(int id) {
        this.id = id;
    }

    public boolean open() {
        int count = Integer.parseInt(State.props("avm").getProperty("cameras", "0").trim());
        opened = State.running("bmmcameraserver") && id >= 0 && id < count;
        return opened;
    }

    public static AVMCamera open(int id) {
        AVMCamera camera = new AVMCamera(id);
        return camera.open() ? camera : null;
    }

    public void setEventCallback(IEventCallback callback) {
        this.callback = callback;
    }

    public int addPreviewSurface(Surface surface, int channel) {
        if (!opened) {
            return -1;
        }
        surfaces.put(channel, surface);
        return 0;
    }

    public int rmPreviewSurface(Surface surface, int channel) {
        return surfaces.remove(channel, surface) ? 0 : -1;
    }

    public synchronized int startPreview() {
        if (!opened) {
            return -1;
        }
        if (preview == null) {
            preview = new Thread(this::pump, "AVMPreview");
            preview.setDaemon(true);
            preview.start();
            event(EVENT_PREVIEW_STARTED);
        }
        return 0;
    }

    public synchronized int stopPreview() {
        Thread running = preview;
        if (running == null) {
            return -1;
        }
        preview = null;
        try {
            running.join(1000L);
        } catch (InterruptedException ignored) {
        }
        event(EVENT_PREVIEW_STOPPED);
        return 0;
    }

    public void close() {
        stopPreview();
        surfaces.clear();
        opened = false;
    }

    private void event(int event) {
        IEventCallback c = callback;
        if (c != null) {
            c.onEvent(event, id);
        }
    }

    private void pump() {
        Properties avm = State.props("avm");
        String[] size = avm.getProperty("size", "5120x960").split("x");
        int width = Integer.parseInt(size[0].trim());
        int height = Integer.parseInt(size[1].trim());
        int fps = Integer.parseInt(avm.getProperty("fps", "15").trim());
        int stride = (width + 63) & ~63;
        byte[] luma = new byte[stride * height];
        byte[] chroma = new byte[stride * height / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luma[y * stride + x] = (byte) (x + y);
            }
        }
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                chroma[y * stride + 2 * x] = (byte) x;
                chroma[y * stride + 2 * x + 1] = (byte) y;
            }
        }
        for (long n = 0; preview == Thread.currentThread(); n++) {
            if (n % fps == 0 && !State.running("bmmcameraserver")) {
                event(EVENT_SERVER_DIED);
                return;
            }
            for (Surface surface : surfaces.values()) {
                surface.queueImage(new Frame(width, height, stride, luma, chroma));
            }
            if (n == 0) {
                event(EVENT_FIRST_FRAME);
            }
            try {
                Thread.sleep(1000L / fps);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A preview frame over the camera's buffers: Y, then U and V interleaved in one chroma buffer. */
    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        Frame(int width, int height, int stride, byte[] luma, byte[] chroma) {
            this.width = width;
            this.height = height;
            int chromaLength = stride * (height / 2 - 1) + width - 1;
            planes = new Plane[]{plane(luma, 0, stride * (height - 1) + width, stride, 1),
                    plane(chroma, 0, chromaLength, stride, 2), plane(chroma, 1, chromaLength, stride, 2)};
            mIsImageValid = true;
        }

        private static Plane plane(byte[] data, int offset, int length, int rowStride, int pixelStride) {
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, length).slice().asReadOnlyBuffer();
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }
}
