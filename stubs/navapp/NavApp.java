// Stand-in (test and start class path only, never in the app) for the head unit's navigation app as the app
// reaches it, ContentResolver.call on content://com.byd.automap.nav (q.NavHub.NAV, an assumed authority):
// "route" (meters and seconds from one point to another, and whether traffic slows it),
// "go"/"stop" (start or end the guidance) and "tile" (a 256 px map tile, PNG, Web Mercator z/x/y). Routes are
// estimated from the straight-line distance, the settable free-flow speed and traffic delay; tiles draw a street
// grid fixed to the ground, so neighbouring tiles join. The start and the tests register it.
package navapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class NavApp extends ContentProvider {
    public static final String AUTHORITY = "com.byd.automap.nav";
    /** free-flow speed (km/h) and traffic delay factor (1 = none) of the routes */
    public static volatile double kmh = 45, delay = 1;
    /** the destination being guided to, or null */
    public static volatile String guiding;

    @Override
    public Bundle call(String method, String arg, Bundle in) {
        Bundle out = new Bundle();
        switch (method) {
            case "route": {
                float[] d = new float[1];
                Location.distanceBetween(in.getDouble("from_lat"), in.getDouble("from_lon"), in.getDouble("lat"),
                    in.getDouble("lon"), d);
                // The route is the straight-line distance stretched by 1.3, where a real
                // navigation app routes over the roads. For example, 1000 m straight gives m =
                // 1300. At 45 km/h, that is 12.5 m/s, so s = 104 with delay 1. Traffic is reported
                // only once delay reaches 1.2.
                int m = Math.round(d[0] * 1.3f);
                out.putInt("m", m);
                out.putInt("s", (int) Math.round(m / (kmh / 3.6) * delay));
                out.putBoolean("traffic", delay >= 1.2);
                return out;
            }
            case "go": guiding = in.getString("name"); return out;
            case "stop": guiding = null; return out;
            case "tile": out.putByteArray("png", tile(in.getInt("z"), in.getInt("x"), in.getInt("y"))); return out;
            default: return null;
        }
    }

    /** Land with streets every 0.005° of latitude and longitude. */
    static byte[] tile(int z, int x, int y) {
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFFECE7DC);
        Paint p = new Paint();
        p.setColor(0xFFFFFFFF);
        p.setStrokeWidth(6);
        double n = 1 << z, lon0 = x / n * 360 - 180, lon1 = (x + 1) / n * 360 - 180;
        double lat0 = lat(y / n), lat1 = lat((y + 1) / n);
        for (double g = Math.ceil(lon0 / 0.005) * 0.005; g < lon1; g += 0.005) {
            float px = (float) ((g - lon0) / (lon1 - lon0) * 256);
            c.drawLine(px, 0, px, 256, p);
        }
        for (double g = Math.ceil(lat1 / 0.005) * 0.005; g < lat0; g += 0.005) {
            double r = Math.toRadians(g);
            float py = (float) (((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n - y) * 256);
            c.drawLine(0, py, 256, py, p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static double lat(double t) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * t)))); }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
