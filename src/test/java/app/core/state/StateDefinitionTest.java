package app.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Integrations read a state's token, key, label, prefix and values; they must follow the state's
 * code, name, id and options however the state was built.
 */
class StateDefinitionTest {

    @Test
    void callerNamesFollowTheStateFields() {
        StateDefinition token = new StateDefinition("TWITCH_LAST_BITS_MESSAGE", "Last bits message", "$twitch_last_bits_message");
        assertEquals("$twitch_last_bits_message", token.token);
        assertEquals("$twitch_last_bits_message", token.key);
        assertEquals("Last bits message", token.label);

        // Per-item states are stored as id + item name and read back as prefix + item name.
        StateDefinition muted = new StateDefinition("STATE_OBS_SOURCE_MUTED", "Source muted").addOptions("Muted", "Unmuted");
        assertEquals("STATE_OBS_SOURCE_MUTED" + "Mic", muted.prefix + "Mic");
        assertEquals(2, muted.values.size());

        ArrayList<String> options = new ArrayList<>();
        StateDefinition listed = new StateDefinition("STATE_X", "X", options);
        options.add("On");
        assertEquals("On", listed.values.get(0));

        StateDefinition temporary = new StateDefinition();
        temporary.setId("CurrentActiveWindowTitle");
        assertEquals("CurrentActiveWindowTitle", temporary.prefix);
    }
}
