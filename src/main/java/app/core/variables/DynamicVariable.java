/*
 * Describes one variable that can be inserted into dynamic text: its id, menu label, token,
 * per-level menu visibility, option list and value type. replaceToken hands text containing the
 * token to the attached Formatter. toMenuItem wraps the variable in a JavaFX menu entry that
 * reports clicks to an OptionClickListener. resolveValue computes the live value from button
 * conditions, system properties, the clock, a local-state map, recent Twitch chat, or StateManager
 * and then StateSystem lookups.
 */
package app.core.variables;

import app.core.log.Logger;
import app.core.model4.Coordinate;
import app.core.model4.StringMap;
import app.core.state.StateDefinition;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.frames.Messages;
import app.photoshop.PhotoshopTool;
import app.twitch.ChatMessage;
import app.twitch.TwitchApi;
import app.util.StateManager;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;

public class DynamicVariable {
	private String id;
	private String label;
	/**
	 * Marker text searched for in strings; when it is null, replaceToken returns text unchanged.
	 */
	private String token;
	private int position = 0;
	/**
	 * Visibility flags that isVisibleAt reads for menu levels 3, 1 and 2; each starts true, and
	 * the builder's without methods clear them.
	 */
	private boolean showAtLevel3 = true;
	private boolean showAtLevel1 = true;
	private boolean showAtLevel2 = true;

	private Formatter formatter;
	/**
	 * When this list contains "On", resolveValue reports a button condition as the string "On" or
	 * "Off" instead of a Boolean.
	 */
	private List<Object> options = new ArrayList<>();
	private Class<?> valueType = null;

	/**
	 * Shared variable for the current button's state: id btnState, options On and Off, String
	 * values, hidden at level 1. StateRegistry.findStateById returns this instance for that id
	 * before it searches any group.
	 */
	public static DynamicVariable buttonState = new DynamicVariableBuilder().withPosition(2).withId("btnState")
			.withLabel(Messages.getMessage("States.this_button_state")).withOptions(Arrays.asList("On", "Off"))
			.withValueType(String.class).withoutLevel1().build();

	public void setOptions(List<Object> options) {
		this.options = options;
	}

	public List<Object> getOptions() {
		return options;
	}

	public Class<?> getValueType() {
		return valueType;
	}

	public void setValueType(Class<?> valueType) {
		this.valueType = valueType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * A bare "$DateTimeCustom{" token, in any letter case, comes back with the default pattern
	 * dd-MM-yyyy and a closing brace appended; every other token is returned as stored.
	 */
	public String getToken() {
		if (token.equalsIgnoreCase("$DateTimeCustom{")) {
			return "$DateTimeCustom{dd-MM-yyyy}";
		}

		return token;
	}

	public void setToken(String token) {
		this.token = token;

	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setShowAtLevel3(boolean showAtLevel3) {
		this.showAtLevel3 = showAtLevel3;
	}

	public void setShowAtLevel1(boolean showAtLevel1) {
		this.showAtLevel1 = showAtLevel1;
	}

	public void setShowAtLevel2(boolean showAtLevel2) {
		this.showAtLevel2 = showAtLevel2;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	/**
	 * The formatter receives the whole input, not just the token, and its result becomes the
	 * output. If a token is found but no formatter is attached, an error is logged and the text is
	 * left as it is.
	 */
	public String replaceToken(String value) {
		String output = value;
		if (token == null) {
			return output;
		}

		if (value.contains(token)) {
			if (formatter != null) {
				output = formatter.format(this, value);
			} else {
				Logger.getInstance().logError("State System",
						"Replacement object found but no formatter has been attached.");
			}
		}

		return output;
	}

	public DynamicVariable() {
		this.id = "--error--";
		this.label = "Not Setup Dynamic Variable";
		this.token = "--error--";
	}

	public MenuItem toMenuItem(OptionClickListener listener) {
		MenuItem item = new MenuItem();
		item.setText(label);
		// With mnemonic parsing off, an underscore in the label is shown literally instead of
		// marking a keyboard mnemonic.
		item.setMnemonicParsing(false);

		item.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				listener.onClickedOption(DynamicVariable.this);				
			}
		});

		return item;
	}

	/**
	 * Levels other than 1, 2 and 3 always yield false.
	 */
	public boolean isVisibleAt(MenuLevel menuLevel) {
		switch (menuLevel.getLevel()) {
		case 1:
			return showAtLevel1;
		case 2:
			return showAtLevel2;
		case 3:
			return showAtLevel3;
		default:
			;
		}
		return false;
	}

