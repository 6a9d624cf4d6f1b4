/*
 * Runs as a standalone helper process that connects back to an app over an abstract local socket
 * or loopback TCP, then streams cropped YUV regions of a 5120x960 AVMCamera preview to it. main
 * parses the arguments, builds the shared CameraState, connects, sends a start packet and calls
 * runCapture. runCapture waits for the app's first heartbeat, may wait for activity to settle,
 * opens the camera through reflection and polls state.check until it stops being RUNNING, then
 * runs waitStop, tears everything down and sends a summary. onFrame packs each accepted frame into
 * latestFrame and wakes waiters on frameLock. Most state is static and shared across the input,
 * capture, check and sender threads, with CameraState guarded by its own monitor.
 */
package com.fenrilor.evsoundbyd.cam;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import link.StreamReader;

import watch.FrameSaver;
import l.GuardTask;
import watch.ThrottleState;
import watch.QuietGate;

import camera.CameraPatterns;
import camera.CameraPolicy;
import camera.CameraState;
import camera.EventHandler;
import camera.GearMode;
import camera.ImageListener;
import camera.PacketWriter;
import camera.PlaneCopy;

import text.StringCache;

public final class CamStreamHelper {
    /**
     * Last camera user seen; the capture loop and waitStop compare new lookups against it to log
     * and react only to changes.
     */
    public static volatile String lastUser;
    /**
     * Cached reflective handle and service object, filled lazily on the first successful
     * currentCameraUser call and reused after that.
     */
    public static Method currentUserMethod;
    public static Object cameraService;
    /**
     * Stays null until attachStreams runs; while it is null, logToApp falls back to stderr and
     * reportSummary skips the packet.
     */
    public static volatile DataOutputStream output;
    /**
     * Created in main before any connection, so every method that synchronizes on it or calls
     * check can assume it is non-null once main has started.
     */
    public static CameraState state;
    public static volatile boolean cameraRunning;
    /**
     * Index into regions chosen per frame in onFrame; only values 1 to 4 can select a region, so 0
     * or anything out of range drops every frame.
     */
    public static volatile int activeSlot;
    /**
     * Frame, byte and timing counters read only by reportSummary; packTime sums the milliseconds
     * onFrame spends copying planes.
     */
    public static volatile int cameraFrames;
    public static volatile int sentFrames;
    public static volatile int droppedFrames;
    public static volatile int avmEvents;
    public static volatile long packTime;
    public static volatile long checkTime;
    public static volatile long checkCount;
    public static volatile long checkMax;
    public static volatile long bytesSent;
    /**
     * Counts frames of the wrong size; only the first one is logged and saved, later ones are
     * dropped without noise.
     */
    public static int sizeWarnings;
    /**
     * Reference point for every log timestamp, taken when the class loads.
     */
    public static final long startTime = SystemClock.elapsedRealtime();
    /**
     * Both stay -1 until the capture stops and teardown begins; the closing log prints -1 when
     * stopTime was never set.
     */
    public static volatile long stopTime = -1L;
    public static volatile long closeStartTime = -1L;
    /**
     * Activity tracker used only by waitStop to decide when the camera may be closed.
     */
    public static final QuietGate monitor = new QuietGate(1);
    /**
     * Holds at most one packed frame awaiting the sender; onFrame replaces it and counts a
     * replaced packet as dropped.
     */
    public static final AtomicReference<byte[]> latestFrame = new AtomicReference<>();
    /**
     * Five entries indexed by slot, each read as left, top, right, bottom in pixels, since onFrame
     * subtracts index 0 from 2 for width and 1 from 3 for height.
     */
    public static final int[][] regions = new int[5][];
    /**
     * Recycled packet arrays; onFrame refills it only while it holds fewer than three.
     */
    public static final ConcurrentLinkedQueue<byte[]> bufferPool = new ConcurrentLinkedQueue<>();
    /**
     * Target spacing between sent frames in milliseconds; non-4 slots skip frames closer than half
     * of it, slot 4 uses it for its credit scheme.
     */
    public static volatile long minFrameGap = 100L;
    public static final Object frameLock = new Object();
    public static volatile String lastFocus = "";
    /**
     * openCamera refuses any nonzero id that differs from openedCameraId, so runCapture must set
     * openedCameraId before opening.
     */
    public static volatile int requestedCameraId = 0;
    public static volatile int openedCameraId = 0;
    /**
     * Credit state for slot 4 throttling in onFrame, touched only from there.
     */
    public static final ThrottleState throttle;
    /**
     * Starts true and flips to false once the narrower window dump lacks a focus line; it never
     * turns back on.
     */
    public static volatile boolean useDisplaysDump;
    public static volatile long focusIntervalMs;
    /**
     * Cleared on the first failed user lookup, which both silences later failure logs and makes
     * the polling loops skip further lookups.
     */
    public static volatile boolean userLookupOk;

    static {
        // lastFrameMs starts at -1 so the first slot 4 frame takes the reset branch and is sent
        // straight away.
        ThrottleState initial = new ThrottleState();
        initial.lastFrameMs = -1L;
        throttle = initial;
        useDisplaysDump = true;
        focusIntervalMs = 2000L;
        userLookupOk = true;
    }

    /**
     * Returns args[index] when the array is long enough and the entry is non-null, otherwise the
     * fallback; an empty string counts as present and is returned as is. For example, with three
     * arguments, index 8 yields the fallback.
     */
    public static String argOr(String[] args, int index, String fallback) {
        if (args != null && args.length > index) {
            String value = args[index];
            if (value != null) {
                fallback = value;
            }
        }
        return fallback;
    }

