/*
 * Replaces the token in a text with the current value of one state key, looked up first in the
 * shared state storage and then in the state system.
 */
package app.core.variables;

import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.util.StateManager;

public class ValueLookup implements Formatter {
	
	private String key = "";
	private String token = "--error--";
	private String emptyText = "-";
	
	public ValueLookup(String token, String key) {
		this.key = key;
		this.token = token;
	}
	
	@Override
	public String format(DynamicVariable var, String input) {
		try {
			
			String result = StateManager.getInstance().getState(key);
			// That sentinel text, in any letter case, means the storage has no entry, so the state
			// system is asked instead.
			if(result.equalsIgnoreCase("No state found...")) {
				// no state found in shared storage
				StateHolder state = StateSystem.getInstance().getState(key);
				if(state == null) {
					// no state found in state system
					return input;
				} else {
					try {
						// (int) and (double) on an Object cast to Integer and Double and then
						// unbox, so a value of another type such as Long throws and moves to the
						// next attempt; an Integer 5 becomes "5".
						result = (String) state.getValue(); 
						input = input.replace(token, result);
					} catch(Exception e) {
						try {
							result = "" + (int) state.getValue(); 
							input = input.replace(token, result);
						} catch(Exception o) {
							try {
							result = "" + (double) state.getValue(); 
							input = input.replace(token, result);
							} catch(Exception u) {
								// none of the value types matched, use the last result as is
								input = input.replace(token, result);
							}
						}
					}
				}
			} else {
				input = input.replace(token, result);
			}
			return input;
		} catch (Exception e) {
			// Any exception ends here, for example equalsIgnoreCase on a null result, and the
			// token becomes emptyText "-".
			System.out.println("SimpleDynamicVarStringStateFormatter parsing error: "+e);
			input = input.replace(token, emptyText);
			return input;
		}
	}

	
	
	
}
