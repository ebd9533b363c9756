package app.core.model4;

import java.util.ArrayList;

import app.core.theme.ThemeManager;
import app.util.StageControls;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Box for holding buttons, all buttons have always the same width and are
 * distributed into any given width regardless content. Either horizontal or
 * vertical layout is possible.
 */
public class MultiButtonBox extends HBox {

	ButtonSelectListener listener;

	private ArrayList<String> labels = new ArrayList<>();

	private int mode = 0;
	private int orientation = 0;
	private int totalWidth = 100;

	/**
	 * 
	 * @param modeOfButtons - Defines the styling of the buttons, 0 uses the labels as background images.
	 * @param layoutStyle - 0 for horizontal, 10 for vertical layout.
	 * @param buttonLabels - Labels or image file names of the buttons.
	 * @param boxWidth - Are given to the box as total width.
	 * @param buttonHandler - Callback implementation for when a button is clicked.
	 */
	public MultiButtonBox(int modeOfButtons, int layoutStyle, ArrayList<String> buttonLabels, int boxWidth, ButtonSelectListener buttonHandler) {
		super();
		labels = buttonLabels;
		mode = modeOfButtons;
		orientation = layoutStyle;
		totalWidth = boxWidth;
		listener = buttonHandler;
		layoutButtons();
	}

	/**
	 * Based on number of buttons and fixed item margin layout all buttons
	 * for the current box with that style and width.
	 */
	private void layoutButtons() {
		Pane rootPane = this;
		int numberOfButtons = labels.size();
		int itemWidth = totalWidth;
		int margin = 2;

		// Any orientation other than 10 is laid out horizontally.
		if (orientation != 10) {
			// --- horizontal layout of buttons ---
			// shrink the usable space until it divides evenly by the number of buttons
			int marginWidth = numberOfButtons - 1;
			int reservedSpace = (totalWidth - margin*marginWidth);
			int calculation = reservedSpace;
			// An empty label list divides by zero here.
			int remainder = reservedSpace % numberOfButtons;

			// Example: width 100, 3 buttons gives 96; 96 % 3 is 0, so each is 32 wide and the two
			// gaps get (100-96)/2 = 2.
			while (remainder != 0) {
				// With one button marginWidth is 0, but any number is divisible by one, so the
				// loop never runs.
				calculation = calculation - marginWidth;
				remainder = calculation % numberOfButtons;
			}
			itemWidth = calculation / numberOfButtons;
			// Gaps take the space cut away from the buttons, spread evenly between them.
			margin = marginWidth > 0 ? (totalWidth - calculation) / marginWidth : 0;

		} else {
			// --- vertical layout of buttons ---
			// put buttons into the vertical style box container
			rootPane = new VBox();
			getChildren().add(rootPane);
		}

		StageControls.setPaneWidth(this, totalWidth);

		for (int i = 0; i < numberOfButtons; i++) {
			final int buttonIndex = i;
			Button button;
			if (mode == 0) {
				button = new Button();
			} else {
				button = new Button(labels.get(i));
			}
			button.setFocusTraversable(false);
			button.getStyleClass().add("MultiButtonBoxButton");

			StageControls.setControlWidth(button, itemWidth);
			button.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent actionEvent) {
					listener.onNewInt(buttonIndex, button);
				}
			});

			// margins
			if (i < numberOfButtons) {
				// Orientation values other than 0 and 10 get no margin.
				switch (orientation) {
					case 0:
						HBox.setMargin(button, new Insets(0, margin, 0, 0));
						break;
					case 10:
						VBox.setMargin(button, new Insets(0, 0, margin, 0));
						break;
				}
			}

			styleButton(button, i, -1);

			rootPane.getChildren().add(button);
		}
	}

	/**
	 * Triggers to set styling for the selected index on all buttons in this
	 * box.
	 * @param selected - Integer that should be flagged as selected in the set of buttons. -1 will result in nothing being selected
	 */
	public void setSelected(int selected) {
		int i = 0;
		Pane container = (orientation == 10) ? (Pane) getChildren().get(0) : this;
		for (Node node : container.getChildren()) {
			if (node instanceof Button) {
				styleButton((Button)node, i, selected);
			}
			i++;
		}
	}

	/**
	 * Styles the given button based on the set values for orientation,
	 * selected state and its position.
	 * @param button - Button that should have that style set to it
	 * @param i - Position that is representing the button in the list and box.
	 * @param selected - Integer that should be flagged as selected in the set of buttons. -1 will result in nothing being selected
	 */
	private void styleButton(Button button, int i, int selected) {
		String style = ""
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-background-size: 16px 16px;"
				+ "-fx-background-repeat: no-repeat;"
				+ "-fx-background-position: center;";

		switch (orientation) {
			case 0:
				// Only the outer ends are rounded: left and right when horizontal, top and bottom
				// when vertical.
				if (i == 0 && labels.size() == 1) {
					style += "-fx-background-radius: 10 10 10 10;";
				} else if (i == 0) {
					style += "-fx-background-radius: 10 0 0 10;";
				} else if (i == labels.size()-1) {
					style += "-fx-background-radius: 0 10 10 0;";
				} else {
					style += "-fx-background-radius: 0 0 0 0;";
				}
				break;
			case 10:
				if (i == 0 && labels.size() == 1) {
					style += "-fx-background-radius: 10 10 10 10;";
				} else if (i == 0) {
					style += "-fx-background-radius: 10 10 0 0;";
				} else if (i == labels.size()-1) {
					style += "-fx-background-radius: 0 0 10 10;";
				} else {
					style += "-fx-background-radius: 0 0 0 0;";
				}
				break;
		}

		if (i == selected) {
			style += "-fx-background-color: " + ThemeManager.getInstance().getPalette().getSelectedColor() + ";";
		} else {
			style +=  "-fx-background-color: " + ThemeManager.getInstance().getPalette().getUnselectedColor() + ";";
		}

		// mode 0 uses the label as background image
		switch (mode) {
			case 0: {
				if (i <= labels.size()-1) {
					style += 
							"-fx-background-image: url('resources/" + labels.get(i) + "');";
				}
				break;
			}
		}

		// The CSS color is appended again, and the later declaration is the one applied.
		final String normalStyle;

		if (i == selected) {
			normalStyle = style + "-fx-background-color: " + ThemeManager.getInstance().getPalette().getSelectedColor() + ";";
		} else {
			normalStyle = style + "-fx-background-color: " + ThemeManager.getInstance().getPalette().getUnselectedColor() + ";";
		}
		final String hoverStyle = style + "-fx-background-color: #8090A0;";

		button.setStyle(normalStyle);
		// Hover swaps to a fixed color; leaving restores the style captured here, so later
		// selection must call this again.
		button.setOnMouseEntered((event) -> {
			button.setStyle(hoverStyle);
		});
		button.setOnMouseExited((event) -> {
			button.setStyle(normalStyle);
		});
	}

}