	/**
	 * Ids are compared ignoring case, in this fixed order, and the first match decides. Date and
	 * time parts use the system clock and default zone: at 14:05:09, datetime_time24h gives
	 * "14:05:09", datetime_current_minute gives "5" and its _2digits form gives "05".
	 */
	public Object resolveValue(String state, Coordinate coordinate, boolean initialState, StringMap localStates) {
		if(this.id.equalsIgnoreCase("btnState")) {
			boolean buttonState = StateManager.getInstance().checkCondition(state, coordinate, initialState);
			if(options.contains("On")) {
				return buttonState ? "On" : "Off";
			}
			
			return Boolean.valueOf(buttonState);
		}else if (this.id.equalsIgnoreCase("systemName")) {
			return System.getProperty("os.name");
		} else if (this.id.equalsIgnoreCase("isProcessActive")) {
			return "isProcessActive";
		} else if (this.id.equalsIgnoreCase("systemVersion")) {
			return System.getProperty("os.version");
		} else if (this.id.equalsIgnoreCase("userDir")) {
			return System.getProperty("user.dir");
		} else if (this.id.equalsIgnoreCase("userHome")) {
			return System.getProperty("user.home");
		} else if (this.id.equalsIgnoreCase("userName")) {
			return System.getProperty("user.name");
		} else if (this.id.equalsIgnoreCase("datetime_time24h")) {
			return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		} else if (this.id.equalsIgnoreCase("datetime_time12h")) {
			return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("hh:mm a"));
		} else if (this.id.equalsIgnoreCase("datetime_current_hour")) {
			return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("H"));
		} else if (this.id.equalsIgnoreCase("datetime_current_hour_2digits")) {
			return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("HH"));
		} else if (this.id.equalsIgnoreCase("datetime_current_minute")) {
			return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("m"));
		} else if (this.id.equalsIgnoreCase("datetime_current_minute_2digits")) {
			return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("mm"));
		} else if (this.id.equalsIgnoreCase("datetime_current_second")) {
			return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("s"));
		} else if (this.id.equalsIgnoreCase("datetime_current_second_2digits")) {
			return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("ss"));
		} else if (this.id.equalsIgnoreCase("Time.current_ms_since_unix_epoch")) {
			// Returns a Long count of milliseconds, not a String like the date branches.
			return System.currentTimeMillis();
		} else if (this.id.equalsIgnoreCase("datetime_current_day_of_week")) {
			return LocalDate.now().format(DateTimeFormatter.ofPattern("E"));
		} else if (this.id.equalsIgnoreCase("datetime_current_day_of_month")) {
			return LocalDate.now().format(DateTimeFormatter.ofPattern("d"));
		} else if (this.id.equalsIgnoreCase("datetime_current_day_of_year")) {
			return LocalDate.now().format(DateTimeFormatter.ofPattern("D"));
		} else if (this.id.equalsIgnoreCase("datetime_quarter_of_the_year")) {
			return LocalDate.now().format(DateTimeFormatter.ofPattern("Q"));
		} else if (this.id.equalsIgnoreCase("datetime_week_of_the_year")) {
			return LocalDate.now().format(DateTimeFormatter.ofPattern("w"));
		} else if (this.id.equalsIgnoreCase("datetime_current_month")) {
			return LocalDate.now().format(DateTimeFormatter.ofPattern("M"));
		} else if (this.id.equalsIgnoreCase("datetime_current_year")) {
			return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy"));
		} else if (this.token.startsWith("$local{")) {
			if (localStates == null) {
				return "No state found...";
			}
			String output = "No state found...";
			String stateValue = localStates.get(this.token);
			if (stateValue != null) {
				return stateValue;
			}

			return output;
		} else if (this.id.startsWith("twitch_chat_message_")) {
			try {
				ChatMessage msg = TwitchApi.getRecentChatMessage(
						Integer.parseInt(this.id.replace("twitch_chat_message_", "")));
				if (msg == null)
					return "No state found...";
				return msg.getMessage();
			} catch (Exception e) {
				return "No state found...";
			}

		} else if (this.id.startsWith("twitch_chat_sender_")) {
			try {
				ChatMessage msg = TwitchApi
						.getRecentChatMessage(Integer.parseInt(this.id.replace("twitch_chat_sender_", "")));
				if (msg == null)
					return "No state found...";
				return msg.getUser();
			} catch (Exception e) {
				return "No state found...";
			}
		}
		
		else {
			// StateManager is asked first; StateSystem's holder is used when that result is null
			// or "No state found...". ps_current_tool values are turned into a display label by
			// PhotoshopTool.
			Object data = StateManager.getInstance().getState(this.id);
			if (data == null || "No state found...".equalsIgnoreCase((String) data)) {
				StateHolder holder = StateSystem.getInstance().getState(this.id);
				if (holder != null) {
					if (this.id.equalsIgnoreCase("ps_current_tool")) {
						return PhotoshopTool.labelFor((String) holder.getValue());
					}
					data = holder.getValue();
				}
			}
			
			// When neither store has a value, On/Off variables fall back to the button condition;
			// otherwise an error is logged and the null or sentinel value is returned.
			if (data == null || ((data instanceof String) && "No state found...".equalsIgnoreCase((String) data))) {
				boolean buttonState = StateManager.getInstance().checkCondition(state, coordinate, initialState);
				if(options.contains("On")) {
					return buttonState ? "On" : "Off";
				}
				
				Logger.getInstance().logError("State System", "Could not parse id " + this.id + " correctly, needs to be checked.");
			}

			return data;
		}
	}

	/**
	 * Label comes from name, token from code, and a ValueLookup formatter is built from code and
	 * id; unlike DynamicVariableBuilder.withState, the variable is hidden at menu level 3.
	 */
	public static DynamicVariable fromRecord(StateDefinition r) {
		return new DynamicVariableBuilder().withId(r.id).withLabel(r.name).withToken(r.code)
				.withFormatter(new ValueLookup(r.code, r.id)).withoutLevel3().build();
	}
}
