/*
 * Runs a blocking read loop for the stream chosen by code; only code 15 does anything. Each packet
 * is read whole into a buffer, decoded big-endian, and applied to the camera helper's shared
 * statics and its CameraState, where beat fields change only under the state's lock. The loop ends
 * only when reading fails, which marks the beat lost and stops the camera as APP_GONE.
 */
package link;

import android.os.SystemClock;

import com.fenrilor.evsoundbyd.cam.CamStreamHelper;

import camera.CameraPolicy;
import camera.CameraState;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads a stream on its own thread. Code 15: the app's commands to the camera helper (CamLiveIn), framed as the
 * helper's packets (u8 type, i32 length, payload): 'B' i32 gear = a beat; 'R' u8 slot (1..4), i16 left, top,
 * right, bottom = a region of the 5120x960 strip; 'A' u8 slot = the region to stream (0 = none); 'G' i32 ms = the
 * least gap between frames; 'S' = stop. The end of the stream means the app is gone.
 */
public final class StreamReader implements Runnable {
    private final DataInputStream in;
    private final int code;

    public StreamReader(DataInputStream in, int code) {
        this.in = in;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 15:
                readAppCommands();
                break;
            default:
                break;
        }
    }

    private void readAppCommands() {
        CameraState state = CamStreamHelper.state;
        try {
            while (true) {
                byte type = in.readByte();
                // The length prefix sizes the payload and readFully blocks until all of it
                // arrives, so a command is never decoded from a partial packet.
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                ByteBuffer command = ByteBuffer.wrap(payload);
                switch (type) {
                    case 'B': {
                        long now = SystemClock.elapsedRealtime();
                        synchronized (state) {
                            // firstBeatMs below zero means no beat yet; it is set once, while
                            // lastBeatMs follows every beat.
                            if (state.firstBeatMs < 0L) {
                                state.firstBeatMs = now;
                            }
                            state.lastBeatMs = now;
                            state.gear = command.getInt();
                        }
                        break;
                    }
                    case 'R': {
                        // Values are signed: a slot byte of 0x80 or more reads as negative and is
                        // refused below.
                        int slot = command.get();
                        int left = command.getShort(), top = command.getShort();
                        int right = command.getShort(), bottom = command.getShort();
                        // onFrame packs spans from the width and height: both must be at least 2, inside the strip.
                        if (slot >= 1 && slot <= 4 && left >= 0 && top >= 0 && right - left >= 2 && bottom - top >= 2
                                && right <= 5120 && bottom <= 960) {
                            CamStreamHelper.regions[slot] = new int[]{left, top, right, bottom};
                        } else {
                            CamStreamHelper.logToApp("região recusada: canal " + slot + " " + left + "," + top + ","
                                    + right + "," + bottom);
                        }
                        break;
                    }
                    case 'A':
                        CamStreamHelper.activeSlot = command.get();
                        break;
                    case 'G':
                        // A gap of zero or below is raised to 1 ms.
                        CamStreamHelper.minFrameGap = Math.max(1, command.getInt());
                        break;
                    case 'S':
                        // After a stop request the loop keeps reading further commands.
                        state.stop(CameraPolicy.APP_STOP, "o app pediu");
                        break;
                    default:
                        CamStreamHelper.logToApp("comando desconhecido do app: " + type);
                        break;
                }
            }
        } catch (IOException gone) {
            // Any read failure, including the normal end of the stream, lands here once and ends
            // the thread.
            synchronized (state) {
                state.beatLost = true;
            }
            state.stop(CameraPolicy.APP_GONE, "leitura: " + gone);
        }
    }
}
