package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.actions.Action2;
import app.core.model4.EventData;
import app.core.model4.StringMap;
import app.flow.browser.Flow;
import app.state.StateDef;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Finding where a value is used, and the page-name and text helpers the page and chat code rest on.
 */
class ThreadUtilsTest {

    private static Action2 actionWith(String key, String value) {
        Action2 action = new Action2() {
            @Override
            public void execute(StringMap argument_map) {
            }
        };
        action.putValue(key, value);
        return action;
    }

    @Test
    void flowListsTheActionsThatUseAValue() {
        StateDef score = new StateDef("score", "Score", "0");
        ArrayList<Action2> items = new ArrayList<>();
        items.add(actionWith("kS", score.toJson().toString()));         // picks the value
        items.add(actionWith("kT", "Points: " + score.toPlaceholder()));   // names it in a text
        items.add(actionWith("kT", "nothing here"));
        Flow flow = new Flow(4, "Scoring", items);

        ArrayList<EventData> entries = flow.getEntries(score);

        assertEquals(2, entries.size());
        assertEquals("Scoring", entries.get(0).getTitle());
        assertEquals(2, entries.get(0).getCategory());
        assertEquals(null, entries.get(0).getPosition());
        assertTrue(ThreadUtils.containsState(items, score));
        assertEquals(1, ThreadUtils.collectEntries(score, new ArrayList<>(items.subList(1, 3)), 2, "Scoring", -1, -1).size());
    }

    @Test
    void pageNamesAndMarkedText() {
        assertEquals("My page-2", ThreadUtils.baseName("pages" + java.io.File.separator + "folder" + java.io.File.separator + "My page-2.tml"));
        assertEquals("(Previous Page)", ThreadUtils.toDisplayName("(Previous Page)"));
        assertEquals("Bob", ThreadUtils.extractBetween("@badges=;display-name=Bob;mod=0", "display-name=", ";"));
        assertNull(ThreadUtils.extractBetween("@badges=;mod=0", "display-name=", ";"));
        assertEquals(new java.awt.Point(150, 250), ThreadUtils.computePosition(400, 200, 100, 200, 500, 300));
    }

    @Test
    void formulaWithTwoArgumentsAndNumberWithDecimalComma() {
        assertEquals("20.0", ThreadUtils.evaluate("tp.max(10,20)"));
        assertEquals("12.5", ThreadUtils.evaluate("12,5"));
    }
}
