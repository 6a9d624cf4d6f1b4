// Stand-in (stubs/app_process, a program's own JVM only): ImageReader of the head unit's framework, whose queue is
// native; here it keeps at most maxImages images queued on its Surface and tells the listener on its Handler.
package android.media;

import android.os.Handler;
import android.view.Surface;

import java.util.ArrayDeque;

public class ImageReader implements AutoCloseable {
    public interface OnImageAvailableListener {
        void onImageAvailable(ImageReader reader);
    }

    private final int maxImages;
    private final ArrayDeque<Image> images = new ArrayDeque<>();
    private final Surface surface = new Surface(this::queued);
    private OnImageAvailableListener listener;
    private Handler handler;
    private boolean closed;

    private ImageReader(int maxImages) {
        this.maxImages = maxImages;
    }

    /**
     * width, height and format are ignored, unlike Android, which checks them and sizes buffers by
     * them.
     */
    public static ImageReader newInstance(int width, int height, int format, int maxImages) {
        return new ImageReader(maxImages);
    }

    public synchronized void setOnImageAvailableListener(OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    public Surface getSurface() {
        return surface;
    }

    /** The newest queued image; the older ones are freed. */
    public synchronized Image acquireLatestImage() {
        Image latest = images.pollLast();
        while (!images.isEmpty()) {
            images.poll().close();
        }
        return latest;
    }

    @Override
    public synchronized void close() {
        closed = true;
        while (!images.isEmpty()) {
            images.poll().close();
        }
    }

    private synchronized void queued(Image image) {
        if (closed || images.size() >= maxImages) {
            image.close();
            return;
        }
        images.add(image);
        OnImageAvailableListener l = listener;
        if (l != null) {
            // A null handler fails here; Android then uses the Looper of the thread that set the
            // listener.
            handler.post(() -> l.onImageAvailable(this));
        }
    }
}
