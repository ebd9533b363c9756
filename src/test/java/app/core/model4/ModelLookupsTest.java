package app.core.model4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Rules the editors rest on: id lookups with stale ids, nested-block indentation, and the
 * installed-app picker's saved value.
 */
class ModelLookupsTest {

    @Test
    void staleIdsFindNothingAndNameNothing() {
        ArrayList<IdItem> modules = new ArrayList<>();
        modules.add(new IdItem(0, "library", "Library"));
        modules.add(new IdItem(1, "develop", "Develop"));

        assertEquals("develop", IdItem.getNameById(1, modules));
        assertEquals("Develop", IdItem.findById(1, modules).toString());
        assertNull(IdItem.findById(9, modules));
        assertEquals("", IdItem.getNameById(9, modules));
    }

    @Test
    void eachRowKeepsTheBlockLevelsOpenAtItsPosition() {
        // If, If, End, End: the layout hands the same growing list to every row.
        ArrayList<Integer> open = new ArrayList<>();
        SortState outer = new SortState();
        outer.setThemeIds(open);
        open.add(0);
        SortState inner = new SortState();
        inner.setThemeIds(open);
        open.add(6);
        open.remove(1);
        open.remove(0);

        assertEquals(Arrays.asList(), outer.getThemeIds());
        assertEquals(Arrays.asList(0), inner.getThemeIds());
    }

    @Test
    void pickedAppsSortByNameAndAnUnsetValueIsEmpty() {
        InstalledGame gog = InstalledGame.parse("{\"GogAppName\":\"beta\",\"GogAppId\":\"1\"}");
        InstalledGame start = InstalledGame.parse("{\"Name\":\"Alpha\",\"AppID\":\"Microsoft.A\"}");
        ArrayList<InstalledGame> apps = new ArrayList<>(Arrays.asList(gog, start));
        Collections.sort(apps);

        assertEquals("Alpha", apps.get(0).toString());
        assertEquals("1", new org.json.JSONObject(InstalledGame.parse(gog.toJson()).toJson()).getString("GogAppId"));
        assertSame(InstalledGame.EMPTY, InstalledGame.parse(""));
        assertEquals("{}", InstalledGame.EMPTY.toJson());
    }
}
