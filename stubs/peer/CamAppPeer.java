// Stand-in for the app's side of CamStreamHelper's link (the app's reader is not in the tree). It listens on
// 127.0.0.1 or on a local socket's name (a socket file in $EVS_DEVICE, as stubs/app_process's LocalSocket takes
// it), beats every 500 ms (gear 3, parked), sets a region, turns it on once a thumbnail came (or a second after the
// preview started), asks to stop after some frames (and beats no more), and prints what it got.
package peer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class CamAppPeer {
    /** ./run 'main peer.CamAppPeer PORT|NAME [FRAMES=3] [SLOT=1] [L,T,R,B=0,0,640,480] &' (PORT 0: a free one). */
    public static void main(String[] args) throws IOException {
        String[] r = (args.length > 3 ? args[3] : "0,0,640,480").split(",");
        int[] region = {Integer.parseInt(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3])};
        int frames = args.length > 1 ? Integer.parseInt(args[1]) : 3, slot = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        if (!args[0].matches("\\d+")) {
            try (ServerSocketChannel server = listen(Paths.get(System.getenv().getOrDefault("EVS_DEVICE", "target/device"), args[0]))) {
                System.out.println("app: ouvindo no socket local " + args[0]);
                serve(server, frames, slot, region, System.out::println);
            }
            return;
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("app: ouvindo em 127.0.0.1:" + server.getLocalPort());
            serve(server, frames, slot, region, System.out::println);
        }
    }

    /** A local socket's abstract name, as the head unit's stand-ins keep it: a socket file. */
    public static ServerSocketChannel listen(Path file) throws IOException {
        // A socket file outlives its socket, unlike an abstract name, which vanishes when the
        // socket closes. Binding over a file left by an earlier run would fail, so the file is
        // removed first.
        Files.deleteIfExists(file);
        return ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(file));
    }

    public static void serve(ServerSocketChannel server, int frames, int slot, int[] region, Consumer<String> out)
            throws IOException {
        try (Selector selector = Selector.open()) { // a minute at most, as over TCP
            server.configureBlocking(false).register(selector, SelectionKey.OP_ACCEPT);
            if (selector.select(60000) == 0) throw new SocketTimeoutException("Accept timed out");
        }
        SocketChannel socket = server.accept();
        // written straight to the channel: a Channels stream would wait for the read blocked on the other
        serve(socket, Channels.newInputStream(socket), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                socket.write(ByteBuffer.wrap(new byte[] {(byte) b}));
            }
        }, frames, slot, region, out);
    }

    public static void serve(ServerSocket server, int frames, int slot, int[] region, Consumer<String> out)
            throws IOException {
        server.setSoTimeout(60000);
        Socket socket = server.accept();
        serve(socket, socket.getInputStream(), socket.getOutputStream(), frames, slot, region, out);
    }

    private static void serve(Closeable link, InputStream input, OutputStream output, int frames, int slot, int[] region,
            Consumer<String> out) throws IOException {
        try (link) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(input));
            DataOutputStream commands = new DataOutputStream(output);
            send(commands, 'R', ByteBuffer.allocate(9).put((byte) slot).putShort((short) region[0])
                    .putShort((short) region[1]).putShort((short) region[2]).putShort((short) region[3]).array());
            send(commands, 'G', ByteBuffer.allocate(4).putInt(100).array());
            AtomicLong pickAt = new AtomicLong(Long.MAX_VALUE);
            AtomicBoolean stopped = new AtomicBoolean();
            Thread beats = new Thread(() -> {
                try {
                    for (boolean picked = false; !stopped.get(); Thread.sleep(500L)) {
                        send(commands, 'B', ByteBuffer.allocate(4).putInt(3).array());
                        if (!picked && System.currentTimeMillis() >= pickAt.get()) {
                            picked = true;
                            send(commands, 'A', new byte[]{(byte) slot});
                        }
                    }
                } catch (IOException | InterruptedException gone) {
                    // the helper is gone
                }
            });
            beats.setDaemon(true);
            beats.start();
            int got = 0;
            try {
                while (true) {
                    byte type = in.readByte();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    ByteBuffer b = ByteBuffer.wrap(payload);
                    String text = new String(payload, StandardCharsets.UTF_8);
                    switch (type) {
                        case 'H':
                            int pid = b.getInt(), uid = b.getInt(), n = b.getInt();
                            out.accept("app: olá pid=" + pid + " uid=" + uid + " pacote="
                                    + new String(payload, 12, n, StandardCharsets.UTF_8));
                            break;
                        case 'L':
                            out.accept("app: log " + text);
                            if (text.contains("startPreview")) {
                                pickAt.accumulateAndGet(System.currentTimeMillis() + 1000L, Math::min);
                            }
                            break;
                        case 'E':
                            out.accept("app: fim " + text);
                            break;
                        case 'M':
                            out.accept("app: miniatura " + thumb(b));
                            pickAt.set(0L);
                            break;
                        case 'F':
                            out.accept("app: quadro " + frame(b));
                            if (++got == frames) {
                                stopped.set(true); // an app that asked to stop beats no more
                                send(commands, 'S', new byte[0]);
                            }
                            break;
                        default:
                            out.accept("app: pacote " + (char) type + " de " + payload.length + " bytes");
                    }
                }
            } catch (EOFException end) {
                out.accept("app: conexão fechada");
            }
        }
    }

    static void send(DataOutputStream out, char type, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    /** Header, then Y, U, V at the thumbnail's first and last pixel. */
    static String thumb(ByteBuffer b) {
        b.getLong();
        int slot = b.get(), scale = b.get(), croma = b.get(), w = b.getShort(), h = b.getShort();
        int u = 15 + w * h, v = u + (w / croma) * (h / croma);
        return "canal " + slot + " " + w + "x" + h + " escala " + scale + " croma " + croma + " bytes " + b.limit()
                + " yuv(0,0)=" + at(b, 15) + "," + at(b, u) + "," + at(b, v) + " y(" + (w - 1) + "," + (h - 1) + ")="
                + at(b, 15 + (h - 1) * w + w - 1);
    }

    /** Header, then Y, U, V at the region's first and last pixel, read through the packed spans. */
    static String frame(ByteBuffer b) {
        int index = b.getInt();
        b.getLong();
        int slot = b.get(), left = b.getShort(), top = b.getShort(), w = b.getShort(), h = b.getShort();
        int yps = b.get(), ups = b.get(), vps = b.get();
        int ySpan = (w - 1) * yps + 1, uSpan = (w / 2 - 1) * ups + 1, vSpan = (w / 2 - 1) * vps + 1;
        int u = 24 + h * ySpan, v = u + (h / 2) * uSpan;
        return "#" + index + " canal " + slot + " " + left + "," + top + " " + w + "x" + h + " passos " + yps + "/"
                + ups + "/" + vps + " bytes " + b.limit() + " (esperados " + (v + (h / 2) * vSpan) + ") yuv(0,0)="
                + at(b, 24) + "," + at(b, u) + "," + at(b, v) + " yuv(" + (w - 1) + "," + (h - 1) + ")="
                + at(b, 24 + (h - 1) * ySpan + (w - 1) * yps) + "," + at(b, u + (h / 2 - 1) * uSpan + (w / 2 - 1) * ups)
                + "," + at(b, v + (h / 2 - 1) * vSpan + (w / 2 - 1) * vps);
    }

    private static int at(ByteBuffer b, int offset) {
        return b.get(offset) & 0xFF;
    }
}