    public static void attachStreams(InputStream input, OutputStream sink) {
        // The 64 KiB buffer batches outgoing packets; nothing here flushes it, which main does in
        // its finally block.
        output = new DataOutputStream(new BufferedOutputStream(sink, 64 * 1024));
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        // The reader runs on a daemon thread so it cannot keep the process alive once main
        // finishes.
        Thread inputThread = new Thread(new StreamReader(in, 15), "CamLiveIn");
        inputThread.setDaemon(true);
        inputThread.start();
    }

    /**
     * Resolves the camera manager binder, wraps it with the Stub's asInterface and caches the
     * getCurrentCameraUser method on first use, then invokes it on each call. A String result is
     * returned directly, any other object is asked for getPackageName. Any failure returns null
     * and clears userLookupOk; if the binder lookup fails, the cache stays empty, so a later call
     * tries the lookup again.
     */
    public static String currentCameraUser() {
        try {
            if (currentUserMethod == null) {
                Object binder = Class.forName("android.os.ServiceManager")
                        .getMethod("getService", String.class)
                        .invoke(null, "bydcameramanager");
                if (binder == null) {
                    throw new IllegalStateException("sem bydcameramanager");
                }
                Method asInterface = Class.forName("android.hardware.IBYDCameraService$Stub")
                        .getDeclaredMethod("asInterface", IBinder.class);
                asInterface.setAccessible(true);
                cameraService = asInterface.invoke(null, binder);
                currentUserMethod = cameraService.getClass().getDeclaredMethod("getCurrentCameraUser");
                currentUserMethod.setAccessible(true);
            }
            Object user = currentUserMethod.invoke(cameraService);
            if (user == null) {
                return null;
            }
            if (user instanceof String) {
                return (String) user;
            }
            Object packageName = user.getClass().getMethod("getPackageName").invoke(user);
            return packageName != null ? packageName.toString() : null;
        } catch (Throwable error) {
            // Logs only the first failure, because the flag is cleared right after.
            if (userLookupOk) {
                logToApp("usuário da câmera indisponível: " + describeThrowable(error));
            }
            userLookupOk = false;
            return null;
        }
    }

    /**
     * Tries the abstract-namespace local socket first and falls back to loopback TCP only if that
     * fails and tcpPort is positive. Returns false when the name is empty and the port is zero or
     * negative, or when both attempts fail.
     */
    public static boolean connectToApp(String localSocketName, int tcpPort) {
        if (localSocketName != null && !localSocketName.isEmpty()) {
            try {
                LocalSocket socket = new LocalSocket();
                socket.connect(new LocalSocketAddress(localSocketName, LocalSocketAddress.Namespace.ABSTRACT));
                attachStreams(socket.getInputStream(), socket.getOutputStream());
                logStderr("conectado pelo socket local " + localSocketName);
                return true;
            } catch (Throwable error) {
                logStderr("socket local falhou: " + error);
            }
        }
        if (tcpPort > 0) {
            try {
                Socket socket = new Socket();
                // The three-second timeout bounds the wait when nothing listens on the port.
                socket.connect(new InetSocketAddress("127.0.0.1", tcpPort), 3000);
                // Disables Nagle's algorithm so small control and log packets are not held back.
                socket.setTcpNoDelay(true);
                attachStreams(socket.getInputStream(), socket.getOutputStream());
                logStderr("conectado por TCP 127.0.0.1:" + tcpPort);
                return true;
            } catch (Throwable error) {
                logStderr("TCP falhou: " + error);
                return false;
            }
        }
        return false;
    }

