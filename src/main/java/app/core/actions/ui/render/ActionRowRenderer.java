/*
 * Builds the JavaFX nodes that show one action as a row: a strip of colored cells, the row body
 * with its inline editors, and a fixed-width footer. buildRow asks the action for its nodes and
 * puts them in an HBox whose fill and corner radii depend on the action's kind. It then walks the
 * node tree and sets inline CSS on labels, stack panes and input fields so they match the row
 * colors. A disabled action shows a grey header in place of its body. An ExtendedIfStatement also
 * gets a column of current-state labels, and a toolbar node, when present, is wrapped and then
 * hidden.
 */
package app.core.actions.ui.render;

import app.action.input.HoldKeyPressAction;
import app.action.handlers.CommentAction;
import app.action.writetofile.IfFileAction;
import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.actions.LogicElseAction;
import app.actions.LogicRepeatAmountAction;
import app.rule.condition.Condition;
import app.core.actions.ActionBuilder;
import app.core.actions.ActionTable;
import app.core.actions.Action2;
import app.core.context.ActionContext;
import app.core.model4.Coordinate;
import app.core.model4.SortState;
import app.core.pages.PageManager;
import app.core.theme.ThemeSchemes.ThemeColors;
import app.core.ui.DropdownField;
import app.core.ui.InlineTextArea;
import app.core.ui.InputRow;
import app.core.ui.NumericSpinner;
import app.core.ui.OptionsField;
import app.core.ui.PickerField;
import app.core.ui.StyledField;
import app.frames.ButtonEditorFrame;
import app.frames.Messages;
import app.plugin.Plugin;
import app.plugin.PluginAction;
import app.plugin.PluginManager;
import app.util.Colors;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Each color-bar cell is paneWidth (14) wide and holds a boxWidth (12) box with a 2-pixel right
 * margin, so the box and its margin exactly fill the cell.
 */
public class ActionRowRenderer extends RowRendererBase {
	// Color bar
	private final int paneWidth = 14;
	
	// Main row
	private final int rowHeight = 50;

	// Color rect
	private final int boxWidth = 12;
	private final int boxHeight = 12;
	private final int gap = 12;
	
	/**
	 * Builds one cell per theme id of colors.get(i), so i must be a valid index; a null or empty
	 * list returns an empty HBox. Id -1 paints the fixed grey #454545, and any other id takes that
	 * theme's primary and secondary colors. For example, ids [3, -1] give two cells: theme 3's
	 * primary color, then grey, or a grey-to-grey gradient when before is a block or event action.
	 */
	@Override
	public HBox buildColorBar(ArrayList<SortState> colors, int i, HBox actionColorPane, Action2 before, Action2 action, Action2 after) {
		HBox colorStack = new HBox();
		
		if (colors != null && colors.size() > 0) {
			int count = 0;
			
			String firstColor = "";
			String secondColor = "";
			
			ArrayList<Integer> viewColors = colors.get(i).getThemeIds();
			
			for (int clrId : viewColors) {
				
				// count is 1-based, so count == viewColors.size() marks the last id only.
				count++;
				
				StackPane cell = new StackPane();
				
				cell.setPrefWidth(paneWidth);
				cell.setMaxWidth(paneWidth);
				cell.setMinWidth(paneWidth);
				
				colorStack.getChildren().add(cell);
				
				if (clrId == -1) {
					firstColor = "#454545";
					secondColor = "#454545";
				} else {
					firstColor = Colors.fromFxColor(ThemeColors.getPrimaryColor(clrId));
					secondColor = Colors.fromFxColor(ThemeColors.getSecondaryColor(clrId));
				}
				
				HBox uiColor = new HBox();
				cell.getChildren().add(uiColor);
		
				// The last color of the bar gets a gradient for block and event actions
				if (count == viewColors.size()) {
					// Only the before action decides the gradient, and it runs from secondary to
					// primary, the reverse of the row body's gradient.
					if (before != null && (before instanceof IfStatementAction || before instanceof LogicElseAction || before instanceof ExtendedIfStatement ||
							before instanceof HoldKeyPressAction || before instanceof LogicRepeatAmountAction || before instanceof IfFileAction ||
							before.isEvent())) {
						uiColor.setStyle("-fx-background-color: linear-gradient(to bottom, " + secondColor + ", " + firstColor + ");");
					} else {
						uiColor.setStyle("-fx-background-color: " + firstColor + ";");
					}
				} else {
					uiColor.setStyle("-fx-background-color: " + firstColor + ";");
				}
				
				uiColor.setPrefWidth(boxWidth);
				uiColor.setMaxWidth(boxWidth);
				uiColor.setMinWidth(boxWidth);
				
				StackPane.setMargin(uiColor, new Insets(0, 2, 0 ,0));
				
				// Binding all three heights to actionColorPane makes each cell follow that pane's
				// height as it changes.
				cell.minHeightProperty().bind(actionColorPane.heightProperty());
				cell.maxHeightProperty().bind(actionColorPane.heightProperty());
				cell.prefHeightProperty().bind(actionColorPane.heightProperty());
			}
		}
		
		return colorStack;
	}

