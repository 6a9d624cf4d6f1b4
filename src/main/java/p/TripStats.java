// compile-only, filled by issue G (HomeProvider part 2): G's real file replaces this one at merge.
package p;

public final class TripStats {
    public Object trips() { return null; }
    public Object totals() { return null; }
}
