/*
 * Callback pair: onResult delivers a code, a name, a selected action, two action lists, an action,
 * a time and a count; onCancel reports cancellation.
 */
package app.frames;

import app.core.actions.Action;
import app.core.actions.Action2;

import java.util.ArrayList;

public abstract interface ResultListener {
	public abstract void onResult(int code, String name, Action2 selectedAction,
			ArrayList<Action2> actions, ArrayList<Action2> otherActions, Action action, long time,
			int count);

	public abstract void onCancel();
}
