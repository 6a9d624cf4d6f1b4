package camera;

import java.io.DataOutputStream;
import java.io.IOException;

/** One packet to the app: u8 type, i32 big-endian length, payload; flushed. Many threads write. */
public final class PacketWriter {
    /** A region frame (CamStreamHelper.onFrame) and a slot's thumbnail (ImageListener). */
    public static final byte FRAME = 'F', THUMB = 'M';

    public static void write(DataOutputStream out, byte type, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }
}
