package app.action.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.ButtonPress;
import app.core.model4.StringMap;
import app.keyboard.KeyEntry;

import java.awt.EventQueue;
import java.awt.MouseInfo;
import java.awt.Robot;
import java.awt.Frame;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mouse and keyboard actions against a text field on the (Xvfb) screen, run as a button press runs
 * them.
 */
class InputActionsTest {

    @TempDir
    static Path dataDir;

    static Frame frame;
    static TextField field;

    @BeforeAll
    static void showTextField() throws Exception {
        ButtonPress.startApp(dataDir);
        EventQueue.invokeAndWait(() -> {
            frame = new Frame("input test");
            field = new TextField(20);
            frame.add(field);
            frame.setBounds(100, 100, 300, 80);
            frame.setVisible(true);
        });
        Thread.sleep(500);
    }

    @AfterAll
    static void close() throws Exception {
        EventQueue.invokeAndWait(() -> frame.dispose());
    }

    private static String fieldText() throws Exception {
        Thread.sleep(300);
        String[] text = new String[1];
        EventQueue.invokeAndWait(() -> text[0] = field.getText());
        return text[0];
    }

    private static MouseClickAction clickOnField() throws Exception {
        Point[] at = new Point[1];
        EventQueue.invokeAndWait(() -> {
            Point p = field.getLocationOnScreen();
            at[0] = new Point(p.x + 10, p.y + field.getHeight() / 2);
        });
        MouseClickAction click = new MouseClickAction();
        click.loadJson(new JSONObject().put("KEY_TYPE", "KEY_MOUSE_CLICK_ACTION").put("KEY_MOUSE_BUTTON", 1024)
                .put("KEY_DURATION", 0).put("KEY_LOCATION_X", at[0].x).put("KEY_LOCATION_Y", at[0].y)
                .put("kUM", false).put("kMM", 1).toString());
        return click;
    }

    @Test
    void clickThenKeyPressTypesIntoTheField() throws Exception {
        EventQueue.invokeAndWait(() -> field.setText(""));
        KeyPressAction press = new KeyPressAction();
        press.loadJson(new JSONObject().put("KEY_TYPE", "KEY_PRESS_ACTION")
                .put("KEY_KEYCODES", new JSONArray().put(KeyEvent.VK_A)).put("KEY_DURATION", 0).toString());

        ButtonPress.run(new StringMap(), clickOnField(), press);

        assertEquals("a", fieldText());
    }

    @Test
    void writeTextPastesThroughTheClipboard() throws Exception {
        EventQueue.invokeAndWait(() -> field.setText(""));
        WriteTextAction write = new WriteTextAction();
        write.setText("deck");

        ButtonPress.run(new StringMap(), clickOnField(), write);

        assertEquals("deck", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        assertEquals("deck", fieldText());
    }

    @Test
    void holdKeysStayDownUntilTheEndAction() throws Exception {
        EventQueue.invokeAndWait(() -> field.setText(""));
        KeyEntry shift = new KeyEntry((byte) KeyEvent.VK_SHIFT, "Shift");
        HoldKeyPressAction hold = new HoldKeyPressAction();
        hold.addKey(shift);
        HoldKeyPressEndAction end = new HoldKeyPressEndAction();
        end.addKey(shift);
        end.setKeyId(hold.getKeyId());
        KeyPressAction b = new KeyPressAction();
        b.addKeyCode(KeyEvent.VK_B);

        ButtonPress.run(new StringMap(), clickOnField(), hold, b, end, b);

        assertEquals("Bb", fieldText());
    }

    @Test
    void dragMovesThePointerByTheDistance() throws Exception {
        new Robot().mouseMove(200, 300);
        DragMouseAction drag = new DragMouseAction();
        drag.loadJson(new JSONObject().put("KEY_TYPE", DragMouseAction.actionType).put("kX", "50").put("kY", "-20").put("kD", "100").toString());

        ButtonPress.run(new StringMap(), drag);
        Thread.sleep(600);

        Point at = MouseInfo.getPointerInfo().getLocation();
        assertEquals(new Point(250, 280), at);
    }
}
