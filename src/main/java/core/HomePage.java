/*
 * Holds one home page's layout as plain collections that callers fill and read directly: slot to
 * card id, plus the sets of small and hidden slots. Emptiness is judged over HomeConfig.SLOTS
 * only, so keys for other slots never count.
 */
package core;

import java.util.HashMap;
import java.util.HashSet;
import launcher.HomeConfig;

/** One page of the home layout: the card of each slot (a1…c2), the small slots and the hidden ones. */
public class HomePage {
    public final HashMap<String, String> sections = new HashMap<>();
    public final HashSet<String> small = new HashSet<>();
    public final HashSet<String> hidden = new HashSet<>();
    // the first page is the home page: it always stays
    public boolean home;

    /** No card in any shown slot. */
    public boolean isEmpty() {
        for (String slot : HomeConfig.SLOTS) {
            if (!hidden.contains(slot) && !"none".equals(section(slot))) return false;
        }
        return true;
    }

    public boolean isRemovable() {
        return !home;
    }

    public String section(String slot) {
        String id = sections.get(slot);
        // A slot with no entry reads as "none", the same as an explicit "none" card, which is what
        // isEmpty relies on.
        return id == null ? "none" : id;
    }
}
