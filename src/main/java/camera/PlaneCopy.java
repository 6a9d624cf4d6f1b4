package camera;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Copies rows of an image plane into a packet. */
public final class PlaneCopy {
    /**
     * Copies rows runs of spanBytes bytes, starting at srcOffset and rowStride apart, to dst at dstOffset,
     * back to back. A last row cut short by the buffer's limit is copied as far as it goes.
     * Returns the offset after the copied rows.
     */
    public static int copyRows(ByteBuffer src, int srcOffset, int rowStride, int spanBytes, int rows,
                               byte[] dst, int dstOffset) {
        ByteBuffer in = src.duplicate();
        for (int i = 0; i < rows; i++, dstOffset += spanBytes) {
            int at = srcOffset + i * rowStride;
            int n = Math.min(spanBytes, in.limit() - at);
            if (n > 0) {
                ((Buffer) in).position(at);
                in.get(dst, dstOffset, n);
            }
        }
        return dstOffset;
    }
}