    /**
     * Builds one summary line from the counters and the state's report, logs it and also sends it
     * as its own packet type, so the app receives it twice under different types.
     */
    public static void reportSummary(long startServerPid, long endServerPid, String finalReason) {
        String report;
        synchronized (state) {
            report = state.report;
        }
        // pack_ms averages over sent plus dropped frames, since both were packed: packTime 300
        // with 20 sent and 10 dropped gives 10.0, and it is 0 whenever nothing was sent.
        // checagem_ms divides checkTime by checkCount the same way.
        String line = String.format(Locale.US,
                "fim=%s detalhe=%s pid_antes=%d pid_depois=%d quadros_cam=%d enviados=%d "
                        + "perdidos=%d bytes=%d pack_ms=%.1f checagem_ms=%.0f checagem_max=%d "
                        + "eventos_avm=%d",
                finalReason, report, startServerPid, endServerPid,
                cameraFrames, sentFrames,
                droppedFrames, bytesSent,
                sentFrames == 0 ? 0.0 : (double) packTime / Math.max(1, sentFrames + droppedFrames),
                checkCount != 0L ? (double) checkTime / checkCount : 0.0,
                checkMax,
                avmEvents);
        logToApp("# " + line);
        try {
            DataOutputStream out = output;
            if (out != null) {
                PacketWriter.write(out, (byte) 69, line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
            // sem o app, não tem o relato
        }
    }

    public static void logStderr(String line) {
        System.err.println("evscamlive [" + (SystemClock.elapsedRealtime() - startTime) + "ms] " + line);
    }

    /**
     * Runs the command through sh with stderr merged into stdout and returns the whole output, or
     * an empty string on any failure.
     */
    public static String runShell(String command) {
        try {
            java.lang.Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            InputStream in = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Drains the pipe before waitFor so a child with lots of output cannot block on a full
            // pipe while this thread waits for it.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] bytes = out.toByteArray();
            process.waitFor();
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Throwable error) {
            return "";
        }
    }

    /**
     * Kills its own pid first; if that returns, halt ends the VM without running shutdown hooks or
     * finalizers.
     */
    public static void killAndHalt(int code) {
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable ignored) {
        }
        Runtime.getRuntime().halt(code);
    }

    /**
     * Returns up to three focus lines from dumpsys; callers compare the whole string to detect a
     * focus change. The display-only dump is tried first, and once its output lacks mCurrentFocus,
     * every later call uses the full window dump.
     */
    public static String readFocus() {
        if (useDisplaysDump) {
            String focus = runShell("dumpsys window displays 2>/dev/null | grep -E 'mCurrentFocus|mFocusedApp' | head -3");
            if (focus.contains("mCurrentFocus")) {
                return focus;
            }
            useDisplaysDump = false;
            logToApp("# 'dumpsys window displays' sem mCurrentFocus: uso o dumpsys window inteiro");
        }
        return runShell("dumpsys window 2>/dev/null | grep -E 'mCurrentFocus|mFocusedApp' | head -3");
    }

    /**
     * Reflective no-argument call whose failures are logged rather than thrown, so teardown steps
     * can keep going after one of them fails.
     */
    public static void callNoArg(Class clazz, Object obj, String name) {
        try {
            Method method = clazz.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(obj);
        } catch (Throwable error) {
            logToApp(StringCache.builder(name, " falhou: ").append(describeThrowable(error)).toString());
        }
    }

    /**
     * Sends the line with an elapsed-time stamp as a log packet when a stream is attached; if
     * there is no stream or the write throws, it goes to stderr without the stamp, where logStderr
     * adds its own.
     */
    public static void logToApp(String line) {
        String stamped = "[" + (SystemClock.elapsedRealtime() - startTime) + "ms] " + line;
        DataOutputStream out = output;
        if (out != null) {
            try {
                PacketWriter.write(out, (byte) 76,
                        (stamped == null ? "" : stamped).getBytes(StandardCharsets.UTF_8));
                return;
            } catch (Throwable ignored) {
                // segue para o stderr
            }
        }
        logStderr(line);
    }

    /**
     * Opens the camera by the constructor(int) plus open() route, or by the static open(int)
     * factory when that route fails. Returns null for a refused id, when the state has stopped
     * running, or when both routes fail.
     */
    public static Object openCamera(Class cameraClass, int id) {
        if (id != 0 && id != openedCameraId) {
            return null;
        }
        Object camera = null;
        try {
            Constructor constructor = cameraClass.getDeclaredConstructor(int.class);
            constructor.setAccessible(true);
            camera = constructor.newInstance(id);
            Method open = cameraClass.getDeclaredMethod("open");
            open.setAccessible(true);
            Object result = open.invoke(camera);
            // Success unless open returns Boolean.FALSE or a negative number; a null or void
            // result, or 0, counts as opened, while -1 counts as a failure.
            if (!Boolean.FALSE.equals(result) && (!(result instanceof Number) || ((Number) result).intValue() >= 0)) {
                return camera;
            }
            logToApp("construtor+open devolveu " + result + " (não abriu)");
        } catch (NoSuchMethodException missing) {
            logToApp("sem construtor(int)/open(): tento a fábrica estática com o mesmo id");
        } catch (Throwable error) {
            logToApp("construtor+open falhou: " + describeThrowable(error));
        }
        // An instance built but not opened, including one whose class lacks open(), is closed
        // before the fallback is tried.
        if (camera != null) {
            callNoArg(cameraClass, camera, "close");
        }
        // Re-checks the session before the second attempt so a stop that arrived during the first
        // one is honoured.
        if (state.check(SystemClock.elapsedRealtime(), -2L, null) != CameraPolicy.RUNNING) {
            return null;
        }
        try {
            Method open = cameraClass.getDeclaredMethod("open", int.class);
            open.setAccessible(true);
            return open.invoke(null, id);
        } catch (Throwable error) {
            logToApp("fábrica estática open(" + id + ") falhou: " + describeThrowable(error));
            return null;
        }
    }

    /**
     * Takes the first pid that pidof prints for the camera server, so "1234 5678" yields 1234;
     * empty or non-numeric output gives -1.
     */
    public static long readServerPid() {
        String current = runShell("pidof bmmcameraserver").trim();
        if (current.isEmpty()) {
            return -1L;
        }
        try {
            return Long.parseLong(current.split("\\s+")[0]);
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Arguments by position: 0 local socket name, 1 TCP port, 2 user package, 3 maximum
     * milliseconds, 4 frames per second, 5 scale divisor, 6 comma-separated slots, 7 croma step, 8
     * gear name, 9 focus interval, 10 camera id. Every exit path, including a failed connection,
     * runs the finally block, which flushes and halts the process.
     */
    public static void main(String[] args) {
        logStderr("início: uid=" + android.os.Process.myUid() + " pid=" + android.os.Process.myPid()
                + " args=" + (args == null ? 0 : args.length));
        String localName = argOr(args, 0, "");
        int tcpPort = 0;
        try {
            tcpPort = Integer.parseInt(argOr(args, 1, "0").trim());
        } catch (Throwable error) {
            // usado só se o socket local não conectar
        }
        String userPackage = argOr(args, 2, "");
        GearMode gear;
        String gearName = argOr(args, 8, "park");
        // Any gear name other than drive or view, including a missing one, means PARKED.
        if ("drive".equals(gearName)) {
            gear = GearMode.DRIVE;
        } else if ("view".equals(gearName)) {
            gear = GearMode.VIEW;
        } else {
            gear = GearMode.PARKED;
        }
        long maxMs = 60000L;
        try {
            maxMs = Long.parseLong(argOr(args, 3, "60000").trim());
        } catch (Throwable ignored) {
        }
        long deadline = CameraPolicy.deadlineMs(gear, maxMs);
        double requestedFps = 1.0;
        try {
            requestedFps = Double.parseDouble(argOr(args, 4, "1").trim());
        } catch (Throwable ignored) {
        }
        // Inputs are clamped: fps to 0.2..5, scale to 2..8, croma step to 1..4, and focus interval
        // to 500..5000 ms. Parse failures keep the defaults.
        double fps = Math.max(0.2, Math.min(5.0, requestedFps));
        int scale = 2;
        try {
            scale = Integer.parseInt(argOr(args, 5, "2").trim());
        } catch (Throwable ignored) {
        }
        scale = Math.max(2, Math.min(8, scale));
        int[] slots;
        {
            boolean[] seen = new boolean[4];
            int count = 0;
            // Keeps slots 0 to 3 once each, in ascending order, ignoring duplicates, out-of-range
            // and non-numeric entries: "2,0,2,9" gives {0, 2}. If nothing valid remains, all four
            // slots are used.
            for (String raw : argOr(args, 6, "0,1,2").split(",")) {
                try {
                    int slot = Integer.parseInt(raw.trim());
                    if (slot >= 0 && slot <= 3 && !seen[slot]) {
                        seen[slot] = true;
                        count++;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            if (count == 0) {
                slots = new int[]{0, 1, 2, 3};
            } else {
                slots = new int[count];
                int i = 0;
                for (int slot = 0; slot < 4; slot++) {
                    if (seen[slot]) {
                        slots[i++] = slot;
                    }
                }
            }
        }
        int croma = 2;
        try {
            croma = Integer.parseInt(argOr(args, 7, "2").trim());
        } catch (Throwable ignored) {
        }
        croma = Math.max(1, Math.min(4, croma));
        long focusMs = 2000L;
        try {
            // The default interval depends on the gear, 1000 ms for DRIVE and 2000 ms otherwise,
            // before the clamp below.
            focusMs = Long.parseLong(argOr(args, 9, gear == GearMode.DRIVE ? "1000" : "2000").trim());
        } catch (Throwable ignored) {
        }
        focusIntervalMs = Math.max(500L, Math.min(5000L, focusMs));
        int cameraId = 0;
        try {
            cameraId = Integer.parseInt(argOr(args, 10, "0").trim());
        } catch (Throwable ignored) {
        }
        requestedCameraId = cameraId;
        try {
            // Throws if a main looper already exists, which is ignored.
            Looper.prepareMainLooper();
        } catch (Throwable ignored) {
        }
        // The state must exist before the watchdog starts and before any connection, since both
        // the input thread and the logging paths may touch it.
        state = new CameraState(gear, SystemClock.elapsedRealtime(), deadline);
        Thread watchdog = new Thread(new GuardTask(27), "CamLiveDog");
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            if (!connectToApp(localName, tcpPort)) {
                logStderr("sem conexão com o app (local=" + localName + " tcp=" + tcpPort + "): saio sem abrir nada");
                return;
            }
            DataOutputStream out = output;
            int startPid = android.os.Process.myPid();
            int startUid = android.os.Process.myUid();
            // Sized for the worst case: up to three UTF-8 bytes per char, and a surrogate pair
            // takes four bytes for two chars, plus 12 bytes for the three ints. For "com.x" that
            // is 31 bytes allocated and 17 written.
            ByteBuffer start = ByteBuffer.allocate(userPackage.length() * 3 + 16);
            byte[] userBytes = userPackage.getBytes(StandardCharsets.UTF_8);
            start.putInt(startPid).putInt(startUid).putInt(userBytes.length).put(userBytes);
            int startLength = start.position();
            // Only the written prefix is sent, not the whole backing array.
            byte[] startBytes = new byte[startLength];
            System.arraycopy(start.array(), 0, startBytes, 0, startLength);
            PacketWriter.write(out, (byte) 72, startBytes);
            logToApp(String.format(Locale.US,
                    "ajudante uid=%d pid=%d modo=%s prazo=%d ms quadros/s=%.1f divisor=%d croma=%d slots=%s foco a cada %d ms",
                    android.os.Process.myUid(), android.os.Process.myPid(), gear, deadline, fps, scale, croma,
                    argOr(args, 6, "0,1,2"), focusIntervalMs));
            runCapture(fps, scale, croma, slots);
        } catch (Throwable fatal) {
            logToApp("# ERRO geral: " + fatal);
        } finally {
            try {
                if (output != null) {
                    output.flush();
                }
            } catch (Throwable ignored) {
            }
            killAndHalt(0);
        }
    }

    public static String readFile(String path) {
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable error) {
            return null;
        }
    }

    public static String describeThrowable(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }

    /**
     * Drives one capture session from first heartbeat to summary: gate, open, stream, wait, tear
     * down, report. Each early return sends its own summary first, so every path ends with exactly
     * one reportSummary call.
     */
    public static void runCapture(double fps, int scale, int croma, int[] slots) {
        // Espera o primeiro batimento do app ou o fim da sessão.
        while (true) {
            boolean beatSeen;
            synchronized (state) {
                beatSeen = state.firstBeatMs >= 0L;
            }
            if (beatSeen || state.check(SystemClock.elapsedRealtime(), -2L, null) != CameraPolicy.RUNNING) {
                break;
            }
            pause(50L);
        }
        // The wait loop also ends when the session stops, so this check tells a stop apart from a
        // heartbeat.
        if (state.check(SystemClock.elapsedRealtime(), -2L, null) != CameraPolicy.RUNNING) {
            reportSummary(-1L, -1L, "antes de abrir");
            return;
        }

        long startServerPid = readServerPid();
        synchronized (state) {
            // Stored in the state so check and waitStop can compare later pids with it.
            state.startServerPid = startServerPid;
        }
        String lastFocus = readFocus();
        CamStreamHelper.lastFocus = lastFocus;
        StringBuilder serverLine = new StringBuilder("bmmcameraserver pid antes = ").append(startServerPid)
                .append(" | binder ");
        String serviceState;
        try {
            if (Class.forName("android.os.ServiceManager")
                    .getMethod("checkService", String.class)
                    .invoke(null, "bmmcameraserver") != null) {
                serviceState = "ok";
            } else {
                serviceState = "AUSENTE";
            }
        } catch (Throwable ignored) {
            serviceState = "AUSENTE";
        }
        logToApp(serverLine.append(serviceState).toString());
        logToApp("foco antes: " + lastFocus.trim());
        if (startServerPid <= 0L) {
            logToApp("# sem pid do bmmcameraserver: a regra do pid fica sem referência");
        }
        String startUser = currentCameraUser();
        state.setUser(startUser);
        lastUser = startUser;
        logToApp("usuário da câmera (IBYDCameraService) antes = "
                + (userLookupOk ? String.valueOf(startUser) : "não deu para ler"));
        // First check that also gets the server pid and focus, so a changed server or focus before
        // opening ends the session here.
        if (state.check(SystemClock.elapsedRealtime(), startServerPid, lastFocus) != CameraPolicy.RUNNING) {
            reportSummary(startServerPid, readServerPid(), "antes de abrir");
            return;
        }
        // In VIEW mode the camera opens only once the QuietGate reports settled; heartbeats, focus
        // changes and camera user changes each mark activity and push that moment back.
        if (state.mode == GearMode.VIEW) {
            // Na vista, só abre depois que foco, usuário e batimentos assentarem.
            QuietGate viewWatch = new QuietGate(2);
            long lookAroundMs = SystemClock.elapsedRealtime();
            int gear;
            synchronized (state) {
                gear = state.gear;
            }
            synchronized (viewWatch) {
                // Marks activity at the start only when state.gear is 1.
                if (gear == 1) {
                    viewWatch.markActivity(lookAroundMs);
                }
            }
            // The first focus check is put off by 500 ms, while the user check runs on the first
            // pass; after that they repeat every 500 ms and 250 ms.
            long lastFocusCheckMs = SystemClock.elapsedRealtime() + 500L;
            long lastUserCheckMs = 0L;
            while (true) {
                if (state.check(SystemClock.elapsedRealtime(), -2L, null) != CameraPolicy.RUNNING) {
                    reportSummary(startServerPid, readServerPid(), "antes de abrir");
                    return;
                }
                long seenMs;
                synchronized (state) {
                    seenMs = state.lastBeatMs;
                }
                if (seenMs >= 0L) {
                    viewWatch.markActivity(seenMs);
                }
                if (SystemClock.elapsedRealtime() >= lastFocusCheckMs) {
                    long serverPid = readServerPid();
                    String currentFocus = readFocus();
                    if (!currentFocus.equals(lastFocus)) {
                        logToApp("foco: " + currentFocus.trim());
                        viewWatch.markActivity(SystemClock.elapsedRealtime());
                        lastFocus = currentFocus;
                    }
                    // The result is ignored here; a stop it records is caught by the check at the
                    // top of the next pass.
                    state.check(SystemClock.elapsedRealtime(), serverPid, currentFocus);
                    lastFocusCheckMs = SystemClock.elapsedRealtime() + 500L;
                }
                if (userLookupOk && SystemClock.elapsedRealtime() >= lastUserCheckMs) {
                    String user = currentCameraUser();
                    if (user == null ? startUser != null : !user.equals(startUser)) {
                        logToApp("usuário da câmera: " + user);
                        viewWatch.markActivity(SystemClock.elapsedRealtime());
                    }
                    state.setUser(user);
                    lastUserCheckMs = SystemClock.elapsedRealtime() + 250L;
                    startUser = user;
                }
                if (viewWatch.isSettled(SystemClock.elapsedRealtime())) {
                    CamStreamHelper.lastFocus = lastFocus;
                    lastUser = startUser;
                    StringBuilder settled = new StringBuilder("BYD assentada: abro ")
                            .append(SystemClock.elapsedRealtime() - lookAroundMs)
                            .append(" ms depois do primeiro batimento (marcha ");
                    int currentGear;
                    synchronized (state) {
                        currentGear = state.gear;
                    }
                    logToApp(settled.append(currentGear).append(")").toString());
                    break;
                }
                pause(50L);
            }
        }

        Class<?> cameraClass;
        try {
            cameraClass = Class.forName("android.hardware.AVMCamera");
        } catch (Throwable missing) {
            logToApp("sem android.hardware.AVMCamera (CLASSPATH sem o bmmcamera.jar?): " + missing);
            reportSummary(startServerPid, readServerPid(), "sem AVMCamera");
            return;
        }
        int beforeCount = -1;
        int allowed;
        // A nonzero id is used only if CameraPolicy accepts it together with the device count
        // parsed from media.camera, with -1 when the count cannot be read; otherwise id 0 is used.
        if (requestedCameraId != 0) {
            String countLine = runShell(
                    "dumpsys media.camera 2>/dev/null | grep -m 1 -i 'Number of camera devices'");
            Matcher matcher = CameraPatterns.CAMERA_COUNT.matcher(countLine);
            if (matcher.find()) {
                try {
                    beforeCount = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    beforeCount = -1;
                }
            } else {
                beforeCount = -1;
            }
            if (CameraPolicy.mayUseCameraId(requestedCameraId, beforeCount)) {
                allowed = requestedCameraId;
            } else {
                allowed = 0;
            }
            logToApp("id pedido " + requestedCameraId + " | câmeras no media.camera = "
                    + (beforeCount == -1 ? "não lido" : String.valueOf(beforeCount))
                    + " -> abro o id " + allowed);
        } else {
            allowed = 0;
        }
        // Checked again for the final id, so a refused id 0 also ends the session before anything
        // is opened.
        if (!CameraPolicy.mayUseCameraId(allowed, beforeCount)) {
            reportSummary(startServerPid, startServerPid, "id proibido");
            return;
        }
        // Must be set before openCamera, whose guard rejects a nonzero id that differs from it.
        openedCameraId = allowed;
        Object camera = null;
        HandlerThread captureThread = null;
        ImageReader reader = null;
        Surface surface = null;
        boolean addedPreview = false;
        boolean startedPreview = false;
        try {
            camera = openCamera(cameraClass, allowed);
            if (camera == null) {
                // Returning inside the try still runs the finally block; with camera null it skips
                // waitStop and the camera calls, and the summary here is the only one sent.
                reportSummary(startServerPid, readServerPid(), "não abriu");
                return;
            }
            cameraRunning = true;
            logToApp("AVMCamera(" + allowed + ").open() = ok");

            registerEventCallback(cameraClass, camera);
            captureThread = new HandlerThread("CamLiveImg");
            captureThread.start();
            reader = ImageReader.newInstance(5120, 960, ImageFormat.YUV_420_888, 4);
            // Milliseconds between sent frames, rounded: 2 fps gives 500, 0.2 fps gives 5000, 3
            // fps gives 333.
            final long intervalMs = Math.round(1000.0 / fps);
            final long[] lastSentMs = {0L};
            final int[] frameIndex = {0};
            // VIEW mode is passed to the listener as its wait flag, along with the shared timing
            // arrays.
            final boolean waitTouch = state.mode == GearMode.VIEW;
            final byte[] rowBuffer = new byte[10304];
            reader.setOnImageAvailableListener(new ImageListener(
                    waitTouch, lastSentMs, frameIndex, intervalMs, rowBuffer, slots, scale,
                    croma), new Handler(captureThread.getLooper()));
            surface = reader.getSurface();
            Thread senderThread = new Thread(new GuardTask(28), "CamLiveOut");
            senderThread.setDaemon(true);
            senderThread.start();
            Method add = cameraClass.getDeclaredMethod("addPreviewSurface", Surface.class, int.class);
            add.setAccessible(true);
            Object added = add.invoke(camera, surface, 0);
            // Each flag is set only after its call returns, so teardown undoes only the steps that
            // happened.
            addedPreview = true;
            Method start = cameraClass.getDeclaredMethod("startPreview");
            start.setAccessible(true);
            Object started = start.invoke(camera);
            startedPreview = true;
            logToApp("addPreviewSurface(canal 0) = " + added + " | startPreview = " + started);
            Thread checkThread = new Thread(new GuardTask(29), "CamLiveChk");
            checkThread.setDaemon(true);
            checkThread.start();
            long nextUserCheckMs = 0L;
            // Polls the camera user every 250 ms until state.check reports a stop; the other work
            // runs on the listener, sender and check threads.
            while (state.check(SystemClock.elapsedRealtime(), -2L, null) == CameraPolicy.RUNNING) {
                if (userLookupOk && SystemClock.elapsedRealtime() >= nextUserCheckMs) {
                    String user = currentCameraUser();
                    if (user != null && !user.equals(lastUser)) {
                        logToApp("usuário da câmera: " + user);
                    }
                    lastUser = user;
                    state.setUser(user);
                    nextUserCheckMs = SystemClock.elapsedRealtime() + 250L;
                }
                pause(50L);
            }

            stopTime = SystemClock.elapsedRealtime();
            StringBuilder stopBuilder = new StringBuilder();
            stopBuilder.append("# parando: ");
            stopBuilder.append(StringCache.stopReason(state.getStopReason()));
            stopBuilder.append(" (");
            String report;
            synchronized (state) {
                report = state.report;
            }
            stopBuilder.append(report);
            stopBuilder.append(")");
            logToApp(stopBuilder.toString());
        } catch (Throwable captureError) {
            logToApp("erro na câmera: " + describeThrowable(captureError));
            stopTime = SystemClock.elapsedRealtime();
        } finally {
            // waitStop may delay closing; it runs only when a camera was opened.
            if (camera != null) {
                waitStop();
            }

            closeStartTime = SystemClock.elapsedRealtime();
            // The listener is detached first so no frame is handled while the preview and camera
            // are taken down.
            if (reader != null) {
                try {
                    reader.setOnImageAvailableListener(null, null);
                } catch (Throwable ignored) {
                }
            }
            if (startedPreview) {
                callNoArg(cameraClass, camera, "stopPreview");
            }
            if (addedPreview) {
                try {
                    Method remove = cameraClass.getDeclaredMethod("rmPreviewSurface", Surface.class, int.class);
                    remove.setAccessible(true);
                    remove.invoke(camera, surface, 0);
                } catch (Throwable closeCallbackError) {
                    logToApp("rmPreviewSurface falhou: " + describeThrowable(closeCallbackError));
                }
            }
            // The event callback is cleared before close so no more events reach the proxy.
            if (camera != null) {
                try {
                    Method setCallback = cameraClass.getMethod("setEventCallback",
                            Class.forName("android.hardware.AVMCamera$IEventCallback"));
                    setCallback.invoke(camera, (Object) null);
                } catch (Throwable closeNotificationError) {
                    // a notificação não é indispensável para desligar
                }
                callNoArg(cameraClass, camera, "close");
            }
            cameraRunning = false;
            // Brief pause after the camera closes, before the image thread is stopped.
            pause(100L);
            if (captureThread != null) {
                try {
                    captureThread.quitSafely();
                } catch (Throwable ignored) {
                }
                try {
                    // Waits at most 500 ms for the image thread, so a stuck handler cannot hold up
                    // teardown.
                    captureThread.join(500L);
                } catch (Throwable ignored) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
            if (surface != null) {
                try {
                    surface.release();
                } catch (Throwable ignored) {
                }
            }
            logToApp("câmera fechada em "
                    + (stopTime > 0L ? (SystemClock.elapsedRealtime() - stopTime) : -1L)
                    + " ms depois do pedido");
        }
        // Gives the camera server time to settle before its pid is read again for the summary.
        pause(300L);
        String stopReason = StringCache.stopReason(state.getStopReason());
        reportSummary(startServerPid, readServerPid(), stopReason);
    }

    /**
     * Installs a dynamic proxy for AVMCamera$IEventCallback whose calls all go to EventHandler; if
     * the interface or setter is missing, the failure is logged and capture goes on without
     * events.
     */
    public static void registerEventCallback(Class cameraClass, Object camera) {
        try {
            Class<?> callbackClass = Class.forName("android.hardware.AVMCamera$IEventCallback");
            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass}, new EventHandler());
            Method setCallback = cameraClass.getMethod("setEventCallback", callbackClass);
            setCallback.invoke(camera, callback);
        } catch (Throwable error) {
            logToApp("setEventCallback indisponível: " + describeThrowable(error));
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag instead of swallowing it, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Packs one frame: picks the region for activeSlot, throttles, checks the size, then writes a
     * 24-byte header and the Y, U and V rows of the region into a packet placed in latestFrame.
     * Frames are dropped without a packet when there is no region, when getStopReason is not 1,
     * when throttled, or when the size is not 5120x960.
     */
    public static void onFrame(Image image, long frameMs, long[] lastSentMs, int[] frameIndex) {
        int slot = activeSlot;
        int[] region = slot > 0 && slot < regions.length ? regions[slot] : null;
        if (region == null || state.getStopReason() != 1) {
            return;
        }
        if (slot != 4) {
            // With the default gap of 100 ms, frames less than 50 ms after the last sent one are
            // skipped.
            if (frameMs - lastSentMs[0] < minFrameGap / 2L) {
                return;
            }
        } else {
            // No canal 4 acumula o tempo entre quadros e só emite quando chega perto do intervalo.
            ThrottleState timing = throttle;
            long gap = minFrameGap;
            long lastMs = timing.lastFrameMs;
            if (lastMs >= 0L) {
                long elapsed = frameMs - lastMs;
                // A gap over four intervals or a clock that went backwards resets the credit and
                // sends the frame. Worked trace with gap 100 and credit 0: frames 40 ms apart give
                // credit 40, below 75, skipped; then 80, sent, and the credit becomes min(80 -
                // 100, 100) = -20, so the next frame needs more time.
                if (elapsed <= gap * 4L && frameMs >= lastMs) {
                    long credit = elapsed + timing.creditMs;
                    timing.creditMs = credit;
                    timing.lastFrameMs = frameMs;
                    if (credit < 3L * gap / 4L) {
                        return;
                    }
                    timing.creditMs = Math.min(credit - gap, gap);
                } else {
                    timing.lastFrameMs = frameMs;
                    timing.creditMs = 0L;
                }
            } else {
                timing.lastFrameMs = frameMs;
                timing.creditMs = 0L;
            }
        }
        if (image.getWidth() != 5120 || image.getHeight() != 960) {
            // The post-increment makes only the first mismatch log and save a sample; all
            // mismatched frames are dropped.
            if (sizeWarnings++ == 0) {
                logToApp("# quadro de " + image.getWidth() + "x" + image.getHeight()
                        + ": a vista espera a faixa de 5120x960");
                try {
                    int sampleWidth = image.getWidth();
                    int sampleHeight = image.getHeight();
                    // Limits the sample to sizes from 1x1 up to 8192x4096 before copying all three
                    // planes.
                    if (sampleWidth > 0 && sampleHeight > 0
                            && sampleWidth <= 8192 && sampleHeight <= 4096) {
                        Image.Plane[] samplePlanes = image.getPlanes();
                        byte[][] sampleData = new byte[3][];
                        int[] sampleStride = new int[3];
                        int[] samplePixelStride = new int[3];
                        for (int plane = 0; plane < 3; plane++) {
                            // duplicate and rewind copy each whole plane without moving the
                            // position of the image's own buffer.
                            ByteBuffer buffer = samplePlanes[plane].getBuffer().duplicate();
                            ((Buffer) buffer).rewind();
                            sampleData[plane] = new byte[buffer.remaining()];
                            buffer.get(sampleData[plane]);
                            sampleStride[plane] = samplePlanes[plane].getRowStride();
                            samplePixelStride[plane] = samplePlanes[plane].getPixelStride();
                        }
                        Thread sampleSaver = new Thread(new FrameSaver(
                                sampleWidth, sampleHeight,
                                samplePixelStride, sampleData, sampleStride),
                                "EvsCamFrame");
                        sampleSaver.setDaemon(true);
                        sampleSaver.start();
                    }
                } catch (Throwable error) {
                    logToApp("# quadro não guardado: " + error);
                }
            }
            return;
        }
        // Records the time when the packing starts, not when the packet is sent.
        lastSentMs[0] = frameMs;
        Image.Plane[] planes = image.getPlanes();
        long startedMs = SystemClock.elapsedRealtime();
        int index = frameIndex[0]++;
        ByteBuffer yPlane = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        ByteBuffer uPlane = planes[1].getBuffer();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        ByteBuffer vPlane = planes[2].getBuffer();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();

        byte[] packet = bufferPool.poll();
        int regionLeft = region[0];
        int regionTop = region[1];
        int regionWidth = region[2] - regionLeft;
        int regionHeight = region[3] - regionTop;
        // Bytes from the first to the last sample of a row at the plane's pixel stride. For a
        // 640x480 region with strides 1, 2, 2: Y spans 640 bytes, and each chroma row spans 319 *
        // 2 + 1 = 639 bytes, since interleaved chroma keeps the bytes between samples. Total = 639
        // * 2 * 240 + 480 * 640 + 24 = 613944.
        int ySpanBytes = (regionWidth - 1) * yPixelStride + 1;
        int uvLastColumn = regionWidth / 2 - 1;
        int uvSpanBytes = uvLastColumn * uPixelStride + 1;
        int vSpanBytes = uvLastColumn * vPixelStride + 1;
        int uvHeight = regionHeight / 2;
        int totalBytes = (uvSpanBytes + vSpanBytes) * uvHeight + (regionHeight * ySpanBytes + 24);
        // A pooled array is reused only when its length matches exactly; otherwise a new one is
        // allocated and the pooled one is discarded.
        if (packet == null || packet.length != totalBytes) {
            packet = new byte[totalBytes];
        }
        // Cabeçalho de 24 bytes: índice, tempo, canal, retângulo e passos de pixel.
        ByteBuffer packetBuffer = ByteBuffer.wrap(packet);
        packetBuffer.putInt(index)
                .putLong(frameMs)
                .put((byte) slot)
                .putShort((short) regionLeft).putShort((short) regionTop)
                .putShort((short) regionWidth).putShort((short) regionHeight)
                .put((byte) yPixelStride)
                .put((byte) uPixelStride)
                .put((byte) vPixelStride);

        // Each copyRows call returns the offset after what it wrote, which becomes the start of
        // the next plane, so the packet holds Y, then U, then V. Chroma offsets halve left and top
        // for the 4:2:0 layout.
        int offset = PlaneCopy.copyRows(yPlane, yPixelStride * regionLeft + regionTop * yRowStride, yRowStride,
                ySpanBytes, regionHeight, packet, 24);
        int uvTop = regionTop / 2;
        int uvLeft = regionLeft / 2;
        PlaneCopy.copyRows(vPlane, uvLeft * vPixelStride + uvTop * vRowStride, vRowStride, vSpanBytes, uvHeight,
                packet,
                PlaneCopy.copyRows(uPlane, uvLeft * uPixelStride + uvTop * uRowStride, uRowStride, uvSpanBytes,
                        uvHeight, packet, offset));
        packTime = SystemClock.elapsedRealtime() - startedMs + packTime;

        // A previous packet still here was never taken by the sender, so it counts as dropped and
        // its array goes back to the pool.
        byte[] old = latestFrame.getAndSet(packet);
        if (old != null) {
            droppedFrames++;
            if (bufferPool.size() < 3) {
                bufferPool.offer(old);
            }
        }
        // Wakes any thread waiting on frameLock for a new packet.
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    /**
     * Blocks until monitor.mayClose allows closing, given the stop reason and the time since the
     * stop; there is no other exit. Meanwhile heartbeats, focus changes and camera user changes
     * mark activity, and a server pid change can replace the reason.
     */
    public static void waitStop() {
        long stopRef = stopTime > 0L ? stopTime : SystemClock.elapsedRealtime();
        int stopWhy = state.getStopReason();
        boolean appAlive;
        synchronized (state) {
            appAlive = state.firstBeatMs >= 0L && !state.beatLost;
        }
        // While the app is still beating, a deadline, another user or the vendor focus reason is
        // handled as APP_STOP.
        if (appAlive && (stopWhy == CameraPolicy.DEADLINE || stopWhy == CameraPolicy.OTHER_USER || stopWhy == CameraPolicy.BYD_FOCUS)) {
            stopWhy = CameraPolicy.APP_STOP;
        }
        long startServerPid;
        synchronized (state) {
            startServerPid = state.startServerPid;
        }
        long nextFocusCheckMs = 0L;
        long nextUserCheckMs = 0L;

        while (true) {
            long tick = SystemClock.elapsedRealtime();
            long seenMs;
            synchronized (state) {
                seenMs = state.lastBeatMs;
            }
            if (seenMs >= 0L) {
                monitor.markActivity(seenMs);
            }
            if (tick >= nextFocusCheckMs) {
                long server = readServerPid();
                // A new or missing server pid overrides the reason only when one is known from the
                // start and the current reason is not already final; a pid of 0 or -1 means
                // SERVER_GONE.
                if (startServerPid > 0L && server != startServerPid && !CameraPolicy.isFinalReason(stopWhy)) {
                    stopWhy = server <= 0L ? CameraPolicy.SERVER_GONE : CameraPolicy.SERVER_NEW_PID;
                    logToApp("servidor mudou durante a espera: pid "
                            + startServerPid + " -> " + server);
                }
                String focus = readFocus();
                // Updates the static lastFocus, since this method has no local copy.
                if (!focus.equals(lastFocus)) {
                    lastFocus = focus;
                    logToApp("foco: " + focus.trim());
                    monitor.markActivity(SystemClock.elapsedRealtime());
                }
                nextFocusCheckMs = SystemClock.elapsedRealtime() + 500L;
            }
            if (userLookupOk && tick >= nextUserCheckMs) {
                String user = currentCameraUser();
                String previous = lastUser;
                if (user == null ? previous != null : !user.equals(previous)) {
                    logToApp("usuário da câmera: " + user);
                    monitor.markActivity(SystemClock.elapsedRealtime());
                }
                lastUser = user;
                nextUserCheckMs = SystemClock.elapsedRealtime() + 250L;
            }
            if (monitor.mayClose(stopWhy, SystemClock.elapsedRealtime(), stopRef)) {
                logToApp("# fechando a câmera "
                        + (SystemClock.elapsedRealtime() - stopRef) + " ms depois da parada");
                return;
            }
            pause(50L);
        }
    }
}
