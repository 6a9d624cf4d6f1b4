// compile-only, filled by issue G (HomeProvider part 2): G's real file replaces this one at merge.
package l;

import q.NavHub;

public final class SuggestTask implements Runnable {
    public SuggestTask(NavHub n, boolean onOpen, int code) {}
    @Override public void run() {}
}
