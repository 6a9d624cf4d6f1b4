// Stand-in (stubs/app_process, a program's own JVM only): LocalSocket of the head unit's framework, whose socket is
// native; here a Unix-domain socket, the abstract name standing as a socket file in $EVS_DEVICE (device.State).
package android.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

public class LocalSocket {
    private SocketChannel channel;

    public void connect(LocalSocketAddress address) throws IOException {
        // A second connect here opens a new channel over the first; Android's LocalSocket throws
        // IOException, already connected.
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(UnixDomainSocketAddress.of(device.State.file(address.name)));
    }

    public InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    /** Writes straight to the channel: a Channels stream would wait for a read blocked on the other. */
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                for (ByteBuffer buffer = ByteBuffer.wrap(b, off, len); buffer.hasRemaining(); ) channel.write(buffer);
            }
        };
    }
}
