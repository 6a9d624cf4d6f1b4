// Stand-in (stubs/app_process, a program's own JVM only): Surface of the head unit's framework, a native buffer
// queue; here it hands a producer's images (the stand-in AVMCamera) to its consumer (the stand-in ImageReader).
package android.view;

import android.media.Image;

import java.util.function.Consumer;

public class Surface {
    private volatile Consumer<Image> consumer;

    public Surface(Consumer<Image> consumer) {
        this.consumer = consumer;
    }

    /** A producer queues a filled image; a released surface drops it. */
    public void queueImage(Image image) {
        Consumer<Image> c = consumer;
        if (c != null) {
            c.accept(image);
        } else {
            image.close();
        }
    }

    public void release() {
        consumer = null;
    }
}
