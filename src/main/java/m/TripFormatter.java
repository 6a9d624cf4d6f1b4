// compile-only, filled by issue G (HomeProvider part 2): G's real file replaces this one at merge.
package m;

import java.time.ZoneId;

public final class TripFormatter {
    public static String format(Object trips, Object totals, Object summary, ZoneId zone, long nowMs) { return "{\"ready\":false}"; }
}
