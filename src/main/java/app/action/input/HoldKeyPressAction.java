package app.action.input;

import app.WindowsFuncJNI;
import app.keyboard.KeyEntry;
import app.core.model4.StringMap;
import app.util.OsUtils;

import java.awt.AWTException;
import java.awt.Robot;

/**
 * Opens a key hold block: presses the keys down and leaves them down. The HoldKeyPressEndAction
 * with the same key id releases them again.
 */
public class HoldKeyPressAction extends KeyHoldAction {

	public HoldKeyPressAction() {
		super("KEY_HOLD_ACTION", "hold_key_press");
	}

	@Override
	public void execute(StringMap values) {
		if (OsUtils.isWindows()) {
			for (KeyEntry key : getKeys()) {
				new WindowsFuncJNI().doRawKeyPressDownV2(key.getKeyCode() & 255, key.getModifiers());
			}
		} else {
			try {
				Robot robot = new Robot();
				for (KeyEntry key : getKeys()) {
					robot.keyPress(key.getKeyCode() & 255);
				}
			} catch (AWTException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
}
