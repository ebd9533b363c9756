package app.action.input;

import app.WindowsFuncJNI;
import app.keyboard.KeyEntry;
import app.core.model4.StringMap;
import app.util.OsUtils;

import java.awt.AWTException;
import java.awt.Robot;
import java.util.ArrayList;

/**
 * Closes a key hold block: releases, in reverse order, the keys the HoldKeyPressAction with the
 * same key id pressed down.
 */
public class HoldKeyPressEndAction extends KeyHoldAction {

	public HoldKeyPressEndAction() {
		super("KEY_HOLD_END_ACTION", "hold_key_press_end");
	}

	@Override
	public void execute(StringMap values) {
		ArrayList<KeyEntry> keys = getKeys();
		if (OsUtils.isWindows()) {
			for (int i = keys.size() - 1; i >= 0; i--) {
				new WindowsFuncJNI().doRawKeyPressUpV2(keys.get(i).getKeyCode() & 255, keys.get(i).getModifiers());
			}
		} else {
			try {
				Robot robot = new Robot();
				for (int i = keys.size() - 1; i >= 0; i--) {
					robot.keyRelease(keys.get(i).getKeyCode() & 255);
				}
			} catch (AWTException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
}
