package camera;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import com.fenrilor.evsoundbyd.cam.CamStreamHelper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Takes the AVM strip's frames on the CamLiveImg thread and hands each to CamStreamHelper.onFrame (the app's
 * region). While the app has no region active (activeSlot 0), every intervalMs it also sends the app a thumbnail of
 * each chosen slot (0..3, the strip's four camera views), except in the view mode (waitTouch), where nothing goes
 * out before the app picks a region. Thumbnail (PacketWriter.THUMB): i64 frameMs, u8 slot, u8 scale, u8 croma,
 * i16 width, i16 height, then Y (every scale-th pixel, width*height), then U and V (every croma-th thumbnail pixel,
 * (width/croma)*(height/croma) each).
 */
public final class ImageListener implements ImageReader.OnImageAvailableListener {
    private final boolean waitTouch;
    private final long[] lastSentMs;
    private final int[] frameIndex;
    private final long intervalMs;
    private final byte[] rowBuffer;
    private final int[] slots;
    private final int scale;
    private final int croma;
    private long lastThumbMs = -1L;
    private boolean failed;

    public ImageListener(boolean waitTouch, long[] lastSentMs, int[] frameIndex, long intervalMs, byte[] rowBuffer,
                         int[] slots, int scale, int croma) {
        this.waitTouch = waitTouch;
        this.lastSentMs = lastSentMs;
        this.frameIndex = frameIndex;
        this.intervalMs = intervalMs;
        this.rowBuffer = rowBuffer;
        this.slots = slots;
        this.scale = scale;
        this.croma = croma;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            CamStreamHelper.cameraFrames++;
            long frameMs = SystemClock.elapsedRealtime();
            CamStreamHelper.onFrame(image, frameMs, lastSentMs, frameIndex);
            if (!waitTouch && CamStreamHelper.activeSlot == 0 && CamStreamHelper.state.getStopReason() == CameraPolicy.RUNNING
                    && image.getWidth() == 5120 && image.getHeight() == 960 && frameMs - lastThumbMs >= intervalMs) {
                lastThumbMs = frameMs;
                for (int slot : slots) {
                    sendThumb(image, slot, frameMs);
                }
            }
        } catch (Throwable error) {
            if (!failed) {
                failed = true;
                CamStreamHelper.logToApp("# erro no quadro: " + CamStreamHelper.describeThrowable(error));
            }
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    private void sendThumb(Image image, int slot, long frameMs) throws IOException {
        Image.Plane[] planes = image.getPlanes();
        int viewWidth = image.getWidth() / 4;
        int width = viewWidth / scale;
        int height = image.getHeight() / scale;
        int chromaWidth = width / croma;
        int chromaHeight = height / croma;
        ByteBuffer packet = ByteBuffer.allocate(15 + width * height + 2 * chromaWidth * chromaHeight);
        packet.putLong(frameMs).put((byte) slot).put((byte) scale).put((byte) croma)
                .putShort((short) width).putShort((short) height);
        sample(planes[0], slot * viewWidth, width, height, scale, 1, packet);
        // A chroma sample covers 2x2 luma pixels, so thumbnail chroma (i, j) lies at chroma (i, j)*scale*croma/2.
        sample(planes[1], slot * viewWidth / 2, chromaWidth, chromaHeight, scale * croma, 2, packet);
        sample(planes[2], slot * viewWidth / 2, chromaWidth, chromaHeight, scale * croma, 2, packet);
        PacketWriter.write(CamStreamHelper.output, PacketWriter.THUMB, packet.array());
    }

    /** Puts the plane's samples (x0 + i*num/den, j*num/den) for i < width, j < height, one row at a time. */
    private void sample(Image.Plane plane, int x0, int width, int height, int num, int den, ByteBuffer out) {
        int pixelStride = plane.getPixelStride();
        int span = ((width - 1) * num / den) * pixelStride + 1;
        for (int j = 0; j < height; j++) {
            PlaneCopy.copyRows(plane.getBuffer(), (j * num / den) * plane.getRowStride() + x0 * pixelStride, 0,
                    span, 1, rowBuffer, 0);
            for (int i = 0; i < width; i++) {
                out.put(rowBuffer[(i * num / den) * pixelStride]);
            }
        }
    }
}
