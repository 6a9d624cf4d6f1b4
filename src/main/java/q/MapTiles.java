/*
 * Renders a 640x360 map centred on the car. It converts the position to Web Mercator world pixels
 * at zoom 15, draws every 256 px tile that overlaps the frame, marks the destination and the car,
 * and stores the JPEG in JpegCache under "home". Tiles come from the navigation app through
 * NavHub.call or from local PNG files, and decoded tiles are cached by source and position. A
 * missing tile aborts the whole frame, so the cache keeps the last complete map and ready turns
 * false.
 */
package q;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import l.PrefsHelper;

/**
 * O mapa do home: quadrinhos (tiles) de 256 px no zoom Z, do app de navegação ou locais, montados em volta do
 * carro, com o destino; o JPEG fica no JpegCache como "home".
 */
public final class MapTiles {
    static final int Z = 15, W = 640, H = 360, TILE = 256;
    private static volatile boolean ready;
    private static final Map<String, Bitmap> tiles = new HashMap<>();

    private MapTiles() {}

    /** De onde vêm os quadrinhos (ajuste "map_source"): 0 = o app de navegação, 1 = locais (files/tiles/Z/x/y.png). */
    public static int source(Context ctx) {
        return PrefsHelper.get(ctx).getInt("map_source", 0);
    }

    /** o último mapa saiu inteiro */
    public static boolean isReady() { return ready; }

    /** Monta o mapa em volta de (lat, lon), com o carro no centro e o destino {lat, lon} (ou null). */
    public static void render(Context ctx, double lat, double lon, double[] dest) {
        int src = source(ctx);
        double cx = x(lon), cy = y(lat);
        // x0 and y0 are the world pixel of the frame's top-left corner. For example, lon 0 gives
        // cx 4 194 304, so x0 = 4 194 304 - 320 = 4 193 984.
        int x0 = (int) cx - W / 2, y0 = (int) cy - H / 2;
        Bitmap map = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(map);
        // Starts at the tile that contains x0 and stops once a tile begins past the right edge.
        // With x0 = 4 193 984, that covers tiles 16382 to 16385, four columns, with the first
        // drawn at -192 px.
        for (int tx = Math.floorDiv(x0, TILE); tx * TILE < x0 + W; tx++) {
            for (int ty = Math.floorDiv(y0, TILE); ty * TILE < y0 + H; ty++) {
                Bitmap t = tile(ctx, src, tx, ty);
                if (t == null) {
                    // Warns only on the first miss after a complete frame, so repeated misses do
                    // not flood the log.
                    if (ready) Log.w(NavHub.TAG, "mapa: falta o quadrinho " + Z + "/" + tx + "/" + ty);
                    ready = false;
                    return;
                }
                c.drawBitmap(t, tx * TILE - x0, ty * TILE - y0, null);
            }
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (dest != null) {
            p.setColor(0xFFD32F2F);
            // dest is {lat, lon}, so index 1 feeds x and index 0 feeds y, both shifted by the
            // frame origin.
            c.drawCircle((float) (x(dest[1]) - x0), (float) (y(dest[0]) - y0), 10, p);
        }
        p.setColor(0xFFFFFFFF);
        // A white disc of radius 13 under a blue one of radius 10 leaves a 3 px white ring around
        // the car.
        c.drawCircle(W / 2f, H / 2f, 13, p);
        p.setColor(0xFF1E88E5);
        c.drawCircle(W / 2f, H / 2f, 10, p);
        JpegCache.put("home", map);
        // Set only after the JPEG is stored, so true always means the cached map is complete.
        ready = true;
    }

    private static Bitmap tile(Context ctx, int src, int x, int y) {
        // The key includes the source, so switching map_source never reuses tiles from the other
        // origin.
        String key = src + "/" + x + "/" + y;
        Bitmap b = tiles.get(key);
        if (b != null) return b;
        byte[] png = null;
        if (src == 1) {
            try {
                png = Files.readAllBytes(new File(ctx.getFilesDir(), "tiles/" + Z + "/" + x + "/" + y + ".png").toPath());
            } catch (IOException ignored) {}
        } else {
            Bundle a = new Bundle();
            a.putInt("z", Z);
            a.putInt("x", x);
            a.putInt("y", y);
            Bundle r = NavHub.call(ctx, "tile", a);
            png = r == null ? null : r.getByteArray("png");
        }
        b = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        if (b != null) {
            // Once 48 tiles are held, the whole cache is dropped rather than just the oldest tile.
            if (tiles.size() >= 48) tiles.clear();
            tiles.put(key, b);
        }
        return b;
    }

    /** pixel do mundo no zoom Z (Web Mercator) */
    static double x(double lon) { return (lon + 180) / 360 * TILE * (1 << Z); }

    /**
     * World y grows southward from the top edge. Latitude 0 gives half of 256 * 32768 = 8 388 608,
     * which is 4 194 304.
     */
    static double y(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * TILE * (1 << Z);
    }
}
