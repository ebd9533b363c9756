package app.keyboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.input.LowLevelKeyPressAction;
import app.util.KeyCodes;

import org.junit.jupiter.api.Test;

/**
 * Keys of a low-level key press action survive saving and loading the action.
 */
class KeyEntryTest {

    @Test
    void keyStrokesSurviveSaveAndLoad() {
        LowLevelKeyPressAction action = new LowLevelKeyPressAction();
        KeyEntry shift = KeyCodes.controlKeys.get(6);      // Left Shift, code -96
        KeyEntry layoutKey = KeyCodes.keysForLayout(1).get(KeyCodes.baseKeys.size()); // "\u00b2", 41, 3
        action.addKeyStroke(shift);
        action.addKeyStroke(layoutKey);

        LowLevelKeyPressAction loaded = new LowLevelKeyPressAction();
        loaded.loadJson(action.toJsonString());

        assertEquals(2, loaded.getKeyStrokes().size());
        assertEquals(shift, loaded.getKeyStrokes().get(0));
        assertEquals(-96, loaded.getKeyStrokes().get(0).getKeyCode());
        assertEquals(layoutKey, loaded.getKeyStrokes().get(1));
        assertEquals(3, loaded.getKeyStrokes().get(1).getModifiers());
        assertEquals("Left Shift + \u00b2", loaded.getName2());
    }
}
