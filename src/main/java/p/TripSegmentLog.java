// compile-only, filled by issue G (HomeProvider part 2): G's real file replaces this one at merge.
package p;

import org.json.JSONObject;

public final class TripSegmentLog {
    public void load(String saved) {}
    public JSONObject toJson(long nowElapsed) { return null; }
}
