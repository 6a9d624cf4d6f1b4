// compile-only, filled by issue G (HomeProvider part 2): G's real file replaces this one at merge.
package l;

import android.content.Context;
import android.content.SharedPreferences;

import p.TripSegmentLog;
import p.TripStats;

public final class TripTracker {
    public TripSegmentLog meter;
    public TripStats stats;
    public Object samples;
    public static Object summarize(Object samples) { return null; }
    public static String loadJson(Context ctx, SharedPreferences sp) { return "{\"ready\":false}"; }
}
