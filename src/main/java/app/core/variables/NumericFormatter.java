/*
 * Formatter that replaces a variable's token with a named state's number, printed with a fixed
 * count of decimals and optionally multiplied. It reads StateManager first and, when that yields
 * "No state found...", StateSystem's holder. A missing value, a failed conversion or any exception
 * puts the fallback text in place of the token.
 */
package app.core.variables;

import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.util.StateManager;

public class NumericFormatter implements Formatter {
	private String stateName = "";
	private String fallback = "-";
	private int decimals = 0;
	/**
	 * Set only by the four-argument constructor, so the multiplier is applied only to formatters
	 * built with it.
	 */
	private boolean scaled = false;
	private double multiplier = 1;

	public NumericFormatter(String stateName, int decimals, String fallback) {
		super();
		this.stateName = stateName;
		this.fallback = fallback;
		this.decimals = decimals;
	}

	public NumericFormatter(String stateName, int decimals, double multiplier, String fallback) {
		super();
		this.stateName = stateName;
		this.fallback = fallback;
		this.decimals = decimals;
		this.multiplier = multiplier;
		this.scaled = true;

	}

	@Override
	public String format(DynamicVariable variable, String rawValue) {
		String output = null;
		try {
			output = StateManager.getInstance().getState(this.stateName);
			if (output.equalsIgnoreCase("No state found...")) {
				StateHolder holder = StateSystem.getInstance().getState(this.stateName);
				if (holder == null) {
					return rawValue.replace(variable.getToken(), this.fallback);
				}
				// cleared so the Integer attempt runs when the value is not a Double
				output = null;
				// The holder's value is tried as a Double, then as an Integer; failed casts are
				// ignored.
				try {
					output = Double.valueOf((Double) holder.getValue()) + "";
				} catch (Exception e) {

				}

				if (output == null || output.isBlank()) {
					try {
						output = Integer.valueOf((Integer) holder.getValue()) + "";
					} catch (Exception e) {

					}
				}

				if (output == null || output.isBlank()) {
					return rawValue.replace(variable.getToken(), this.fallback);
				}

			}
			if (output == null || output.isBlank()) {
				return rawValue.replace(variable.getToken(), this.fallback);
			}

			double number = Double.parseDouble(output);
			if (this.scaled) {
				number = number * this.multiplier;
			}

			// Example: state "3.14159" with 2 decimals gives "3.14"; with multiplier 100 and 0
			// decimals it gives "314". String.format uses the default locale, so the decimal
			// separator may be a comma.
			return rawValue.replace(variable.getToken(), String.format("%." + this.decimals + "f", number));
		} catch (Exception e) {
			return rawValue.replace(variable.getToken(), this.fallback);
		}
	}
}