	/**
	 * The body is built even for a disabled action, because buildDisabledHeader reads its text
	 * from it, but only the header is then added. Children go in the order body or header, state
	 * labels, wrapped widget. The wrapper, not the raw toolbar node, is passed to setWidget, and
	 * hideWidget runs only after the wrapper is in rowContainer.
	 */
	@Override
	public HBox buildRow(Action2 a, String firstColor, String secondColor, ActionTable table, ActionContext context) {
		HBox rowContainer = new HBox();
		HBox.setMargin(rowContainer, new Insets(0, 0, 0, 0));
		
		HBox row = buildRowBody(a, firstColor, secondColor, context);
		
		if (a.isDisabled()) {
			rowContainer.getChildren().add(buildDisabledHeader(row, a));
		} else {
			rowContainer.getChildren().add(row);
		}
		
		if (a instanceof ExtendedIfStatement) {
			Node labels = buildStateLabels(a, table);
			rowContainer.getChildren().add(labels);
		}
		
		// When getToolbarNode returns null, nothing is wrapped and setWidget is not called.
		Node widget = a.getToolbarNode();
		
		if (widget != null) {
			Node wrapped = wrapNode(a, widget, firstColor, secondColor);
			a.setWidget(wrapped);
			rowContainer.getChildren().add(wrapped);
			
			HBox.setMargin(wrapped, new Insets(2, 0, 2, 10));
			a.hideWidget();
		}

		return rowContainer;
	}

	/**
	 * Corner radii (top-left, top-right, bottom-right, bottom-left) follow the same Action2 checks
	 * and values as buildRowBody, so a disabled row keeps its enabled shape; grey replaces the
	 * theme gradient.
	 */
	private Node buildDisabledHeader(Node row, Action2 a) {
		HBox container = new HBox();
		
		String style = "-fx-background-color: #454545;-fx-min-height: 36px;";
		
		if (Action2.isEventCapable(a)) {
			style += "-fx-background-radius: 5 5 5 0;";
		} else if (Action2.isConditionAction(a)) {
			style += "-fx-background-radius: 0 5 5 0;";
		} else if (Action2.isCounterAction(a)) {
			style += "-fx-background-radius: 0 5 5 5;";
		} else {
			style += "-fx-background-radius: 5 5 5 5;";
		}
				
		container.setStyle(style);
		
		// Non-plugin actions show the text ActionBuilder.getNodeText reads from the built body.
		String displayName = "[ DISABLED ] -" + ActionBuilder.getNodeText(row);
		
		// Plugin actions use the plugin and action names instead, with a generic label when no
		// plugin matches the id.
		if (a instanceof PluginAction) {
			Plugin plugin = PluginManager.getInstance().getPluginById(((PluginAction) a).getPluginId());
			
			if (plugin != null) {
				displayName = "[ DISABLED ] - " + plugin.getName() + " - " + ((PluginAction) a).getName();
			} else {
				displayName = "[ DISABLED ] - Plugin Action - " + ((PluginAction) a).getName();
			}
		}
		
		Label l = new Label(displayName);
		
		l.setStyle("-fx-text-fill: #ffffff;");
		HBox.setMargin(l, new Insets(12, 10, 0, 10));
		
		container.getChildren().add(l);
		return container;
	}
	
