package app.obs;

import java.util.ArrayList;

/**
 * Key ids that OBS accepts in TriggerHotkeyByKeySequence (the OBS_KEY_* names of OBS's hotkey
 * list).
 */
public class ObsKeys {

	public static final ArrayList<String> HOTKEY = new ArrayList<>();

	static {
		for (char c = 'A'; c <= 'Z'; c++) {
			HOTKEY.add("OBS_KEY_" + c);
		}
		for (int i = 0; i <= 9; i++) {
			HOTKEY.add("OBS_KEY_" + i);
		}
		for (int i = 1; i <= 24; i++) {
			HOTKEY.add("OBS_KEY_F" + i);
		}
		for (int i = 0; i <= 9; i++) {
			HOTKEY.add("OBS_KEY_NUM" + i);
		}
		String[] others = {"OBS_KEY_NUMASTERISK", "OBS_KEY_NUMPLUS", "OBS_KEY_NUMMINUS", "OBS_KEY_NUMPERIOD",
				"OBS_KEY_NUMSLASH", "OBS_KEY_NUMLOCK", "OBS_KEY_RETURN", "OBS_KEY_ESCAPE", "OBS_KEY_TAB",
				"OBS_KEY_BACKSPACE", "OBS_KEY_INSERT", "OBS_KEY_DELETE", "OBS_KEY_PAUSE", "OBS_KEY_PRINT",
				"OBS_KEY_HOME", "OBS_KEY_END", "OBS_KEY_LEFT", "OBS_KEY_UP", "OBS_KEY_RIGHT", "OBS_KEY_DOWN",
				"OBS_KEY_PAGEUP", "OBS_KEY_PAGEDOWN", "OBS_KEY_SPACE", "OBS_KEY_CAPSLOCK", "OBS_KEY_SCROLLLOCK",
				"OBS_KEY_MINUS", "OBS_KEY_EQUAL", "OBS_KEY_COMMA", "OBS_KEY_PERIOD", "OBS_KEY_SLASH",
				"OBS_KEY_SEMICOLON", "OBS_KEY_APOSTROPHE", "OBS_KEY_BRACKETLEFT", "OBS_KEY_BRACKETRIGHT",
				"OBS_KEY_BACKSLASH", "OBS_KEY_ASCIITILDE"};
		for (String key : others) {
			HOTKEY.add(key);
		}
	}
}
