package app.actions.state.calculus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.action.ButtonPress;
import app.actions.LogicRepeatAmountAction;
import app.actions.LogicRepeatAmountEndAction;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.connection.ConnectionTransport;
import app.core.model4.StringMap;
import app.state.StateDef;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Value set / increment / calculate actions, run as a button press runs them. Values are a Pro
 * feature: the first test runs without any device, the others with a device that reports Pro.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ValueActionsTest {

    @TempDir
    static Path dataDir;

    static ClientConnection proDevice;

    @BeforeAll
    static void useTempDataFolder() {
        ButtonPress.startApp(dataDir);
    }

    /** A connected device that reports the Pro upgrade (this test's own report). */
    static void connectProDevice() {
        if (proDevice != null) return;
        proDevice = new ClientConnection(null, ConnectionTransport.WIFI) {
            @Override
            public boolean isBasePaid() {
                return true;
            }
        };
        proDevice.setState(3);
        ConnectionManager.getInstance().getConnections().add(proDevice);
        ConnectionManager.getInstance().updateConnectionState();
    }

    private static String localState(String name) {
        return new StateDef("$local{" + name + "}", name, "").toJson().toString();
    }

    private static AdvancedCalculationAction formula(String target, String formula) {
        AdvancedCalculationAction action = new AdvancedCalculationAction();
        action.loadJson(new JSONObject().put("KEY_TYPE", AdvancedCalculationAction.actionType)
                .put("kS1", localState(target)).put("kV", formula).toString());
        return action;
    }

    @Test
    @Order(1)
    void valuesNeedTheProUpgrade() {
        SetCustomStateAction set = new SetCustomStateAction();
        set.loadJson(new JSONObject().put("KEY_TYPE", "SET_CUSTOM_STATE_ACTION").put("kSI", "$local{x}").put("kSV", "5").toString());

        StringMap variables = ButtonPress.run(new StringMap(), set, formula("y", "1+1"));

        assertNull(variables.get("$local{x}"));
        assertNull(variables.get("$local{y}"));
    }

    @Test
    @Order(2)
    void setThenCalculateWithJexl() {
        connectProDevice();
        SetCustomStateAction set = new SetCustomStateAction();
        set.loadJson(new JSONObject().put("KEY_TYPE", "SET_CUSTOM_STATE_ACTION").put("kSI", "$local{a}").put("kSV", "3").toString());

        StringMap variables = ButtonPress.run(new StringMap(), set, formula("result", "2*($local{a}+4)"));

        assertEquals("3", variables.get("$local{a}"));
        assertEquals("14", variables.get("$local{result}"));
    }

    @Test
    @Order(3)
    void badFormulaKeepsTheOldValue() {
        connectProDevice();
        StringMap variables = new StringMap();
        variables.put("$local{result}", "old");

        ButtonPress.run(variables, formula("result", "2*(3+"));

        assertEquals("old", variables.get("$local{result}"));
    }

    @Test
    @Order(4)
    void integerCalculationAndDivisionByZero() {
        connectProDevice();
        CalculateStatesAction divide = new CalculateStatesAction();
        divide.loadJson(new JSONObject().put("KEY_TYPE", CalculateStatesAction.actionType)
                .put("kS1", localState("q")).put("kS2", "7").put("kV", "2").put("kC", 4).toString());
        CalculateStatesAction byZero = new CalculateStatesAction();
        byZero.loadJson(new JSONObject().put("KEY_TYPE", CalculateStatesAction.actionType)
                .put("kS1", localState("z")).put("kS2", "7").put("kV", "0").put("kC", 4).toString());

        StringMap variables = ButtonPress.run(new StringMap(), divide, byZero);

        assertEquals("3", variables.get("$local{q}"));
        assertNull(variables.get("$local{z}"));
    }

    @Test
    @Order(5)
    void incrementInsideARepeatLoop() {
        connectProDevice();
        LogicRepeatAmountAction repeat = new LogicRepeatAmountAction();
        repeat.loadJson(new JSONObject().put("KEY_TYPE", "REPEAT_AMOUNT_ACTION").put("kA", "3").toString());
        IncrementCustomStateAction increment = new IncrementCustomStateAction();
        increment.loadJson(new JSONObject().put("KEY_TYPE", "INCREMENT_CUSTOM_STATE_ACTION").put("kSI", "$local{count}").put("kSV", "2").toString());
        StringMap variables = new StringMap();
        variables.put("$local{count}", "0");

        ButtonPress.run(variables, repeat, increment, new LogicRepeatAmountEndAction());

        assertEquals("6", variables.get("$local{count}"));
    }

    @Test
    @Order(6)
    void roundingHalfUpOnTheDecimalText() {
        connectProDevice();
        RoundNumberAction round = new RoundNumberAction();
        round.loadJson(new JSONObject().put("KEY_TYPE", RoundNumberAction.actionType)
                .put("kSd", localState("price")).put("kT", "2").toString());
        StringMap variables = new StringMap();
        variables.put("$local{price}", "2.675");

        ButtonPress.run(variables, round);

        assertEquals("2.68", variables.get("$local{price}"));
    }
}