	private HBox buildRowBody(Action2 a, String firstColor, String secondColor, ActionContext context) {
		ArrayList<Node> nodes = a.getNodes(context);
		HBox row = new HBox();
		
		String style = "";
		
		// Comment rows get a faint translucent fill with side padding; every other kind gets the
		// firstColor-to-secondColor gradient and a 36px minimum height.
		if (a instanceof CommentAction) {
			style += "-fx-background-color: rgba(255, 255, 255, .05);-fx-padding: 0 10 0 10;-fx-background-radius: 10 10 10 10;-fx-text-fill: #aaaaaa;";
		} else {
			style += "-fx-background-color: linear-gradient(to bottom, " + firstColor + ", " + secondColor + ");-fx-min-height: 36px;";
		}
		
		// The checks run in this order, so a CommentAction that also passes an event, condition or
		// counter check takes that branch's radius and margin instead of its own.
		if (Action2.isEventCapable(a)) {
			style += "-fx-background-radius: 5 5 5 0;";
			HBox.setMargin(row, new Insets(2, 0, 0, 0));
		} else if (Action2.isConditionAction(a)) {
			style += "-fx-background-radius: 0 5 5 0;";
			HBox.setMargin(row, new Insets(0, 0, 0, 0));
		} else if (Action2.isCounterAction(a)) {
			style += "-fx-background-radius: 0 5 5 5;";
			HBox.setMargin(row, new Insets(0, 0, 2, 0));
		} else if (a instanceof CommentAction) {
			style += "-fx-background-radius: 5 5 5 5;";
			HBox.setMargin(row, new Insets(20, 0, 2, 0));
		} else {
			style += "-fx-background-radius: 5 5 5 5;";
			HBox.setMargin(row, new Insets(2, 0, 2, 0));
		}
		
		row.setStyle(style);
		row.setPadding(new Insets(0, 10, 0, 10));
		
		// If nodes ... strip out background from the stack pane ....
		if (a instanceof ExtendedIfStatement) {
			// For ExtendedIfStatement, three recursive passes cover the whole tree before the loop
			// below: each StackPane's style is replaced with left padding, nodes with user data
			// 255 become transparent and 36px tall, and each label gets a transparent background
			// appended. The loop then clears top-level StackPanes, so only nested ones keep the
			// padding.
			String css = "-fx-padding: 0px 0px 0px 10px;";
			applyStackStyle(nodes, css);
			
			css = "-fx-background-color: transparent; -fx-pref-height: 36px;";
			applyStyleByUserData(nodes, 255, css);
			
			css = "-fx-background-color: transparent;";
			appendLabelStyle(nodes, css);
		}
		
		if (a instanceof CommentAction) {
			// For comments only VBox nodes are added to the row; labels directly inside each get
			// white 13px text appended.
			for (Node n : nodes) {
				if (n instanceof VBox) {
					String css = "";
					n.setStyle(css);
					
					for (Node child : ((VBox) n).getChildren()) {
						if (child instanceof Label) {
							child.setStyle(child.getStyle() + "-fx-text-fill: #ffffff;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;-fx-background-radius: 0px;-fx-padding: 0px;");
							VBox.setMargin(child, new Insets(0, 0, 0, 0));
						}
					}
					
					row.getChildren().add(n);
				}
			}
		} else {
			for (Node n : nodes) {
				if (n instanceof Label) {
					styleLabel(n);
					HBox.setMargin(n, new Insets(0, 6, 0, 0));
				} else if (n instanceof VBox) {
					ArrayList<Node> children = new ArrayList<>();
					
					// Only direct children of the VBox are handled here; HBox children are
					// searched one level further by styleHBoxChildren.
					for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
						Node c = ((Pane) n).getChildren().get(i);
						children.add(c);
						
						if (c instanceof Label) {
							styleLabel(c);
						} else if (c instanceof HBox) {
							styleHBoxChildren(c, firstColor, secondColor);
						} else if (c instanceof CheckBox) {
							// A CheckBox child makes both the checkbox and its enclosing VBox
							// transparent and gives the VBox a 3px top and 4px bottom margin.
							n.setStyle("-fx-background-color: transparent;");
							
							HBox.setMargin(n, new Insets(3, 0, 4, 0));
							
							c.setStyle("-fx-background-color: transparent;");
							((CheckBox) c).setPadding(new Insets(2, 20, 0, 0));
						}
					}
				} else if (n instanceof StackPane) {
					// The StackPane's style is cleared, then each child takes the first matching
					// type in the chain below, so a class extending another listed type gets the
					// earlier branch. Custom fields receive setColors(secondColor, firstColor),
					// the swapped order of this method's parameters.
					n.setStyle("");
					HBox.setMargin(n, new Insets(0, 12, 0, 0));
					
					for (Node v : ((StackPane) n).getChildren()) {
						if (v instanceof TextField) {
							((TextField) v).setStyle("-fx-text-fill: #ffffff;" + "-fx-background-color: " + secondColor + ";" + "-fx-background-radius: 10 10 10 10;"
							+ "-fx-min-width: 40px;" + "\t-fx-pref-height: 26px;" + "\t-fx-min-height: 26px;" + "\t-fx-max-height: 26px;");
						} else if (v instanceof ComboBox) {
							((ComboBox) v).setStyle("-fx-text-fill: #ffffff;" + "-fx-background-color: " + secondColor + ";" + "-fx-background-radius: 10 10 10 10;"
							+ "\t-fx-pref-height: 26px;" + "\t-fx-min-height: 26px;" + "\t-fx-max-height: 26px;" + "-fx-min-width: 40px;" + "-fx-font-size: 13px;");
						} else if (v instanceof ColorPicker) {
							((ColorPicker) v).setStyle("-fx-background-color: " + secondColor + ";" + "-fx-background-radius: 10 10 10 10;"
							+ "-fx-border-width: 0;" + "-fx-pref-height: 26px;" + "-fx-font-size: 13px;");
						} else if (v instanceof InlineTextArea) {
							((InlineTextArea) v).setColors(secondColor, firstColor);
						} else if (v instanceof DropdownField) {
							((DropdownField) v).setColors(secondColor, firstColor);
						} else if (v instanceof OptionsField) {
							((OptionsField) v).setColors(secondColor, firstColor);
						} else if (v instanceof PickerField) {
							((PickerField) v).setColors(secondColor, firstColor);
						} else if (v instanceof StyledField) {
							((StyledField) v).setColors(secondColor, firstColor);
						} else if (v instanceof NumericSpinner) {
							((NumericSpinner) v).setColors(secondColor, firstColor);
						} else if (v instanceof InputRow) {
							((InputRow) v).setColors(secondColor, firstColor);
						}
					}
				} else {
					// Other node types have their style cleared and get the same 6px right margin
					// as labels.
					n.setStyle("");
					HBox.setMargin(n, new Insets(0, 6, 0, 0));
				}
				
				row.getChildren().add(n);
			}
		}
		
