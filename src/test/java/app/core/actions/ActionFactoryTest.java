package app.core.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import app.action.filechange.OnFileChangesEvent;
import app.action.input.MoveMouseAction;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Stored actions are rebuilt by their KEY_TYPE: by a dedicated case, by the registered class map,
 * or as an ErrorAction.
 */
class ActionFactoryTest {

    @Test
    void registeredTypeIsFoundIgnoringCase() {
        String type = MoveMouseAction.ACTION_TYPE.toLowerCase();

        assertInstanceOf(MoveMouseAction.class, ActionFactory.createAction(new JSONObject().put("KEY_TYPE", type).toString()));
    }

    @Test
    void unknownTypeBecomesAnErrorAction() {
        assertInstanceOf(ErrorAction.class, ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "NO_SUCH_ACTION").toString()));
    }

    @Test
    void storedMarkerWithoutDescriptionHasEmptyName() {
        Action2 marker = ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "KEY_TWITCH_SET_MARKER").toString());

        assertEquals("", marker.getName2());
    }

    @Test
    void disabledFileChangeEventIsStillDisabledWhenReloaded() {
        OnFileChangesEvent trigger = new OnFileChangesEvent();
        trigger.setEnabled(false);

        assertFalse(ActionFactory.createAction(trigger.toJsonString()).isEnabled());
    }
}
