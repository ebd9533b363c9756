/*
 * Builds the JavaFX nodes that draw one action as a row in an action list, plus the colored swatch
 * strip beside it and the footer that closes a block. buildRow first builds a content box whose
 * background, corner radii and margins depend on the action's category. When the action is
 * disabled, a grey header shows instead of the content box. An ExtendedIfStatement also gets a
 * column of current condition states, and a toolbar widget, if present, is wrapped and appended.
 * Private helpers walk nested VBox, HBox and StackPane children and append inline CSS. Colors,
 * pages and plugins are read from the shared ThemeSchemes, PageManager and PluginManager
 * instances.
 */
package app.core.actions.ui.render;

import app.action.handlers.CommentAction;
import app.actions.ExtendedIfStatement;
import app.rule.condition.Condition;
import app.core.context.ActionContext;
import app.core.actions.Action2;
import app.core.actions.ActionBuilder;
import app.core.actions.ActionTable;
import app.core.actions.SpacerAction;
import app.core.model4.Coordinate;
import app.core.model4.SortState;
import app.core.pages.PageManager;
import app.core.theme.ThemeSchemes;
import app.plugin.Plugin;
import app.plugin.PluginAction;
import app.plugin.PluginManager;
import app.frames.ButtonEditorFrame;
import app.frames.Messages;
import app.util.Colors;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ActionNodeRenderer extends RowRendererBase {
    /**
     * Each 22px pane holds a 20px swatch with a 2px right margin, so swatch plus margin fills the
     * pane exactly.
     */
    private final int swatchPaneWidth = 22;
    private final int rowHeight = 50;
    private final int swatchWidth = 20;
    /**
     * Right-hand gap in px after labels, combo boxes and plain nodes; the disabled header also
     * uses it as the label's top margin.
     */
    private final int labelMargin = 12;
    private final int gap = 8;
    /**
     * Builds one fixed-width swatch per column in the sort state at index. A null or empty list
     * yields an empty box. Otherwise index must be a valid position in sortStates.
     */
    @Override
    public HBox buildColorBar(ArrayList<SortState> sortStates, int index, HBox box, Action2 before, Action2 action, Action2 after) {
        HBox hBox = new HBox();
        if(sortStates != null && sortStates.size() > 0) {
            String fillColor = "";
            String strokeColor = "";
            int i= 0;
            // Each theme id in the selected sort state yields exactly one swatch pane, in list
            // order.
            for (int c : sortStates.get(index).getThemeIds()) {
                i++;

                StackPane sp = new StackPane();
                sp.setPrefWidth(swatchPaneWidth);
                sp.setMaxWidth(swatchPaneWidth);
                sp.setMinWidth(swatchPaneWidth);
                hBox.getChildren().add(sp);

                // Id -1 gets the same fixed grey that disabled rows and footers use; any other id
                // is looked up as a theme color.
                if (c == -1) {
                    fillColor = "#454545";
                } else {
                    // The active scheme is read at build time and turned into a plain CSS string,
                    // so a later scheme change does not recolor swatches already built.
                    fillColor = Colors.fromFxColor(ThemeSchemes.activeScheme.getColor(c));
                    strokeColor = Colors.fromFxColor(ThemeSchemes.activeScheme.getAltColor(c));
                }
                HBox swatch = new HBox();
                sp.getChildren().add(swatch);
                swatch.setStyle("-fx-background-color: " + fillColor + ";");
                swatch.setPrefWidth(swatchWidth);
                swatch.setMaxWidth(swatchWidth);
                swatch.setMinWidth(swatchWidth);
                StackPane.setMargin(swatch, new Insets(0, 2, 0, 0));

                // Binding min, max and pref height to the row box makes every swatch column
                // stretch to the row's current height, including when the row grows later.
                sp.minHeightProperty().bind(box.heightProperty());
                sp.maxHeightProperty().bind(box.heightProperty());
                sp.prefHeightProperty().bind(box.heightProperty());
            }

            return hBox;
        }
        return hBox;
    }
    @Override
    public HBox buildRow(Action2 a, String fillColor, String strokeColor, ActionTable actionTable, ActionContext ctx) {
        HBox row = new HBox();
        javafx.scene.layout.HBox.setMargin(row, new Insets(0, 0, 0, 0));

        // The content box is built even for disabled actions, because the disabled header takes
        // its text from it.
        Node actionContent = buildContentBox(a, fillColor, strokeColor, ctx);

        // A disabled action shows only the grey header; its styled content box is not added to the
        // row.
        if(a.isDisabled()) {
            row.getChildren().add(buildHeaderBox(actionContent, a));
        }else {
            row.getChildren().add(actionContent);
        }

        // Conditional statements also list the current state of each condition.
        if(a instanceof ExtendedIfStatement) {
            row.getChildren().add(buildStateInfo(a, actionTable));
        }


        //Add Widget.
        Node widgetNode = a.getToolbarNode();
        if (widgetNode != null) {
            // The wrapper box, not the bare widget, is stored on the action and added to the row,
            // and hideWidget is called only after both.
            Node wrapped = wrapInBox(a, widgetNode, fillColor, strokeColor);
            a.setWidget(wrapped);
            row.getChildren().add(wrapped);
            HBox.setMargin(wrapped, new Insets(2, 0, 2, 10));
            a.hideWidget();
        }
        return row;
    }

    /**
     * The radius choice matches the content box's, so a disabled row keeps the same corner shape.
     * CSS radii run top-left, top-right, bottom-right, bottom-left: event-capable squares
     * bottom-left, condition squares both left corners, counter squares top-left. Checks run in
     * that order, so an action in several categories takes the first match.
     */
    private Node buildHeaderBox(Node n, Action2 a) {
        HBox box = new HBox();
        String radius;
        String style = "-fx-background-color: #454545;-fx-min-height: 36px;";
        if (Action2.isEventCapable(a)) {
            radius = "-fx-background-radius: 5 5 5 0;";
        } else if (Action2.isConditionAction(a)) {
            radius = "-fx-background-radius: 0 5 5 0;";
        } else if (Action2.isCounterAction(a)) {
            radius = "-fx-background-radius: 0 5 5 5;";
        } else {
            radius = "-fx-background-radius: 5 5 5 5;";
        }

        style = style + radius;
        box.setStyle(style);

        String prefix = "[ DISABLED ] -";
        String text = prefix + ActionBuilder.getNodeText(n);
        // For plugin actions, the node text is replaced by the plugin's display name and the
        // action name. When no plugin matches the folder name, the label falls back to "Plugin
        // Action".
        if (a instanceof PluginAction) {
            Plugin p = PluginManager.getInstance().getPluginByFolderName(((PluginAction)a).getPluginId());
            if(p != null) {
                text =  "[ DISABLED ] - " + p.getName() + " - " + ((PluginAction)a).getName();
            }else {
                text = "[ DISABLED ] - Plugin Action - " + ((PluginAction)a).getName();
            }
        }
        Label label = new Label(text);
        label.setStyle("-fx-text-fill: #ffffff;");
        HBox.setMargin(label, new Insets(labelMargin, 10, 0, 10));
        box.getChildren().add(label);

        return box;
    }

    /**
     * Produces one 36px-high row per condition. Only a condition that has a variable, shown inside
     * a ButtonEditorFrame window, gets a resolved value; every other case shows the localized
     * no-state message.
     */
    private Node buildStateInfo(Action2 a, ActionTable actionTable) {
        ExtendedIfStatement stmt = (ExtendedIfStatement)a;
        VBox container = new VBox();
        for(Condition c : stmt.getConditions()) {
            HBox rowHBox = new HBox();
            rowHBox.setStyle("-fx-min-height: 36px;-fx-text-fill: #ffffff;-fx-padding: 0px 0px 0px 20px;");
            if(c.getVariable() != null) {

                //Get current state from button.
                if(actionTable.getScene().getWindow() instanceof ButtonEditorFrame) {
                    String devName = ((ButtonEditorFrame) actionTable.getScene().getWindow()).getDeviceName();
                    Coordinate pos = ((ButtonEditorFrame) actionTable.getScene().getWindow()).getPosition();

                    boolean isActive = false;
                    // isActive stays false unless both the page for the device and the button at
                    // that position exist; it then reflects whether that button is in the bar.
                    if(PageManager.getInstance().getPage(devName) != null && PageManager.getInstance().getPage(devName).getButtonAt(pos) != null) {
                        isActive = PageManager.getInstance().getPage(devName).getButtonAt(pos).isInBar();
                    }
                    // The literal acts as a sentinel. A non-String result leaves it unchanged, and
                    // a resolved String equal to it ignoring case is treated the same way; both
                    // show the no-state label.
                    String value = "No state found...";
                    Object o = c.getVariable().resolveValue(devName, pos, isActive, null);
                    if(o instanceof String) {
                        value = (String)o;
                    }

                    if (value.equalsIgnoreCase("No state found...")) {
                        Label label = new Label(Messages.getMessage("General.no_state_information"));
                        label.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
                        rowHBox.getChildren().add(label);
                    } else {
                        Label label = new Label(Messages.getMessage("General.current") + ": " + value);
                        label.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
                        rowHBox.getChildren().add(label);
                    }
                }else {
                    Label label = new Label(Messages.getMessage("General.no_state_information"));
                    label.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
                    rowHBox.getChildren().add(label);
                }

            }else {
                Label label = new Label(Messages.getMessage("General.no_state_information"));
                label.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
                rowHBox.getChildren().add(label);
            }

            container.getChildren().add(rowHBox);
        }


        return container;
    }

    private Node buildContentBox(Action2 a, String fillColor, String strokeColor, ActionContext ctx) {
        ArrayList<Node> nodes = a.getNodes(ctx);

        HBox box = new HBox();
        String radius = "";
        String style;
        // Comment actions get a faint translucent background and grey text instead of the row fill
        // color.
        if(a instanceof CommentAction) {
            style = "-fx-background-color: rgba(255, 255, 255, .05);" +
                    "-fx-padding: 0 10 0 10;-fx-background-radius: 10 10 10 10;" +
                    "-fx-text-fill: #aaaaaa;";
        }else {
            style = "-fx-background-color: " + fillColor + ";-fx-min-height: 36px;";
        }
        // Categories are tested in order: event, condition, counter, comment, spacer, then
        // default. Event rows keep only a 2px top margin, counter rows only a 2px bottom margin
        // and condition rows none. A chain of event, condition and counter rows therefore sits
        // flush with squared left corners.
        if(Action2.isEventCapable(a)) {
            radius = "-fx-background-radius: 5 5 5 0;";
            HBox.setMargin(box, new Insets(2, 0, 0, 0));
        }else if(Action2.isConditionAction(a)) {
            radius = "-fx-background-radius: 0 5 5 0;";
            HBox.setMargin(box, new Insets(0, 0, 0, 0));
        }else if(Action2.isCounterAction(a)) {
            radius = "-fx-background-radius: 0 5 5 5;";
            HBox.setMargin(box, new Insets(0, 0, 2, 0));
        }else if(a instanceof CommentAction) {
            radius = "-fx-background-radius: 5 5 5 5;";
            // A comment only reaches this branch if it is none of the three earlier categories; it
            // then gets 20px of space above it.
            HBox.setMargin(box, new Insets(20, 0, 2, 0));
        }else if(a instanceof SpacerAction) {
            // Spacers are fixed at 100x18px with rounded bottom corners, the same size as
            // buildFooter's footer. The grey is appended after the fill color, so it overrides the
            // fill for disabled spacers.
            radius = "-fx-background-radius: 0 0 10 10;-fx-pref-height: 18px;-fx-min-height: 18px;-fx-max-height: 18px;-fx-pref-width: 100px;-fx-max-width: 100px;-fx-min-width: 100px;";
            if(((SpacerAction)a).isDisabled()) {
                radius = radius + "-fx-background-color: #454545;";
            }
            HBox.setMargin(box, new Insets(0, 0, 2, 0));
        }else{
            radius = "-fx-background-radius: 5 5 5 5;";
            HBox.setMargin(box, new Insets(2, 0, 2, 0));
        }

        style = style + radius;
        box.setStyle(style);
        box.setPadding(new Insets(0,10,0,10));
        // For comments, only VBox nodes from getNodes are added; nodes of any other type are
        // dropped. Labels inside get white 13px text.
        if(a instanceof CommentAction) {
            for (Node node : nodes) {
                if(node instanceof VBox) {
                    node.setStyle("");
                    for(Node n : ((VBox)node).getChildren()) {
                        if(n instanceof Label) {
                            n.setStyle(n.getStyle() + "-fx-text-fill: #ffffff;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;-fx-background-radius: 0px;-fx-padding: 0px;");
                            javafx.scene.layout.VBox.setMargin(n, new Insets(0, 0, 0, 0));
                        }
                    }
                    box.getChildren().add(node);
                }
            }

            return box;
        }else {
            // Top-level labels are styled directly. VBox children are styled in place but stay
            // inside their VBox: labels unindented, HBoxes through styleRowChildren. Any other
            // node has its inline style cleared.
            for (Node node : nodes) {
                if (node instanceof Label) {
                    node.setStyle(node.getStyle() + "-fx-text-fill: #ffffff;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;-fx-background-radius: 0px;-fx-padding: 0px;");
                    javafx.scene.layout.HBox.setMargin(node, new Insets(0, labelMargin, 0, 0));
                } else if(node instanceof VBox){
                    ArrayList<Node> nodes2 = new ArrayList<>();

                    for (int i = 0; i <  ((VBox) node).getChildren().size(); i++) {
                        Node n =  ((VBox) node).getChildren().get(i);
                        nodes2.add(n);
                        if(n instanceof Label) {
                            styleLabel(n, a, false);
                        }else if(n instanceof HBox) {
                            styleRowChildren(n, fillColor, strokeColor, a);
                        }
                    }
                } else {
                    node.setStyle("");
                    HBox.setMargin(node, new Insets(0, labelMargin, 0, 0));
                }

                box.getChildren().add(node);
            }

            return box;
        }
    }


    /**
     * Only StackPane and Label children are styled, and labels here are indented by the plugin's
     * line indentation.
     */
    private void styleRowChildren(Node n, String fillColor, String strokeColor, Action2 a) {
        if(n instanceof HBox) {
            ArrayList<Node> nodes = new ArrayList<>();
            for (int i = 0; i < ((HBox) n).getChildren().size(); i++) {
                Node child = ((HBox) n).getChildren().get(i);

                if (child instanceof StackPane) {
                    styleStackPane(child,fillColor,strokeColor);
                } else if (child instanceof Label) {
                    styleLabel(child, a, true);
                }
            }

        }
    }

    /**
     * The pane becomes transparent, and only its first child decides the styling; later children
     * are left untouched.
     */
    private void styleStackPane(Node node, String fillColor, String strokeColor) {
        if(node instanceof StackPane) {
            node.setStyle(node.getStyle() + "-fx-background-color: transparent;-fx-padding: 0px;");
            if(((StackPane)node).getChildren().size() > 0){
                Node firstChild = ((StackPane)node).getChildren().get(0);
                if(firstChild instanceof TextField) {
                    styleTextField(firstChild,fillColor,strokeColor);
                }else if(firstChild instanceof ComboBox) {
                    styleComboBox(firstChild,fillColor,strokeColor);
                }else if(firstChild instanceof Label) {
                    // A null action with no indent always yields 0px left padding.
                    styleLabel(firstChild, null, false);
                }
            }

            javafx.scene.layout.HBox.setMargin(node, new Insets(0, 12, 0, 0));
        }
    }

    private void styleComboBox(Node n, String fillColor, String strokeColor) {
        int extraRows = 1;
        int defaultH = 26;
        // extraRows is 1, so h = 26 + (1 - 1) * 20 = 26, matching the text field height, and the
        // no-bottom-margin branch applies. With extraRows = 3, h would be 66 with a 20px bottom
        // margin.
        int h = defaultH + ((extraRows -1) * 20);
        ((ComboBox)n).setStyle(
                "-fx-text-fill: #ffffff;" +
                        "-fx-background-color: " + strokeColor + ";" +
                        "-fx-background-radius: 10 10 10 10;" +
                        "\t-fx-pref-height: " + h + "px;" +
                        "\t-fx-min-height: " + h + "px;" +
                        "\t-fx-max-height: " + h + "px;" +
                        "-fx-min-width: 40px;" +
                        "-fx-font-size: 13px;");
        if(extraRows > 1) {
            javafx.scene.layout.HBox.setMargin(n, new Insets(0, labelMargin, 20, 0));
        }else {
            javafx.scene.layout.HBox.setMargin(n, new Insets(0, labelMargin, 0, 0));
        }
    }

    /**
     * Inputs use the stroke color, the theme's alt color, as background, while the surrounding row
     * uses the fill color.
     */
    private void styleTextField(Node n, String fillColor, String strokeColor) {
        ((TextField)n).setStyle("-fx-text-fill: #ffffff;-fx-background-color: " + strokeColor + ";-fx-background-radius: 10 10 10 10;-fx-min-width: 40px;-fx-pref-height: 26px;-fx-min-height: 26px;-fx-max-height: 26px;-fx-font-size: 13px;");
    }

    /**
     * Indentation applies only when indent is true and the action is a PluginAction with
     * lineIndentation of 0 or more. For example, 16 gives left padding 16px; -1 or any null or
     * non-plugin action leaves 0px.
     */
    private void styleLabel(Node node, Action2 a, boolean indent) {
        String style = node.getStyle();
        String indentValue = "0px;";
        if(indent) {
            if(a instanceof PluginAction) {
                if(((PluginAction)a).getLineIndentation() > -1) {
                    indentValue = "" + (((PluginAction) a).getLineIndentation()) + "px;";
                }
            }
        }

        // The CSS is appended to the existing style, so for any property set twice the appended
        // value is the one that takes effect.
        style = style + "-fx-text-fill: #ffffff;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-background-color: transparent;-fx-font-size: 13px;-fx-background-radius: 0px;-fx-padding: 0px 0px 0px " + indentValue;
        node.setStyle(style);
        javafx.scene.layout.HBox.setMargin(node, new Insets(0, labelMargin, 0, 0));
    }

    private Node wrapInBox(Action2 a, Node widgetNode, String fillColor, String strokeColor) {
        HBox box = new HBox();
        String radius;
        // Unlike the content box, the widget wrapper fixes both min and max height at 36px, so a
        // taller widget cannot enlarge it.
        String style = "-fx-background-color: " + fillColor + ";-fx-min-height: 36px;-fx-max-height: 36px;";
        radius = "-fx-background-radius: 5 5 5 5;";
        HBox.setMargin(box, new Insets(2, 0, 2, 0));

        style = style + radius;
        box.setStyle(style);
        box.setPadding(new Insets(0,10,0,10));

        box.getChildren().add(widgetNode);
        return box;
    }

    @Override
    public HBox buildFooter(String fillColor, String strokeColor, boolean disabled) {
        String fill = fillColor;
        if(disabled) {
            // Disabled footers use the same grey as disabled headers and spacers; the 40px bottom
            // margin separates this block from the next.
            fill = "#454545";
        }
        HBox footer = new HBox();
        footer.setStyle("-fx-background-color: " + fill + ";" +
                "-fx-background-radius: 0 0 10 10; -fx-pref-height: 18px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;-fx-pref-width: 100px;-fx-min-width: 100px;-fx-max-width: 100px;");
        VBox.setMargin(footer, new Insets(0, 0, 40, 0));
        return footer;
    }

}
