/*
 * Holds a named set of three button styles (default, disabled and on hold) and a shared list of
 * themes. That list is seeded with three built-in entries when the class loads. Themes convert to
 * and from JSON objects keyed name, buttonDefault, buttonDisabled and buttonOnHold, and each
 * button's own conversion is left to ButtonTheme. ensureUniqueName gives a theme a name that no
 * entry in a given list already has, ignoring case.
 */
package app.settings;

import java.util.ArrayList;

import org.json.JSONObject;

public class Theme {

	/**
	 * Public and mutable. The static block adds the built-ins in order, so they sit at indices 0,
	 * 1 and 2 before any other code adds to the list.
	 */
	public static ArrayList<Theme> themes = new ArrayList<>();
	static {
		themes.add(
			new Theme("Panelworks Original",
				new ButtonThemeBuilder()
					.withBackgroundColor1(0xFF1A3399)
					.withBackgroundColor2(0xFF4D66CC)
					.withBackgroundRoundedCorners(true)
					.withTextVerticalOffset(8)
					.withTextHorizontalOffset(0)
					.build(),
				new ButtonThemeBuilder()
					.withBackgroundColor1(0xFF666666)
					.withBackgroundColor2(0xFF999999)
					.withBackgroundRoundedCorners(true)
					.withTextVerticalOffset(8)
					.withTextHorizontalOffset(0)
					.build(),
				new ButtonThemeBuilder()
					.withBackgroundColor1(0xFF6680E6)
					.withBackgroundColor2(0xFF6680E6)
					.withBackgroundRoundedCorners(true)
					.withTextVerticalOffset(8)
					.withTextHorizontalOffset(0)
					.build()
			)
		);
		// This theme and the next one also set text alignment, position and font family on every
		// button; the first theme leaves those unset on its builders.
		themes.add(
				new Theme("Digital Sunset",
					new ButtonThemeBuilder()
						.withBackgroundColor1(0xFFCC6633)
						.withBackgroundColor2(0xFF8066CC)
						.withBackgroundRoundedCorners(true)
						.withTextVerticalOffset(6)
						.withTextHorizontalOffset(0)
						.withTextAlignment(5)
						.withTextPosition(3)
						.withTextFontFamily("Unbounded")
						.build(),
					new ButtonThemeBuilder()
						.withBackgroundColor1(0xFF808080)
						.withBackgroundColor2(0xFF666666)
						.withBackgroundRoundedCorners(true)
						.withTextVerticalOffset(6)
						.withTextHorizontalOffset(0)
						.withTextAlignment(5)
						.withTextPosition(3)
						.withTextFontFamily("Unbounded")
						.build(),
					new ButtonThemeBuilder()
						.withBackgroundColor1(0xFF8066CC)
						.withBackgroundColor2(0xFF8066CC)
						.withBackgroundRoundedCorners(true)
						.withTextVerticalOffset(6)
						.withTextHorizontalOffset(0)
						.withTextAlignment(5)
						.withTextPosition(3)
						.withTextFontFamily("Unbounded")
						.build()
				)
		);
			// Only this theme sets a text colour, and its disabled button gets a different one
			// from the other two buttons.
			themes.add(
					new Theme("Green World",
						new ButtonThemeBuilder()
							.withBackgroundColor1(0xFF336633)
							.withBackgroundColor2(0xFF669966)
							.withBackgroundRoundedCorners(true)
							.withTextVerticalOffset(8)
							.withTextHorizontalOffset(8)
							.withTextAlignment(4)
							.withTextPosition(3)
							.withTextFontFamily("Fredoka One")
							.withTextColor(0xFFFFE6CC)
							.build(),
						new ButtonThemeBuilder()
							.withBackgroundColor1(0xFF4D4D4D)
							.withBackgroundColor2(0xFFB3B3B3)
							.withBackgroundRoundedCorners(true)
							.withTextVerticalOffset(8)
							.withTextHorizontalOffset(8)
							.withTextAlignment(4)
							.withTextPosition(3)
							.withTextFontFamily("Fredoka One")
							.withTextColor(0xFFE6E6E6)
							.build(),
						new ButtonThemeBuilder()
							.withBackgroundColor1(0xFF669966)
							.withBackgroundColor2(0xFF669966)
							.withBackgroundRoundedCorners(true)
							.withTextVerticalOffset(8)
							.withTextHorizontalOffset(8)
							.withTextAlignment(4)
							.withTextPosition(3)
							.withTextFontFamily("Fredoka One")
							.withTextColor(0xFFFFE6CC)
							.build()
					)
			);
		


	};

	private String name = "Custom Theme";
	/**
	 * Each button field starts as a fresh ButtonTheme, so toJson on a theme made with the
	 * no-argument constructor has a non-null button to call.
	 */
	private ButtonTheme defaultButton = new ButtonTheme();
	private ButtonTheme disabledButton = new ButtonTheme();
	private ButtonTheme onHoldButton = new ButtonTheme();

	public Theme() {

	}
	
	public Theme(String name, ButtonTheme defaultButton, ButtonTheme disabledButton, ButtonTheme onHoldButton) {
		this.name = name;
		this.defaultButton = defaultButton;
		this.disabledButton = disabledButton;
		this.onHoldButton = onHoldButton;
	}

	/**
	 * optString yields an empty string for a missing name rather than throwing. optJSONObject
	 * yields null for a missing or non-object button key, and ButtonTheme.fromJson decides what
	 * that becomes.
	 */
	public static Theme fromJson(JSONObject data) {
		Theme theme = new Theme();
		theme.setName(data.optString("name"));
		theme.setDefaultButton(ButtonTheme.fromJson(data.optJSONObject("buttonDefault")));
		theme.setDisabledButton(ButtonTheme.fromJson(data.optJSONObject("buttonDisabled")));
		theme.setOnHoldButton(ButtonTheme.fromJson(data.optJSONObject("buttonOnHold")));
		return theme;
	}

	/**
	 * Writes the same four keys that fromJson reads.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("buttonDefault", defaultButton.toJson());
		json.put("buttonDisabled", disabledButton.toJson());
		json.put("buttonOnHold", onHoldButton.toJson());
		return json;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ButtonTheme getDefaultButton() {
		return defaultButton;
	}

	public void setDefaultButton(ButtonTheme defaultButton) {
		this.defaultButton = defaultButton;
	}

	public ButtonTheme getDisabledButton() {
		return disabledButton;
	}

	public void setDisabledButton(ButtonTheme disabledButton) {
		this.disabledButton = disabledButton;
	}

	public ButtonTheme getOnHoldButton() {
		return onHoldButton;
	}

	public void setOnHoldButton(ButtonTheme onHoldButton) {
		this.onHoldButton = onHoldButton;
	}

	// Appends a counter to the name until no theme in the list has it
	public void ensureUniqueName(ArrayList<Theme> themes) {
		// Suffixes are always added to the original name, never to the last candidate, and the
		// list is rescanned from the start after each clash. With name Blue and a list holding
		// blue and Blue1, the candidates run Blue, Blue1, Blue2, and Blue2 is kept.
		String baseName = this.name;
		int counter = 1;
		boolean nameExists = true;
		
		while(nameExists) {
			nameExists = false;
			for (Theme t : themes) {
				if(t.getName().equalsIgnoreCase(baseName)) {
					nameExists = true;
					// If this theme is itself in the list, its own entry counts as a clash, so it
					// gets a suffix even when no other theme shares its name.
					baseName = this.name + counter++;
					break;
				}
			}
		}
		this.name = baseName;
	}

}
