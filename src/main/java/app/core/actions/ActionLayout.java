/*
 * Works out how a list of actions is drawn as nested blocks, and keeps block ends consistent with
 * their openers. layoutBlocks walks the list once, tracking nesting depth and a stack of weights.
 * Openers (if variants, repeat, hold-key press) push onto the stack, closers pop, and events reset
 * the depth. The result is one SortState per row with its level, plain-row flag, the current
 * weight stack as theme ids, and markers for unmatched blocks. pairBlocks finds the end that
 * matches each opener by class and depth, and copies the opener's enabled flag onto it.
 */
package app.core.actions;

import app.action.handlers.CommentAction;
import app.action.handlers.KeepIconAsFileAction;
import app.action.input.HoldKeyPressAction;
import app.action.input.HoldKeyPressEndAction;
import app.action.writetofile.EndFileIfAction;
import app.action.writetofile.IfFileAction;
import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.actions.LogicElseAction;
import app.actions.LogicIfEndAction;
import app.actions.LogicRepeatAmountAction;
import app.actions.LogicRepeatAmountEndAction;
import app.core.model4.SortState;
import app.obs.conditions.ObsCpuEvent;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.obs.event.AutoUpdateEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class ActionLayout {
	/**
	 * Returns SortStates in the same order as actions. Example: [If, X, End] gives If level 0 with
	 * theme [], X level 1 with theme [0], and End level 0 with theme [].
	 */
	public static ArrayList<SortState> layoutBlocks(ArrayList<Action2> actions, int prefixWeight){
		ArrayList<SortState> sort = new ArrayList<SortState>();
		for(Action2 a : actions) {
			sort.add(new SortState());
		}

		ArrayList<Integer> weight = new ArrayList<Integer>();
		int ifCount = 0;
		for(int i = 0; i < actions.size(); i++) {
			// Openers record their level and theme before pushing, so the opener row is drawn at
			// the outer depth. A disabled opener pushes -1 instead of its weight.
			if(actions.get(i) instanceof IfStatementAction) {
				sort.get(i).setLevel(ifCount);
				// The same weight list is passed to every SortState, so later pushes and pops
				// change what earlier rows see unless setThemeIds copies it.
				sort.get(i).setThemeIds(weight);
				ifCount++;
				if(actions.get(i).isDisabled()) {
					weight.add(-1);
				} else {
					weight.add(0);
				}
				sort.get(i).setPlainRow(false);
			} else if(actions.get(i) instanceof ExtendedIfStatement) {
				sort.get(i).setLevel(ifCount);
				sort.get(i).setThemeIds(weight);
				ifCount++;
				if(actions.get(i).isDisabled()) {
					weight.add(-1);
				} else {
					weight.add(0);
				}
				sort.get(i).setPlainRow(false);
			} else if(actions.get(i) instanceof IfFileAction) {
				sort.get(i).setLevel(ifCount);
				sort.get(i).setThemeIds(weight);
				ifCount++;
				if(actions.get(i).isDisabled()) {
					weight.add(-1);
				} else {
					// File-based ifs push weight 6 instead of 0.
					weight.add(6);
				}
				sort.get(i).setPlainRow(false);
			} else if(actions.get(i) instanceof LogicIfEndAction) {
				// Closers decrement and pop before recording, so the end row lines up with its
				// opener.
				ifCount--;
				sort.get(i).setLevel(ifCount);
				sort.get(i).setPlainRow(false);
				removeLastEntry(weight);
				sort.get(i).setThemeIds(weight);
			} else if(actions.get(i) instanceof app.action.writetofile.EndFileIfAction) {
				ifCount--;
				sort.get(i).setLevel(ifCount);
				sort.get(i).setPlainRow(false);
				removeLastEntry(weight);
				sort.get(i).setThemeIds(weight);
			} else if(actions.get(i) instanceof LogicElseAction) {
				// An else that has no open block gets block marker 10.
				if(ifCount == 0) {
					sort.get(i).setBlockMarker(10);
				}
				// An else closes the open branch and opens a new one: it pops, records at the
				// outer level, pushes its own weight and restores the depth.
				ifCount--;
				sort.get(i).setLevel(ifCount);
				removeLastEntry(weight);
				sort.get(i).setThemeIds(weight);
				if(actions.get(i).isDisabled()) {
					weight.add(-1);
				} else {
					weight.add(0);
				}
				ifCount++;
				sort.get(i).setPlainRow(false);
			} else if(actions.get(i) instanceof LogicRepeatAmountAction) {
				sort.get(i).setLevel(ifCount);
				sort.get(i).setThemeIds(weight);
				ifCount++;
				if(actions.get(i).isDisabled()) {
					weight.add(-1);
				} else {
					weight.add(0);
				}
				sort.get(i).setPlainRow(false);
			} else if(actions.get(i) instanceof LogicRepeatAmountEndAction) {
				ifCount--;
				sort.get(i).setLevel(ifCount);
				sort.get(i).setPlainRow(false);
				removeLastEntry(weight);
				sort.get(i).setThemeIds(weight);
			} else if(actions.get(i) instanceof HoldKeyPressAction) {
				sort.get(i).setLevel(ifCount);
				sort.get(i).setThemeIds(weight);
				ifCount++;
				if(actions.get(i).isDisabled()) {
					weight.add(-1);
				} else {
					// A hold-key press pushes weight 4.
					weight.add(4);
				}
				sort.get(i).setPlainRow(false);
				if(!hasMatchingEnd(((HoldKeyPressAction)actions.get(i)).getKeyId(), actions)) {
					// Block marker 30 marks a hold-key press with no end anywhere in the list;
					// matching is by key id, ignoring case.
					sort.get(i).setBlockMarker(30);
				} else {
					sort.get(i).setBlockMarker(0);
				}
			} else if(actions.get(i) instanceof HoldKeyPressEndAction) {
				ifCount--;
				sort.get(i).setLevel(ifCount);
				sort.get(i).setPlainRow(false);
				removeLastEntry(weight);
				sort.get(i).setThemeIds(weight);
			} else if(actions.get(i) instanceof CommentAction && actions.size() > i + 1 && actions.get(i + 1).isEvent()) {
				ifCount--;
				sort.get(i).setLevel(0);
				sort.get(i).setPlainRow(false);
				removeLastEntry(weight);
			} else if(actions.get(i).isEvent()) {
				removeLastEntry(weight);
				ifCount = 0;
				sort.get(i).setLevel(ifCount);
				if(actions.get(i) instanceof AutoUpdateEvent ||
						actions.get(i) instanceof ObsCpuEvent ||
						actions.get(i) instanceof KeepIconAsFileAction ||
						actions.get(i) instanceof ObsSourceOutputToIcon) {
					/* ignore weight for special events */
				} else {
					ifCount = 1;
					sort.get(i).setPlainRow(false);
					if(actions.get(i).isDisabled()) {
						weight.add(-1);
					} else {
						weight.add(0);
					}
				}
			} else {
				sort.get(i).setLevel(ifCount);
				sort.get(i).setPlainRow(true);
				sort.get(i).setThemeIds(weight);
			}
		}

		/* Finish invalid if blocks */
		if(ifCount > 0) {
			// Leftover depth marks IfStatementAction rows from the top with marker 11, one per
			// unclosed level. Other opener types are not marked here.
			for(int i = 0; i < sort.size(); i++) {
				if(actions.get(i) instanceof IfStatementAction) {
					sort.get(i).setBlockMarker(11);
					ifCount--;
					if(ifCount == 0) break;
				}
			}
		}

		return sort;
	}

	private static void removeLastEntry(ArrayList<Integer> list) {
		if(list.size() > 0) {
			list.remove(list.size()-1);
		}
	}

	/**
	 * Matches across the whole list, before or after the press, so any end with the same key id
	 * counts.
	 */
	private static boolean hasMatchingEnd(String keyId, ArrayList<Action2> actions) {
		for(Action2 a : actions) {
			if(a instanceof HoldKeyPressEndAction) {
				if(((HoldKeyPressEndAction)a).getKeyId().equalsIgnoreCase(keyId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * ifTargetCount is the depth before the start opener is counted. After the opener the depth is
	 * one higher, so the first end of the target class that brings it back to that value is the
	 * matching end; nested ends of the same class are passed over.
	 */
	private static void syncBlockEnd(ArrayList<Action2> actions, int startIndex) {
		int ifCount = 0;
		int ifTargetCount = 0;
		boolean isStartFound = false;
		Class<?> targetClass = null;
		for(int i = 0; i < actions.size(); i++) {
			if(i == startIndex) {
				isStartFound = true;
				// If-style openers default to LogicIfEndAction; file ifs, repeats and hold-key
				// presses each need their own end class.
				targetClass = LogicIfEndAction.class;
				ifTargetCount = ifCount;
				if(actions.get(i) instanceof IfFileAction) {
					targetClass = EndFileIfAction.class;
				} else if(actions.get(i) instanceof LogicRepeatAmountAction) {
					targetClass = LogicRepeatAmountEndAction.class;
				} else if(actions.get(i) instanceof HoldKeyPressAction) {
					targetClass = HoldKeyPressEndAction.class;
				}
			}
			if(actions.get(i) instanceof IfStatementAction) {
				ifCount++;
			} else if(actions.get(i) instanceof ExtendedIfStatement) {
				ifCount++;
			} else if(actions.get(i) instanceof IfFileAction) {
				ifCount++;
			} else if(actions.get(i) instanceof LogicRepeatAmountAction) {
				ifCount++;
			} else if(actions.get(i) instanceof HoldKeyPressAction) {
				ifCount++;
			} else if(actions.get(i) instanceof LogicIfEndAction) {
				ifCount--;
			} else if(actions.get(i) instanceof EndFileIfAction) {
				ifCount--;
			} else if(actions.get(i) instanceof LogicRepeatAmountEndAction) {
				ifCount--;
			} else if(actions.get(i) instanceof HoldKeyPressEndAction) {
				ifCount--;
			}
			// Compares exact runtime classes, so a subclass of the end class never counts as a
			// match.
			if(isStartFound && actions.get(i).getClass() == targetClass && ifCount == ifTargetCount) {
				if(actions.get(i).isEnabled() != actions.get(startIndex).isEnabled()) {
					actions.get(i).setEnabled(actions.get(startIndex).isEnabled());
				}
				break;
			}
		}
	}

	/**
	 * Each opener scans the list again, so the work grows with the square of the list length.
	 */
	public static void pairBlocks(ArrayList<Action2> actions) {
		for(int i = 0; i < actions.size(); i++) {
			if(actions.get(i) instanceof IfStatementAction ||
					actions.get(i) instanceof ExtendedIfStatement ||
					actions.get(i) instanceof IfFileAction ||
					actions.get(i) instanceof LogicRepeatAmountAction ||
					actions.get(i) instanceof HoldKeyPressAction) {
				syncBlockEnd(actions, i);
			}
		}
	}
}
