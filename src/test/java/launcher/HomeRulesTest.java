/*
 * Checks the launcher's stored home rules in the shared preferences file home. It covers the page
 * layout and its move from the v1 form to v2, app keys in the pinned row, the grid order, folders
 * and custom app labels. Each part is loaded, changed and saved through its own store, then loaded
 * again to show that the saved form reads back the same. Duplicates, size caps and folders with
 * too few items are dropped on the way.
 */
package launcher;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import apps.AppLabels;
import core.AppInfo;
import data.FolderStore;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ui.LayoutConfig;

@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences home = ctx.getSharedPreferences("home", 0);

    @Test
    public void layoutV1MigratesToV2AndSavesAndResets() throws Exception {
        // The v1 form keeps slots as top-level keys, with hidden, small and locked beside them.
        // Parsing it gives one page, the home page, holding those slots.
        HomeConfig c = HomeConfig.parse("{\"a1\":\"waze\",\"b2\":\"charge\",\"hidden\":[\"c2\"],\"small\":[\"a2\"],\"locked\":true}");
        assertEquals(1, c.pages.size());
        assertTrue(c.pages.get(0).home && c.locked);
        assertEquals("waze", c.sectionAt("a1", 3));
        // A slot with nothing set reads as none, and a slot listed in small reads s as its size.
        assertEquals("none", c.sectionAt("c1", 0));
        assertEquals("s", c.sizeAt("a2", 0));
        assertTrue(c.isHidden("c2", 0));
        assertEquals(0, c.indexOf("charge"));
        assertEquals(-1, c.indexOf("music"));
        // Saving writes the v2 form. Parsing what was saved and rendering it again must give the
        // same JSON as the migrated layout.
        c.save(ctx);
        JSONObject saved = new JSONObject(home.getString("layout", ""));
        assertEquals(2, saved.getInt("v"));
        HomeConfig back = HomeConfig.parse(saved.toString());
        assertEquals(c.toJson(), back.toJson());
        // The home page reports that it is not removable.
        assertFalse(back.pages.get(0).isRemovable());
        // reset stores the default layout: two pages, unlocked, with the second page removable and
        // already filled. It matches the JSON that parsing an empty string gives.
        back.reset(ctx);
        HomeConfig def = HomeConfig.parse(home.getString("layout", ""));
        assertEquals(2, def.pages.size());
        assertFalse(def.locked);
        assertTrue(def.pages.get(1).isRemovable());
        assertFalse(def.pages.get(1).isEmpty());
        assertEquals(HomeConfig.parse("").toJson(), def.toJson());
    }

    @Test
    public void appKeysAndPinnedRow() {
        // An app key needs a package and an activity joined by a slash after app:. A bare package,
        // or a built-in key such as home, is not one.
        assertTrue(HomeConfig.isAppKey("app:com.a/com.a.Main"));
        assertFalse(HomeConfig.isAppKey("app:com.a"));
        assertFalse(HomeConfig.isAppKey("home"));
        HomeConfig c = HomeConfig.parse("{\"row\":[\"home\",\"app:com.a/.Main\"]}");
        // rowKeys(false) drops app entries from the pinned row, and rowKeys(true) keeps them in
        // stored order.
        assertEquals(Arrays.asList("home"), c.rowKeys(false));
        assertEquals(Arrays.asList("home", "app:com.a/.Main"), c.rowKeys(true));
    }

    @Test
    public void gridOrderKeepsFolderKeysDropsRepeatsAndStopsAt400() {
        LayoutConfig g = new LayoutConfig();
        // The list repeats com.a/.A after the folder key, then gets 450 more keys. That is 452
        // distinct keys in all, cut to 400 when read back, with the first three in first-seen
        // order.
        g.order.addAll(Arrays.asList("com.a/.A", LayoutConfig.keyFor("f1"), "com.a/.A"));
        for (int i = 0; i < 450; i++) g.order.add("p/.C" + i);
        // Only the portrait count is set; the landscape count reads back as 8.
        g.portraitCount = 5;
        g.save(ctx);
        LayoutConfig back = LayoutConfig.load(ctx);
        assertEquals(400, back.order.size());
        assertEquals(Arrays.asList("com.a/.A", "f:f1", "p/.C0"), back.order.subList(0, 3));
        assertEquals(LayoutConfig.keyFor("f1"), back.order.get(1));
        assertEquals(5, back.portraitCount);
        assertEquals(8, back.landscapeCount);
    }

    @Test
    public void foldersAddDetachPruneAndNumber() {
        // In the stored folders, f5 repeats a, f2 holds two items and f7 holds only one.
        home.edit().putString("folders", "{\"list\":[{\"id\":\"f5\",\"name\":\"X\",\"items\":[\"a\",\"b\",\"a\"]},"
                + "{\"id\":\"f2\",\"items\":[\"c\",\"d\"]},{\"id\":\"f7\",\"items\":[\"e\"]}]}").commit();
        FolderStore s = FolderStore.load(ctx);
        // The next number follows the highest stored id, 7 + 1, even though f7, with its single
        // item, is not kept.
        assertEquals(8, s.nextFolderNumber);
        assertNull(s.findFolder("f7"));
        Folder f5 = s.findFolder("f5"), f2 = s.findFolder("f2");
        assertEquals(Arrays.asList("a", "b"), f5.items);
        assertEquals("X", f5.name);
        // Moving c into f5 returns f5 and leaves f2 with only d, so f2 is removed.
        assertSame(f5, s.addToFolder(f5, "c"));
        assertNull(s.findFolder("f2"));
        assertEquals(Arrays.asList("a", "b", "c"), f5.items);
        // Adding an item the folder already holds, or adding to a folder no longer stored, gives
        // null.
        assertNull(s.addToFolder(f5, "c"));
        assertNull(s.addToFolder(f2, "z"));
        // Detaching a leaves b and c; detaching b leaves c alone, and the folder goes.
        s.detach("a");
        s.detach("b");
        assertTrue(s.folders.isEmpty());
        // The post-increment names the folder f8 and moves the counter to 9, which the saved store
        // reads back.
        Folder n = new Folder("f" + s.nextFolderNumber++);
        n.items.addAll(Arrays.asList("x", "y"));
        s.folders.add(n);
        s.save(ctx);
        FolderStore back = FolderStore.load(ctx);
        assertEquals(9, back.nextFolderNumber);
        assertEquals(Arrays.asList("x", "y"), back.findFolder("f8").items);
    }

    @Test
    public void customLabelsOfBuiltInAppsPersist() {
        AppInfo energy = new AppInfo("energy", "Energia", null);
        // The label is trimmed and set on the given AppInfo at once.
        AppLabels.setCustomLabel(energy, "  Bateria ");
        assertEquals("Bateria", energy.label);
        // Loading before any save brings back no label, so a new AppInfo keeps its default. A
        // label reaches new AppInfo objects with the same id only once it has been saved and
        // loaded.
        AppLabels.load(ctx);
        assertEquals("Energia", new AppInfo("energy", "Energia", null).label);
        AppLabels.setCustomLabel(energy, "Bateria");
        new AppLabels().save(ctx);
        AppLabels.load(ctx);
        assertEquals("Bateria", new AppInfo("energy", "Energia", null).label);
        // An empty label removes the custom one and brings back the default.
        AppLabels.setCustomLabel(energy, "");
        assertEquals("Energia", energy.label);
    }
}