		// Plugin action ... make the nodes the correct text font...
		if (a instanceof PluginAction) {
			// Runs after the loop, so for plugin actions it replaces the label styles set above
			// anywhere in the tree, except labels tagged 301.
			styleLabels(nodes, "-fx-text-fill: #ffffff;-fx-background-color: transparent;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;");
		}
		
		return row;
	}

	/**
	 * StackPanes and labels among the HBox's direct children get type styling, and every child
	 * gets a 12px right margin; a non-HBox is left unchanged.
	 */
	private void styleHBoxChildren(Node h, String firstColor, String secondColor) {
		if (h instanceof HBox) {
			ArrayList<Node> children = new ArrayList<>();
			
			for (int i = 0; i < ((Pane) h).getChildren().size(); i++) {
				children.add(((Pane) h).getChildren().get(i));
			}
			
			for (Node v : children) {
				if (v instanceof StackPane) {
					styleStackPane(v, firstColor, secondColor);
				} else if (v instanceof Label) {
					styleLabel(v);
				}
				
				HBox.setMargin(v, new Insets(0, 12, 0, 0));
			}
		}
	}

	/**
	 * Appends transparency and zero padding after the pane's current declarations, then styles at
	 * most its first child.
	 */
	private void styleStackPane(Node s, String firstColor, String secondColor) {
		if (s instanceof StackPane) {
			String style = s.getStyle();
			style += "-fx-background-color: transparent;";
			style += "-fx-padding: 0px;";

			s.setStyle(style);
			
			if (((StackPane) s).getChildren().size() > 0) {
				// Only the first item of the stack pane is styled
				Node n = ((StackPane) s).getChildren().get(0);

				if (n instanceof TextField) {
					styleTextField(n, firstColor, secondColor);
				} else if (n instanceof ComboBox) {
					styleComboBox(n, firstColor, secondColor);
				} else if (n instanceof Label) {
					styleLabel(n);
				}
			}

			HBox.setMargin(s, new Insets(0, 12, 0, 0));
		}
	}

	/**
	 * Replaces the whole style rather than appending, with a secondColor fill and a fixed 26px
	 * height; the caller has checked that n is a ComboBox, which the cast needs.
	 */
	private void styleComboBox(Node n, String firstColor, String secondColor) {
		String style = "-fx-text-fill: #ffffff;";
		style += "-fx-background-color: " + secondColor + ";";
		style += "-fx-background-radius: 10 10 10 10;";
		style += "\t-fx-pref-height: 26px;" + "\t-fx-min-height: 26px;" + "\t-fx-max-height: 26px;";
		style += "-fx-min-width: 40px;";
		style += "-fx-font-size: 13px;";

		((ComboBox) n).setStyle(style);
	}

	/**
	 * Replaces the whole style like styleComboBox; the caller has checked that n is a TextField.
	 */
	private void styleTextField(Node n, String firstColor, String secondColor) {
		String style = "-fx-text-fill: #ffffff;";
		style += "-fx-background-color: " + secondColor + ";";
		style += "-fx-background-radius: 10 10 10 10;";
		style += "-fx-min-width: 40px;";
		style += "-fx-pref-height: 26px;";
		style += "-fx-min-height: 26px;";
		style += "-fx-max-height: 26px;";
		style += "-fx-font-size: 13px;";

		((TextField) n).setStyle(style);
	}

	/**
	 * Appends to the existing style, so repeated calls lengthen the string, and these later
	 * declarations take precedence over earlier ones for the same properties.
	 */
	private void styleLabel(Node n) {
		String style = n.getStyle();
		style += "-fx-text-fill: #ffffff;";
		style += "-fx-min-height: 36px;";
		style += "-fx-font-family: 'Roboto', Arial, sans-serif;";
		style += "-fx-background-color: transparent;";
		style += "-fx-font-size: 13px;";
		style += "-fx-background-radius: 0px;";
		style += "-fx-padding: 0px;";

		n.setStyle(style);
	}

	/**
	 * Walks the tree depth first, replacing each label's style with s rather than appending, and
	 * giving it a 12px right margin.
	 */
	private void styleLabels(ArrayList<Node> nodes, String s) {
		for (Node v : nodes) {
			// Labels tagged with user data 301 keep their own style
			if (v instanceof Label) {
				Label l = (Label) v;
				// A label's user data must be null or an Integer, or the cast throws
				// ClassCastException; only the value 301 exempts it.
				if (l.getUserData() == null || (Integer) l.getUserData() != 301) {
					l.setStyle(s);
					HBox.setMargin(v, new Insets(0, 12, 0, 0));
				}
			}

			// Labels are controls, not Panes, so recursion descends only through layout
			// containers.
			if (v instanceof Pane) {
				ArrayList<Node> children = new ArrayList<>();

				for (int i = 0; i < ((Pane) v).getChildren().size(); i++) {
					children.add(((Pane) v).getChildren().get(i));
				}

				styleLabels(children, s);
			}
		}
	}

	/**
	 * Builds a 100px-wide bar with the row gradient and rounded bottom corners only.
	 */
	@Override
	public HBox buildFooter(String firstColor, String secondColor, boolean disabled) {
		HBox footer = new HBox();

		String style = "-fx-background-color: linear-gradient(to bottom, " + firstColor + ", " + secondColor + ");";
		
		style += "-fx-background-radius: 0 0 10 10;";
		style += " -fx-pref-height: 18px;";
		style += "-fx-padding: 0 20 0 20;";
		style += "-fx-text-fill: #ffffff;";
		
		style += "-fx-pref-width: 100px;";
		style += "-fx-min-width: 100px;";
		style += "-fx-max-width: 100px;";

		footer.setStyle(style);

		// The 40px bottom margin applies only while a VBox holds the footer.
		VBox.setMargin(footer, new Insets(0, 0, 40, 0));
		return footer;
	}

	/**
	 * Replaces the style of every StackPane at any depth; a StackPane is also a Pane, so its own
	 * children are searched too.
	 */
	private void applyStackStyle(ArrayList<Node> nodes, String v) {
		for (Node n : nodes) {
			if (n instanceof StackPane) {
				((StackPane) n).setStyle(v);
			}
			
			if (n instanceof Pane) {
				ArrayList<Node> children = new ArrayList<>();

				for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
					children.add(((Pane) n).getChildren().get(i));
				}

				applyStackStyle(children, v);
			}
		}
	}
	
	/**
	 * Sets v on every node at any depth whose user data equals data; user data must be null or an
	 * Integer for the cast.
	 */
	private void applyStyleByUserData(ArrayList<Node> nodes, int data, String v) {
		for (Node n : nodes) {
			if (n.getUserData() != null && (Integer) n.getUserData() == data) {
				n.setStyle(v);
			}
			
			if (n instanceof Pane) {
				ArrayList<Node> children = new ArrayList<>();

				for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
					children.add(((Pane) n).getChildren().get(i));
				}

				applyStyleByUserData(children, data, v);
			}
		}
	}
	
	private void appendLabelStyle(ArrayList<Node> nodes, String v) {
		for (Node n : nodes) {
			if (n instanceof Label) {
				// Just add extra css values ...
				((Label) n).setStyle(((Label) n).getStyle() + v);
			}
			
			if (n instanceof Pane) {
				ArrayList<Node> children = new ArrayList<>();

				for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
					children.add(((Pane) n).getChildren().get(i));
				}

				appendLabelStyle(children, v);
			}
		}
	}

	/**
	 * Adds one HBox per condition, in condition order, each with one label. The current value is
	 * shown only when the condition has a variable, the table's window is a ButtonEditorFrame and
	 * the resolved value is a String other than the sentinel; otherwise the no-state message is
	 * shown.
	 */
	private Node buildStateLabels(Action2 a, ActionTable table) {
		VBox vbox = new VBox();

		String style = "";
		ExtendedIfStatement ifAction = (ExtendedIfStatement) a;

		for (Condition c : ifAction.getConditions()) {
			HBox hbox = new HBox();

			style = "-fx-min-height: 36px;";
			style += "-fx-text-fill: #ffffff;";
			style += "-fx-padding: 0px 0px 0px 20px;";

			hbox.setStyle(style);

			if (c.getVariable() != null) {
				// The table must be in a scene, since getScene() is dereferenced directly.
				Window window = table.getScene().getWindow();
				if (window instanceof ButtonEditorFrame) {
					String deviceID = ((ButtonEditorFrame) window).getDeviceName();
					Coordinate pos = ((ButtonEditorFrame) window).getPosition();
					// inBar stays false when the device has no page or no button at pos.
					boolean inBar = false;

					// Get device active page ...
					if (PageManager.getInstance().getPage(deviceID) != null) {
						if (PageManager.getInstance().getPage(deviceID).getButtonAt(pos) != null) {
							inBar = PageManager.getInstance().getPage(deviceID).getButtonAt(pos).isInBar();
						}
					}

					String current = "No state found...";

					// A null or non-String result leaves current at the sentinel text.
					Object obj = c.getVariable().resolveValue(deviceID, pos, inBar, null);

					if (obj != null && obj instanceof String) {
						current = (String) obj;
					}

					// A resolved String equal to the sentinel in any case, such as "no state
					// found...", also shows the no-state message.
					if (current.equalsIgnoreCase("No state found...")) {
						Label currentLabel = new Label(Messages.getMessage("General.no_state_information"));
						currentLabel.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");

						hbox.getChildren().add(currentLabel);
					} else {
						Label currentLabel = new Label(Messages.getMessage("General.current") + ": " + current);
						currentLabel.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");

						hbox.getChildren().add(currentLabel);
					}
				} else {
					Label currentLabel = new Label(Messages.getMessage("General.no_state_information"));
					currentLabel.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");

					hbox.getChildren().add(currentLabel);
				}
			} else {
				Label currentLabel = new Label(Messages.getMessage("General.no_state_information"));
				currentLabel.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");

				hbox.getChildren().add(currentLabel);
			}

			vbox.getChildren().add(hbox);
		}

		return vbox;
	}	
	
	/**
	 * Gives the toolbar node the same gradient, radius, margins and padding as a default row body,
	 * with height held at 36px by both min and max.
	 */
	private Node wrapNode(Action2 a, Node n, String firstColor, String secondColor) {
		HBox wrapper = new HBox();
		
		String style = "";
		style += "-fx-background-color: linear-gradient(to bottom, " + firstColor + ", " + secondColor + ");";
		style += "-fx-min-height: 36px;";
		style += "-fx-max-height: 36px;";
		style += "-fx-background-radius: 5 5 5 5;";
		
		HBox.setMargin(wrapper, new Insets(2, 0, 2, 0));
		wrapper.setStyle(style);
		wrapper.setPadding(new Insets(0, 10, 0, 10));
		
		wrapper.getChildren().add(n);
		return wrapper;
	}
}
