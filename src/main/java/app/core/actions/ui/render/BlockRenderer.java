/*
 * Turns each action of a scripted list into a row of JavaFX nodes styled with inline CSS, drawn as
 * a colored block with a rounded icon cap on the left. buildRow puts together the icon pane, the
 * action's own editor nodes (restyled by createBlockBody, or replaced by a gray banner when
 * disabled), an optional framed toolbar widget and, for a few types, a rounded end cap.
 * buildColorBar draws the nesting guide beside a row, with one column per theme color id of the
 * row's sort state, and buildFooter gives the flat strip under a block. Most helpers walk the node
 * tree recursively through every Pane and either replace or append inline style. Because
 * createBlockBody runs its per-type passes after its main loop, those passes win over the loop's
 * styles, and the fields are fixed sizes and colors, so nothing mutable is kept between calls.
 */
package app.core.actions.ui.render;

import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.actions.LogicElseAction;
import app.actions.LogicIfEndAction;
import app.actions.LogicRepeatAmountAction;
import app.actions.LogicRepeatAmountEndAction;
import app.actions.TimerAction;
import app.obs.event.AutoUpdateEvent;
import app.actions3.ActivateWindowAction;
import app.actions3.ClipboardToValueAction;
import app.actions3.CloseApplicationAction;
import app.actions3.CopyFileToClipboardAction;
import app.actions3.CopyImageToClipboardAction;
import app.actions3.LockWindowsAction;
import app.actions3.SetClipboardContentAction;
import app.actions3.ShutdownWindowsAction;
import app.action.handlers.ChangeButtonVisualsAction;
import app.action.handlers.CommentAction;
import app.action.handlers.KeepIconAsFileAction;
import app.action.writetofile.EndFileIfAction;
import app.action.writetofile.IfFileAction;
import app.action.input.HoldKeyPressAction;
import app.action.input.HoldKeyPressEndAction;
import app.action.input.KeyPressAction;
import app.action.input.LowLevelKeyPressAction;
import app.action.input.MouseClickAction;
import app.http.action.HttpDeleteAction;
import app.http.action.HttpGetAction;
import app.http.action.HttpPatchAction;
import app.http.action.HttpPostAction;
import app.http.action.HttpPutAction;
import app.actions2.OpenFolderAction;
import app.actions2.PowerShellScriptAction;
import app.obs.conditions.ObsCpuEvent;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.core.ui.TagBar;
import app.core.ui.TagTextEditor;
import app.core.ui.TemplateEditor;
import app.core.ui.NumericSpinner;
import app.core.ui.InlineTextArea;
import app.core.ui.StyledField;
import app.core.ui.OptionsField;
import app.core.ui.PickerField;
import app.core.ui.DropdownField;
import app.core.ui.InputRow;
import app.core.actions.ActionBuilder;
import app.core.actions.ActionTable;
import app.core.actions.Action2;
import app.core.actions.SpacerAction;
import app.core.context.ActionContext;
import app.core.model4.SortState;
import app.core.theme.ThemeColors;
import app.plugin.Plugin;
import app.plugin.PluginAction;
import app.plugin.PluginManager;
import app.util.Colors;
import app.util.ImageCache;
import app.util.StageControls;

import java.io.File;
import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Supplies the block look for the renderer hooks of RowRendererBase; every builder creates fresh
 * nodes on each call and reads only the constant fields below.
 */
public class BlockRenderer extends RowRendererBase {

    /**
     * Width in pixels of each nesting column in buildColorBar; half of it (20) sets both the width
     * and the left offset of the stub that points into the row.
     */
    private final int blockWidth = 40;
    private final int slotHeight = 50;
    /**
     * Width of the vertical guide bar in each column, and the height of the horizontal stub on the
     * last column.
     */
    private final int borderWidth = 4;
    private final int margin = 12;
    /**
     * Background handed to every custom input widget through setColors and used as the fill of
     * text fields, combo boxes and color pickers; lightColor is the second color passed to
     * setColors.
     */
    private final String darkColor  = "#2a2a2a";
    private final String lightColor = "#555555";

    /**
     * Builds one 40-pixel column per theme color id of sortStates.get(currentRow), each holding a
     * 4-pixel vertical bar in that id's fill color, or #363636 for id -1. Only the last column
     * gets the horizontal stub and the round center dot, so a row nested three deep shows three
     * bars and one junction. Returns an empty box when sortStates is null or empty; otherwise
     * currentRow must be a valid index, and action must be non-null whenever the id list is not
     * empty, since the last column reads action.isDisabled().
     */
    @Override
    public HBox buildColorBar(ArrayList<SortState> sortStates, int currentRow, HBox labelBox, Action2 before, Action2 action, Action2 after) {

        HBox hBox = new HBox();
        if (sortStates == null || sortStates.size() <= 0) {
            return hBox;
        }

        //loop all the columns
        int currentColumn = 0;
        // The number of ids sets the column count; an empty list gives an empty box with no
        // junction drawn.
        ArrayList<Integer> themeColorIDs = sortStates.get(currentRow).getThemeIds();
        // Declared outside the loop but set on every pass before use, so each column reads its own
        // theme's colors.
        String borderColor = "";
        String fillColor = "";
        for (int themeColorID : themeColorIDs) {

            //increase current column
            currentColumn ++;

            //set size of the pane (no space between panes)
            StackPane stackPane = new StackPane();
            // Min, pref and max are all pinned so the HBox can neither stretch nor shrink a
            // column; columns sit edge to edge with no spacing.
            stackPane.setPrefWidth(blockWidth);
            stackPane.setMaxWidth(blockWidth);
            stackPane.setMinWidth(blockWidth);
            hBox.getChildren().add(stackPane);

            //set colors
            if (themeColorID == -1) {
                // Id -1 gets the same neutral gray that disabled rows use, for both bar and dot,
                // instead of a theme lookup.
                borderColor = "#363636";
                fillColor = "#363636";
            } else {
                // Theme colors come back as FX colors and are turned into CSS strings for the
                // inline style.
                borderColor = Colors.fromFxColor(ThemeColors.getBorderColor(themeColorID));
                fillColor = Colors.fromFxColor(ThemeColors.getFillColor(themeColorID));
            }

            //create square border part
            HBox square = new HBox();
            // StackPane centers its children by default, so this 4-pixel bar runs down the middle
            // of the 40-pixel column.
            stackPane.getChildren().add(square);
            square.setStyle("-fx-background-color: " + fillColor + ";");
            square.setPrefWidth(borderWidth);
            square.setMaxWidth(borderWidth);
            square.setMinWidth(borderWidth);

            // Only the last column of a row whose following action closes a block (else, end if,
            // end file if, end repeat, end hold key) is shortened; every other case resets the bar
            // to zero margin and full height.
            if (after != null) {
                if (currentColumn == themeColorIDs.size()) { //limit to last item

                    //check for defined 'end' objects
                    if (after instanceof LogicElseAction ||
                            after instanceof LogicIfEndAction ||
                            after instanceof EndFileIfAction ||
                            after instanceof LogicRepeatAmountEndAction ||
                            after instanceof HoldKeyPressEndAction) {

                        // Caps the bar at half the column height and, through the listener on a
                        // helper property bound to the same half, pushes it up with a bottom
                        // margin of that size, so the bar fills only the top half. With a 40-pixel
                        // label box the bar is at most 20 high with a 20-pixel bottom margin, so
                        // it ends at the junction.
                        square.maxHeightProperty().bind(stackPane.heightProperty().multiply(0.5));
                        DoubleProperty doubleProperty = new SimpleDoubleProperty();
                        // The listener is attached before the bind, so the bound value reaches
                        // setMargin as soon as the bind first changes it from zero, and again on
                        // every later resize.
                        doubleProperty.addListener((observable, oldValue, newValue) -> StackPane.setMargin(square, new Insets(0, 0, newValue.doubleValue(), 0)));
                        doubleProperty.bind(stackPane.heightProperty().multiply(0.5));
                    } else {

                        // Explicit zero margins keep the bar at full column height.
                        StackPane.setMargin(square, new Insets(0, 0, 0, 0));
                    }

                } else {
                    StackPane.setMargin(square, new Insets(0, 0, 0, 0));
                }
            } else {
                StackPane.setMargin(square, new Insets(0, 0, 0, 0));
            }

            //add trailing border
            if (currentColumn == themeColorIDs.size()) {

                //add small horizontal bar to edge
                HBox end = new HBox();
                // Junction drawn only on the last column: a horizontal stub toward the row plus a
                // dot on the bar.
                stackPane.getChildren().add(end);
                // The stub is 20 wide and 4 high; with a 20-pixel left margin inside the centered
                // 40-pixel column it covers the right half, running from the bar to the column's
                // right edge where the row begins. A disabled action draws it in neutral gray
                // while the bar keeps its theme color.
                end.setPrefWidth(blockWidth / 2);
                end.setMaxWidth(blockWidth / 2);
                end.setMinWidth(blockWidth / 2);
                end.setPrefHeight(borderWidth);
                end.setMaxHeight(borderWidth);
                end.setMinHeight(borderWidth);
                //set background color
                if (action.isDisabled())
                    end.setStyle("-fx-background-color: #363636;");
                else end.setStyle("-fx-background-color: " + fillColor + ";");
                StackPane.setMargin(end, new Insets(0, 0, 0, (blockWidth / 2)));

                //fill / clear center
                HBox center = new HBox();
                stackPane.getChildren().add(center);
                // A 10 by 10 box with a 5-pixel background radius renders as a round dot in the
                // theme's border color, marking where the stub leaves the bar.
                StageControls.setPaneSize(center, 10, 10);
                center.setStyle(
                        "-fx-background-color: " + borderColor + ";" +
                                "-fx-background-radius: 5px;");
            }

            //follow the height of the label box
            stackPane.minHeightProperty().bind(labelBox.heightProperty());
            // Min, max and pref are all bound to the label box height, so each column is exactly
            // as tall as the row beside it and follows it when it grows.
            stackPane.maxHeightProperty().bind(labelBox.heightProperty());
            stackPane.prefHeightProperty().bind(labelBox.heightProperty());
        }

        return hBox;
    }

    /**
     * Composes a row left to right: icon pane, block body or disabled banner, optional toolbar
     * widget, optional end cap. leftColor and rightColor form the top-to-bottom gradient of the
     * caps. Comment actions get no icon pane, and when createBlockBody returns null the row holds
     * only the icon pane and any end cap, with no toolbar either.
     */
    @Override
    public HBox buildRow(Action2 action2, String leftColor, String rightColor, ActionTable table, ActionContext context) {
        HBox row = new HBox();
        // This 1-pixel top and bottom margin is a layout constraint read only when the row is
        // placed inside an HBox parent.
        HBox.setMargin(row, new Insets(1, 0, 1,  0));

        //add leading icon pane
        if (!(action2 instanceof CommentAction)) {
            // A disabled action's icon cap uses flat #363636 for both gradient stops, matching the
            // gray disabled banner.
            if (action2.isDisabled()) row.getChildren().add(createIconPane(action2, "#363636", "#363636"));
            else row.getChildren().add(createIconPane(action2, leftColor, rightColor));
        }

        //add block
        HBox body = createBlockBody(action2, leftColor, rightColor, context);
        // Null means the action shows no body: no nodes, a spacer, an end-repeat, or a
        // start-of-block action whose only node was its header.
        if (body != null) {
            if (action2.isDisabled()) {
                // The styled body is still built first, because the banner takes its text from it
                // through ActionBuilder.getNodeText.
                row.getChildren().add(createDisabledBanner(body, action2));
            } else row.getChildren().add(body);

            //add toolbar Node if available
            Node toolbarNode = action2.getToolbarNode();
            // The toolbar node is framed by wrapNode, the frame is handed to the action through
            // setWidget before hideWidget is called, and the frame, not the bare node, is what the
            // row holds, with a 10-pixel left gap.
            if (toolbarNode != null) {
                Node wrapped = wrapNode(action2, toolbarNode, leftColor, rightColor);
                action2.setWidget(wrapped);
                row.getChildren().add(wrapped);
                HBox.setMargin(wrapped, new Insets(2, 0, 2, 10));
                action2.hideWidget();
            }
        }

        //add ending block
        if (action2 instanceof ObsCpuEvent ||
                action2 instanceof AutoUpdateEvent ||
                action2 instanceof KeepIconAsFileAction ||
                action2 instanceof ObsSourceOutputToIcon)
        {
            // These four types end with a 24-pixel cap in the row's gradient, rounded on the
            // right, instead of an open edge.
            StackPane spacerBlock = new StackPane();
            spacerBlock.setStyle("-fx-background-color: linear-gradient(to bottom, " + leftColor + ", " + rightColor +
                    ");-fx-background-radius: 0 16 16 0;-fx-min-height: 36px;-fx-pref-width: 24px;");

            row.getChildren().add(spacerBlock);
        }

        return row;
    }
    /**
     * Stands in for the body of a disabled action: a gray bar repeating the body's text after a "[
     * DISABLED ] -" prefix. The original node is read for its text but never added to the scene,
     * and the bar's right corners are rounded 16 to match the end caps.
     */
    private Node createDisabledBanner(Node original, Action2 action2) {

        //use the original node's text for the label
        HBox hBox = new HBox();
        hBox.setStyle("-fx-background-color: linear-gradient(to bottom, #363636, #343434);-fx-min-height: 36px;-fx-background-radius: 0 16 16 0;");

        //add label to the new hbox
        String text = "[ DISABLED ] -" + ActionBuilder.getNodeText(original);
        Label label = new Label(text);
        label.setStyle("-fx-text-fill: #ffffff;");
        // The 12-pixel top margin lowers the label toward the middle of the 36-pixel bar; the
        // 16-pixel right margin keeps text off the rounded corner.
        HBox.setMargin(label, new Insets(12, 16, 0, 10));
        hBox.getChildren().add(label);
        return hBox;
    }

    /**
     * Builds the middle section of a block from the action's own nodes. Returns null for an empty
     * node list, a SpacerAction or a LogicRepeatAmountEndAction. Comment and ExtendedIfStatement
     * actions take early, separate paths; every other action goes through a per-node loop and then
     * a per-type pass that runs after it and so overrides its label and text styles. Nodes added
     * to the returned pane are removed from any parent they had, as JavaFX allows a node only one
     * parent.
     */
    private HBox createBlockBody(Action2 action2, String leftColor, String rightColor, ActionContext context) {
        // Set for block openers and closers and for the HTTP actions; for these the first node is
        // left out of the body, or in the extended if its first header label is hidden.
        boolean startOfBlock = false;
        ArrayList<Node> nodes = action2.getNodes(context);
        // getNodes(context) must not return null; a list with no nodes yields no body.
        if (nodes.size() < 1) return null;
        if (action2 instanceof SpacerAction) return null;

        //exclude these from edit / look
        if (action2 instanceof LogicRepeatAmountEndAction) return null;

        //capture end & start block actions
        if (action2 instanceof IfStatementAction ||
                action2 instanceof LogicElseAction ||
                action2 instanceof IfFileAction ||
                action2 instanceof EndFileIfAction ||
                action2 instanceof ExtendedIfStatement ||
                action2 instanceof HttpGetAction ||
                action2 instanceof HttpPutAction ||
                action2 instanceof HttpPostAction ||
                action2 instanceof HttpPatchAction ||
                action2 instanceof HttpDeleteAction ||
                action2 instanceof LogicIfEndAction) {
            startOfBlock = true;
        }

        // Every variant keeps a 36-pixel minimum height so body, icon cap and end cap line up. The
        // plain if keeps square right corners; plugin actions get 10 pixels of right padding where
        // the others get Math.max(0, -2), which is 0.
        HBox pane = new HBox();
        if (action2 instanceof IfStatementAction) {
            pane.setStyle("-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);-fx-min-height: 36px;");
            pane.setPadding(new Insets(0, Math.max(0, -2), 0, 10));
        } else if (action2 instanceof CommentAction) {
            // Comments show no block background; their text area supplies its own dark rounded
            // box.
            pane.setStyle("-fx-background-color: transparent;-fx-min-height: 36px;");
        } else if (action2 instanceof PluginAction)
        {
            pane.setStyle("-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);-fx-min-height: 36px;-fx-background-radius: 0 5 5 0;");
            pane.setPadding(new Insets(0, 10, 0, 10));
        }
        else {
            pane.setStyle("-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);-fx-min-height: 36px;-fx-background-radius: 0 5 5 0;");
            pane.setPadding(new Insets(0, Math.max(0, -2), 0, 10));
        }
        // Gives the body 3 pixels of space above and below inside the row's HBox.
        HBox.setMargin(pane, new Insets(3, 0, 3, 0));

        //check for comment
        if (action2 instanceof CommentAction) {
            // For comments only VBox nodes are kept; any other node in the list is skipped and
            // never shown. Each box loses its padding and is pushed 20 pixels down, its labels
            // turn gray monospace and its text areas get a dark rounded background.
            for (Node node : nodes) {
                if (!(node instanceof VBox pp)) continue;
                pp.setStyle("-fx-padding: 0 0 0 0;");
                pp.setPadding(Insets.EMPTY);
                HBox.setMargin(pp, new Insets(20, 0, 0, 0));
                for (Node child : pp.getChildren()) {
                    if (child instanceof Label label) {
                        // Appended after the label's existing style, so these declarations take
                        // precedence over earlier ones for the same properties.
                        label.setStyle(label.getStyle() + "-fx-text-fill: #7d7d7d;-fx-font-family: monospace;-fx-font-size: 14px;-fx-padding: 0px;");
                        VBox.setMargin(label, new Insets(0, 0, 0, 0));
                    } else if (child instanceof TextArea ta) ta.setStyle("-fx-font-family: monospace;-fx-text-fill: #e3e3e3;-fx-background-color: #3e3e3e;-fx-background-radius: 10px;-fx-padding: 10px;");
                }
                pane.getChildren().add(pp);
            }
            return pane;
        } else if (action2 instanceof ExtendedIfStatement) {

            //set labels
            styleLabels(nodes, "-fx-text-fill: #d4d4d4;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;");
            // The extended if is styled only by these recursive passes, which reach nodes nested
            // at any depth, instead of by the per-node loop below. setStyleByUserData then
            // overwrites the whole style of every node whose user data is 255, so it must stay
            // after the other passes.
            styleStackPanes(nodes, "");
            styleComboBoxes(nodes);
            styleInputs(nodes);
            setStyleByUserData(nodes, 255, "-fx-background-color: transparent; -fx-pref-height: 36px;");

            // count is 1-based, so count == 1 is the first node.
            int count = 0;
            for (Node node : nodes) {
                count ++;

                //hide first label for start of the block
                if (startOfBlock && count == 1 && node != null && node instanceof VBox pp) {
                    // Hides the first label inside the first header row of the first node and
                    // collapses it to zero width and margin so it takes no space; the node itself
                    // is still added. get(0) requires the VBox, and the HBox when present, to have
                    // at least one child.
                    Node headerChild = pp.getChildren().get(0);
                    if (headerChild != null && headerChild instanceof HBox headerRow) {
                        headerChild = headerRow.getChildren().get(0);
                        if (headerChild != null && headerChild instanceof Label label) {
                            label.setVisible(false);
                            label.setMaxWidth(0);
                            label.setMinWidth(0);
                            label.setPrefWidth(0);
                            HBox.setMargin(headerChild, new Insets(0, 0, 0, 0));
                        }
                    }
                }

                //add node to container
                pane.getChildren().add(node);
            }

            //exit
            return pane;
        }

        //adjust labels
        int count = 0;
        // Main path for all remaining actions: each node is restyled by its own type and then
        // added to the pane in list order.
        for (Node item : nodes) {
            count++;

            //skip the first node for start of the block
            if (startOfBlock && count == 1) {
                // A start-of-block action drops its first node; when that node is the only one,
                // null is returned so no empty body is drawn.
                if (nodes.size() == 1) return null;
                continue;
            }

            //add label
            if (item instanceof Label) {
                // setStyle replaces the label's whole style; key-press actions also get a 4-pixel
                // top margin and left-centered text, the others only the 12-pixel right gap.
                item.setStyle("-fx-text-fill: #d4d4d4;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;-fx-padding: 0px;");
                if (action2 instanceof KeyPressAction ||
                        action2 instanceof HoldKeyPressAction ||
                        action2 instanceof HoldKeyPressEndAction ||
                        action2 instanceof LowLevelKeyPressAction) {
                    HBox.setMargin(item, new Insets(4, 12, 0, 0));
                    Label ll = (Label) item;
                    ll.setAlignment(Pos.CENTER_LEFT);
                }
                else {
                    HBox.setMargin(item, new Insets(0, 12, 0, 0));
                }
            } else if (item instanceof TextFlow) {
                // Each child of the text flow gets a light fill appended, and the body's padding
                // becomes 10 on both sides, so a single TextFlow anywhere in the list changes the
                // body's right padding.
                ObservableList<Node> nodeList = ((TextFlow) item).getChildren();
                for (Node node : nodeList) {
                    node.setStyle(node.getStyle() + "-fx-fill: #d4d4d4;");
                }
                pane.setPadding(new Insets(0, 10, 0, 10));
            } else if (item instanceof VBox) {
                // VBox children are styled one level deep only: labels through styleLabel without
                // indent, HBoxes through styleHBoxChildren; other children keep their style.
                item.setStyle("-fx-background-color: transparent;");

                //build array list for new search
                ArrayList<Node> newNodeList = new ArrayList<>();
                for (int x = 0; x < ((Pane) item).getChildren().size(); x++) {
                    Node newNode = ((Pane) item).getChildren().get(x);
                    newNodeList.add(newNode);

                    if (newNode instanceof Label) {
                        styleLabel(newNode, action2, false);
                    } else if (newNode instanceof HBox){
                        styleHBoxChildren(newNode, leftColor, rightColor, action2);
                    }
                }
            }
            else if (item instanceof TagBar tb) {
                // Custom widgets are recolored through setColors with the renderer's dark and
                // light colors instead of through inline CSS.
                tb.setColors(darkColor, lightColor);
            }
            else if (item instanceof TemplateEditor te) {
                te.setColors(darkColor, lightColor);
            }
            else if (item instanceof InputRow ir) {
                ir.setColors(darkColor, lightColor);
            }
            else if (item instanceof StackPane sp) {
                // The StackPane's own style is cleared and only its direct children are matched;
                // each plain input gets the dark, rounded, 26-pixel-high look and each custom
                // widget gets setColors.
                item.setStyle("");
                HBox.setMargin(item, new Insets(0, 12, 0, 0));
                for (Node child : sp.getChildren()) {
                    if (child instanceof TextField tf) {
                        tf.setStyle("-fx-text-fill: #ffffff;" +
                                "-fx-background-color: " + darkColor + ";" +
                                "-fx-background-radius: 10 10 10 10;" +
                                "-fx-min-width: 40px;" +
                                "\t-fx-pref-height: 26px;" +
                                "\t-fx-min-height: 26px;" +
                                "\t-fx-max-height: 26px;");
                    } else if (child instanceof ComboBox cb) {
                        cb.setStyle("-fx-text-fill: #ffffff;" +
                                "-fx-background-color: " + darkColor + ";" +
                                "-fx-background-radius: 10 10 10 10;" +
                                "\t-fx-pref-height: 26px;" +
                                "\t-fx-min-height: 26px;" +
                                "\t-fx-max-height: 26px;" +
                                "-fx-min-width: 40px;" +
                                "-fx-font-size: 13px;");
                    } else if (child instanceof ColorPicker cp) {
                        cp.setStyle("-fx-background-color: " + darkColor + ";" +
                                "-fx-background-radius: 10 10 10 10;" +
                                "-fx-border-width: 0;" +
                                "-fx-pref-height: 26px;-fx-font-size: 13px;");
                    } else if (child instanceof InlineTextArea ita) {
                        ita.setColors(darkColor, lightColor);
                    } else if (child instanceof DropdownField df) {
                        df.setColors(darkColor, lightColor);
                    }
                    else if (child instanceof TagBar tb) {
                        tb.setColors(darkColor, lightColor);
                    }
                    else if (child instanceof TemplateEditor te) {
                        te.setColors(darkColor, lightColor);
                    }
                    else if (child instanceof OptionsField df) {
                        df.setColors(darkColor, lightColor);
                    }
                    else if (child instanceof PickerField df) {
                        df.setColors(darkColor, lightColor);
                    }
                    else if (child instanceof StyledField df) {
                        df.setColors(darkColor, lightColor);
                    }
                    else if (child instanceof InputRow df) {
                        df.setColors(darkColor, lightColor);
                    }
                    else if (child instanceof NumericSpinner df) {
                        df.setColors(darkColor, lightColor);
                    }else if (child instanceof TagTextEditor tte) {
                        tte.setColors(darkColor, lightColor);
                    }
                }
            } else if (item instanceof Button) {

                // Buttons keep their style and only gain the shared 12-pixel right gap.
                HBox.setMargin(item, new Insets(0, 12, 0, 0));

            } else if (item instanceof HBox) {
                // HBoxes lose their inline style and get the 12-pixel gap; their children keep
                // their own styles.
                item.setStyle("");
                HBox.setMargin(item, new Insets(0, 12, 0, 0));

                //build array list from node hbox
                ArrayList<Node> n2 = new ArrayList<>();
                for (Node child : ((Pane) item).getChildren()) {

                    if (child instanceof Text) {
                        //text nodes keep their style
                    }
                }
            } else {
                // Any other node has its inline style cleared and gets the shared gap.
                item.setStyle("");
                HBox.setMargin(item, new Insets(0, 12, 0, 0));
            }
            // Adding the node here also removes it from any parent it had before.
            pane.getChildren().add(item);
        }

        //check for specific changes
        if (action2 instanceof ChangeButtonVisualsAction) {

            //styles
            styleInputs(nodes);
            // These passes run over the whole node list, nested nodes included. Button-visuals
            // actions append the label style rather than replace it, so the loop's font settings
            // remain, and BorderPanes in the tree get 20 pixels of right padding.
            styleComboBoxes(nodes);
            styleColorPickers(nodes);
            styleLabelsWith(nodes,"-fx-text-fill: #d4d4d4;-fx-pref-height: 36px;-fx-padding: 0px;", new Insets(4, 12, 0, 0));
            applyPaddingByType(BorderPane.class, nodes, new Insets(0, 20, 0, 0));

        } else if (action2 instanceof KeyPressAction || action2 instanceof HoldKeyPressAction || action2 instanceof HoldKeyPressEndAction || action2 instanceof LowLevelKeyPressAction) {

            // For key-press actions every button in the tree gets 4 pixels above and below, next
            // to the label margins set just before.
            styleLabelsWith(nodes,"-fx-text-fill: #d4d4d4;-fx-pref-height: 36px;-fx-padding: 0px;", new Insets(4, 12, 0, 0));
            applyButtonMargins(nodes, new Insets(4, 12, 4, 0));

        } else if (action2 instanceof HttpPostAction || action2 instanceof HttpPutAction || action2 instanceof HttpDeleteAction || action2 instanceof HttpPatchAction || action2 instanceof HttpGetAction) {

            // HTTP actions append a light text color to labels and Text nodes and widen the body
            // padding to 20 on each side, overriding any TextFlow padding set in the loop.
            styleLabelsWith(nodes, "-fx-text-fill: #d4d4d4;", new Insets(0, 12, 0, 0));
            styleTexts(nodes, "-fx-fill: #d4d4d4;");
            pane.setPadding(new Insets(0, 20, 0, 20));

        } else {

            // Plugin actions skip this final pass, so their labels and texts keep what the loop
            // and the plugin set.
            if (action2 instanceof PluginAction) {

                //plugin actions keep their own label and text styles
            } else {
                // For every other action styleLabels replaces each label's style across the tree,
                // dropping the -fx-padding the loop had set.
                styleLabels(nodes, "-fx-text-fill: #d4d4d4;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;");
                styleTexts(nodes, "-fx-fill: #d4d4d4;");
            }
        }

        return pane;
    }
    /**
     * Matches by exact class, so a subclass of the given type is not padded. The insets are
     * appended as CSS: Insets(0, 20, 0, 0) becomes "-fx-padding: 0.0 20.0 0.0 0.0;". Matching
     * nodes that are Panes are still searched for nested matches.
     */
    private void applyPaddingByType(Class<?> type, ArrayList<Node> nodes, Insets insets) {
        for (Node node : nodes) {

            //apply padding
            if (node.getClass() == type) {
                node.setStyle(node.getStyle() + "-fx-padding: " + insets.getTop() + " " + insets.getRight() + " " + insets.getBottom() + " " + insets.getLeft() + ";");
            }

            //check we have children
            if (node instanceof Pane) {

                //build array list for new search
                ArrayList<Node> children = new ArrayList<>();
                // The children are copied into a new list before recursing; the recursion adds and
                // removes no nodes.
                for (int x = 0; x < ((Pane) node).getChildren().size(); x++) {
                    Node child = ((Pane) node).getChildren().get(x);
                    children.add(child);
                }
                applyPaddingByType(type, children, insets);
            }
        }
    }

    /**
     * Acts only on an HBox: clears its background and styles each direct child by type, indenting
     * labels by the plugin's line indentation when action2 is a PluginAction. Child types not
     * listed are left untouched.
     */
    private void styleHBoxChildren(Node newNode, String leftColor, String rightColor, Action2 action2) {
        if (newNode instanceof HBox hBox) {
            hBox.setStyle("-fx-background-color: transparent;");
            ArrayList<Node> nodes = new ArrayList<>();
            for (int y = 0; y < ((Pane) newNode).getChildren().size(); y++) {
                Node child = ((Pane) newNode).getChildren().get(y);
                if (child instanceof StackPane sp1) {
                    styleStackPane(sp1, leftColor, rightColor);
                } else if (child instanceof Label) {
                    styleLabel(child, action2, true);
                } else if (child instanceof TextField tf1) {
                    tf1.setStyle("-fx-text-fill: #ffffff;-fx-background-color: " + darkColor + ";-fx-background-radius: 10 10 10 10;-fx-min-width: 40px;" +
                            "\t-fx-pref-height: 26px;" +
                            "\t-fx-min-height: 26px;" +
                            "\t-fx-max-height: 26px;");
                }
                else if (child instanceof TagBar tb) {
                    tb.setColors(darkColor, lightColor);
                }
                else if (child instanceof TemplateEditor te) {
                    te.setColors(darkColor, lightColor);
                }
                else if (child instanceof InputRow ir) {
                    ir.setColors(darkColor, lightColor);
                }
                else if (child instanceof ColorPicker cp1) {
                    cp1.setStyle("-fx-background-color: " + darkColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;");
                }
            }
        }
    }

    /**
     * Appends a transparent background and zero padding to the StackPane's existing style, then
     * styles only its first child; any further children keep their styles. Ends with the shared
     * 12-pixel right gap.
     */
    private void styleStackPane(Node node, String leftColor, String rightColor) {
        if (node instanceof StackPane sp1) {
            node.setStyle(node.getStyle() + "-fx-background-color: transparent;-fx-padding: 0px;");
            if (sp1.getChildren().size() > 0) {
                Node firstChild = sp1.getChildren().get(0);
                if (firstChild instanceof TextField) {
                    styleTextField(firstChild, leftColor, rightColor);
                } else if (firstChild instanceof ComboBox) {
                    styleComboBox(firstChild, leftColor, rightColor);
                } else if (firstChild instanceof Label) {
                    // Passing null as the action means this label never gets plugin indentation.
                    styleLabel(firstChild, null, false);
                }
                else if (firstChild instanceof InlineTextArea ita) {
                    ita.setColors(darkColor, lightColor);
                }
                else if (firstChild instanceof DropdownField df) {
                    df.setColors(darkColor, lightColor);
                }
                else if (firstChild instanceof OptionsField df) {
                    df.setColors(darkColor, lightColor);
                }
                else if (firstChild instanceof TagBar tb) {
                    tb.setColors(darkColor, lightColor);
                }
                else if (firstChild instanceof TemplateEditor te) {
                    te.setColors(darkColor, lightColor);
                }
                else if (firstChild instanceof PickerField pf) {
                    pf.setColors(darkColor, lightColor);
                }
                else if (firstChild instanceof StyledField sf) {
                    sf.setColors(darkColor, lightColor);
                }
                else if (firstChild instanceof NumericSpinner ns) {
                    ns.setColors(darkColor, lightColor);
                }
                else if (firstChild instanceof InputRow ir) {
                    ir.setColors(darkColor, lightColor);
                }
                else if (firstChild instanceof ColorPicker cp1) {
                    cp1.setStyle("-fx-background-color: " + darkColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;");
                }else if (firstChild instanceof TagTextEditor tte) {
                    tte.setColors(darkColor, lightColor);
                }
            }
            HBox.setMargin(node, new Insets(0, 12, 0, 0));
        }
    }

    /**
     * Replaces the combo box's style with the dark, rounded, 26-pixel-high look and sets the
     * 12-pixel right gap; newNode must be a ComboBox, or the cast throws ClassCastException.
     */
    private void styleComboBox(Node newNode, String hexColorBGLeft, String hexColorBGRight) {
        ComboBox cb = (ComboBox) newNode;
        cb.setStyle("-fx-text-fill: #ffffff;" +
                "-fx-background-color: " + darkColor + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "\t-fx-pref-height: 26px;" +
                "\t-fx-min-height: 26px;" +
                "\t-fx-max-height: 26px;" +
                "-fx-min-width: 40px;" +
                "-fx-font-size: 13px;");
        HBox.setMargin(newNode, new Insets(0, 12, 0, 0));
    }

    /**
     * Same dark rounded style for a text field, replacing any earlier style. Unlike styleComboBox
     * it sets no margin, since its caller styleStackPane sets the gap on the enclosing StackPane.
     */
    private void styleTextField(Node newNode, String hexColorBGLeft, String hexColorBGRight) {
        TextField tf = (TextField) newNode;
        tf.setStyle("-fx-text-fill: #ffffff;" +
                "-fx-background-color: " + darkColor + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-min-width: 40px;" +
                "-fx-pref-height: 26px;" +
                "-fx-min-height: 26px;" +
                "-fx-max-height: 26px;" +
                "-fx-font-size: 13px;");
    }

    /**
     * Appends a white 13-pixel font, transparent background and padding shorthand to the label's
     * existing style. With indent false the padding becomes "0px 20px 0px 0px;". With indent true
     * and a PluginAction whose getLineIndentation() is 8 it becomes "0px 0px 0px 8px;"; an
     * indentation of -1 or a non-plugin action leaves all four sides at 0px.
     */
    private void styleLabel(Node newNode, Action2 action2, boolean indent) {

        //adjust style
        String style = newNode.getStyle();
        // leftPadding carries its own semicolon because it ends the appended style string, and
        // rightPadding sits in the middle.
        String leftPadding = "0px;";
        String rightPadding = "0px";

        //adjust padding (which mean using character indenting here)
        if (indent) {
            if (action2 != null && action2 instanceof PluginAction p && p.getLineIndentation() > -1) {
                leftPadding = p.getLineIndentation() + "px;";
            }
        } else rightPadding = "20px";
        newNode.setStyle(style + "-fx-text-fill: #ffffff;" +
                "-fx-min-height: 26px;" +
                "-fx-font-family: 'Roboto', Arial, sans-serif;" +
                "-fx-background-color: transparent;" +
                "-fx-font-size: 13px;" +
                "-fx-background-radius: 0px;" +
                "-fx-padding: 0px " + rightPadding + " 0px " + leftPadding);

        //style
        HBox.setMargin(newNode, new Insets(0, 12, 0, 0));
    }
    /**
     * Replaces the whole style of every node in the tree whose user data equals type. Any non-null
     * user data in the tree must be an Integer, since it is cast to int before comparing and any
     * other type throws ClassCastException.
     */
    private void setStyleByUserData(ArrayList<Node> toSearch, int type, String style) {
        for (Node node : toSearch) {
            if (node.getUserData() != null && (int) node.getUserData() == type) {
                node.setStyle(style);
            }
            if (node instanceof Pane) {
                ArrayList<Node> nodes = new ArrayList<>();
                for (int x = 0; x < ((Pane) node).getChildren().size(); x++) {
                    Node newNode = ((Pane) node).getChildren().get(x);
                    nodes.add(newNode);
                }
                setStyleByUserData(nodes, type, style);
            }
        }
    }
    /**
     * Recolors every custom input widget in the tree with the renderer's dark and light colors.
     * The else-if chain gives each node at most one setColors call, and the Pane check sits
     * outside the chain, so children are searched whether or not the node itself matched.
     */
    private void styleInputs(ArrayList<Node> toSearch)
    {
        for (Node node: toSearch) {
            if (node instanceof InlineTextArea ita) {
                ita.setColors(darkColor, lightColor);
            }
            else if (node instanceof DropdownField df) {
                df.setColors(darkColor, lightColor);
            }
            else if (node instanceof OptionsField df) {
                df.setColors(darkColor, lightColor);

            }
            else if (node instanceof PickerField df) {
                df.setColors(darkColor, lightColor);

            }
            else if (node instanceof StyledField df) {
                df.setColors(darkColor, lightColor);

            }
            else if (node instanceof NumericSpinner df) {
                df.setColors(darkColor, lightColor);

            }
            else if (node instanceof InputRow df) {
                df.setColors(darkColor, lightColor);

            }
            else if (node instanceof TemplateEditor df) {
                df.setColors(darkColor, lightColor);

            }
            else if (node instanceof TagBar tb) {
                tb.setColors(darkColor, lightColor);
            }

            //part of a pane
            if ( node instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int y = 0; y < ((Pane) node).getChildren().size(); y++) {
                    Node child = ((Pane) node).getChildren().get(y);
                    children.add(child);
                }
                styleInputs(children);
            }
        }
    }
    /**
     * Replaces the style of every ComboBox in the tree with one shared dark style and gives each a
     * 12-pixel right gap.
     */
    private void styleComboBoxes(ArrayList<Node> toSearch) {
        String style = "-fx-text-fill: #ffffff;" +
                "-fx-background-color: " + darkColor + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "\t-fx-pref-height: 26px;" +
                "\t-fx-min-height: 26px;" +
                "\t-fx-max-height: 26px;" +
                "-fx-min-width: 40px;" +
                "-fx-font-size: 13px;";
        for (Node node: toSearch) {
            if (node instanceof ComboBox) {
                ((ComboBox)node).setStyle(style);
                HBox.setMargin(node, new Insets(0, 12, 0, 0));
            }
            if ( node instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int y = 0; y < ((Pane) node).getChildren().size(); y++) {
                    Node child = ((Pane) node).getChildren().get(y);
                    children.add(child);
                }
                styleComboBoxes(children);
            }
        }
    }
    /**
     * Same walk as styleComboBoxes, applied to color pickers with a borderless dark style.
     */
    private void styleColorPickers(ArrayList<Node> toSearch) {
        String style = "-fx-background-color: " + darkColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;";
        for (Node node: toSearch) {
            if (node instanceof ColorPicker) {
                ((ColorPicker)node).setStyle(style);
                HBox.setMargin(node, new Insets(0, 12, 0, 0));
            }
            //part of a pane
            if (node instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int y = 0; y < ((Pane) node).getChildren().size(); y++) {
                    Node child = ((Pane) node).getChildren().get(y);
                    children.add(child);
                }
                styleColorPickers(children);
            }
        }
    }
    /**
     * An empty style clears any inline style on every StackPane in the tree.
     */
    private void styleStackPanes(ArrayList<Node> toSearch, String style) {
        for (Node node: toSearch) {
            if (node instanceof StackPane) {
                ((StackPane)node).setStyle(style);
                // Each StackPane also gets the 12-pixel right gap, and nested StackPanes are
                // reached through the Pane recursion below.
                HBox.setMargin(node, new Insets(0, 12, 0, 0));
            }
            //part of a pane
            if (node instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int y = 0; y < ((Pane) node).getChildren().size(); y++) {
                    Node child = ((Pane) node).getChildren().get(y);
                    children.add(child);
                }
                styleStackPanes(children, style);
            }
        }
    }
    /**
     * Replaces label styles across the whole tree and sets the 12-pixel gap; user data on any
     * label must be null or an Integer, because non-null values are cast to int.
     */
    private void styleLabels(ArrayList<Node> toSearch, String style) {
        for (Node node: toSearch) {
            if (node instanceof Label) {
                Label l = (Label)node;

                //skip labels tagged with user data 301
                if (l.getUserData() == null || (int)((Label) node).getUserData() != 301) {
                    l.setStyle(style);
                    HBox.setMargin(node, new Insets(0, 12, 0, 0));
                }
            }
            //part of a pane
            if (node instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int y = 0; y < ((Pane) node).getChildren().size(); y++) {
                    Node child = ((Pane) node).getChildren().get(y);
                    children.add(child);
                }
                styleLabels(children, style);
            }
        }
    }

    /**
     * Builds the left cap of a row: a pane in the row's gradient holding either a keyword label
     * for block actions or a 50-pixel-wide icon. Spacer actions get the footer strip instead. icon
     * starts as the action's theme color index, event actions switch it to 99907, and the type
     * checks further down may overwrite either value.
     */
    private Pane createIconPane(Action2 action2, String leftColor, String rightColor) {
        int icon = action2.getThemeColorIndex();
        if (action2.isEvent()) icon = 99907;
        StackPane pane = new StackPane();

        //spacer has full block
        if (action2 instanceof SpacerAction) {
            // For a spacer the StackPane created above is discarded and the strip from buildFooter
            // is returned in its place.
            return buildFooter(leftColor, rightColor, action2.isDisabled());
        }

            // Left corners are rounded 16 and the right ones stay square so the cap joins the
            // body; the 36-pixel minimum height matches the body.
            String style = "-fx-background-color: linear-gradient(to bottom, " + leftColor + ", " + rightColor + ");-fx-background-radius: 16 0 0 16;-fx-min-height: 36px;";

        if (action2 instanceof IfStatementAction || action2 instanceof ExtendedIfStatement) {
            Label l = new Label("IF");
            l.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 50px;" +
                    "\t-fx-pref-height: 26px;" +
                    "\t-fx-min-height: 26px;" +
                    "\t-fx-max-height: 26px;");
            // Horizontal padding of 16 on each side widens the cap around the keyword.
            l.setPadding(new Insets(0, 16, 0, 16));
            pane.getChildren().add(l);
        } else if (action2 instanceof LogicElseAction){

            // ELSE, END FILE IF, END REPEAT and END IF append a second background radius; the
            // later declaration replaces the left-only rounding, so those caps are rounded on all
            // four corners.
            Label l = new Label("ELSE");
            l.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "\t-fx-pref-height: 26px;" +
                    "\t-fx-min-height: 26px;" +
                    "\t-fx-max-height: 26px;");
            l.setPadding(new Insets(0, 16, 0, 16));
            pane.getChildren().add(l);

            //round all corners
            style += "-fx-background-radius: 16 16 16 16;";
        }
        else if (action2 instanceof IfFileAction){

            Label l = new Label("IF FILE");
            l.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "\t-fx-pref-height: 26px;" +
                    "\t-fx-min-height: 26px;" +
                    "\t-fx-max-height: 26px;");
            l.setPadding(new Insets(0, 16, 0, 16));
            pane.getChildren().add(l);
        }
        else if (action2 instanceof EndFileIfAction){

            Label l = new Label("END FILE IF");
            l.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "\t-fx-pref-height: 26px;" +
                    "\t-fx-min-height: 26px;" +
                    "\t-fx-max-height: 26px;");
            l.setPadding(new Insets(0, 16, 0, 16));
            pane.getChildren().add(l);

            //round all corners
            style += "-fx-background-radius: 16 16 16 16;";
        }
        else if (action2 instanceof LogicRepeatAmountAction){

            Label l = new Label("REPEAT");
            l.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "\t-fx-pref-height: 26px;" +
                    "\t-fx-min-height: 26px;" +
                    "\t-fx-max-height: 26px;");
            l.setPadding(new Insets(0, 16, 0, 16));
            pane.getChildren().add(l);
        }
        else if (action2 instanceof LogicRepeatAmountEndAction){

            Label l = new Label("END REPEAT");
            l.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "\t-fx-pref-height: 26px;" +
                    "\t-fx-min-height: 26px;" +
                    "\t-fx-max-height: 26px;");
            l.setPadding(new Insets(0, 16, 0, 16));
            pane.getChildren().add(l);

            //round all corners
            style += "-fx-background-radius: 16 16 16 16;";
        }
        else if (action2 instanceof LogicIfEndAction){

            Label l = new Label("END IF");
            l.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "\t-fx-pref-height: 26px;" +
                    "\t-fx-min-height: 26px;" +
                    "\t-fx-max-height: 26px;");
            l.setPadding(new Insets(0, 16, 0, 16));
            pane.getChildren().add(l);

            //round all corners
            style += "-fx-background-radius: 16 16 16 16;";
        }
        else {
            ImageView image;
            // Any action without a keyword label gets a fixed 50-pixel-wide cap holding its icon.
            StageControls.setPaneWidth(pane, 50);

            //pick custom icons for specific actions
            if (action2 instanceof MouseClickAction) icon = 99901; //set icon
            else if (action2 instanceof LockWindowsAction) icon = 99902; //set icon
            else if (action2 instanceof ShutdownWindowsAction) icon = 99902; //set icon
            else if (action2 instanceof CloseApplicationAction) icon = 99902; //set icon
            else if (action2 instanceof ActivateWindowAction) icon = 99902; //set icon
            else if (action2 instanceof ClipboardToValueAction) icon = 99903; //set icon
            else if (action2 instanceof CopyFileToClipboardAction) icon = 99903; //set icon
            else if (action2 instanceof SetClipboardContentAction) icon = 99903; //set icon
            else if (action2 instanceof CopyImageToClipboardAction) icon = 99903; //set icon
            else if (action2 instanceof OpenFolderAction) icon = 99904; //set icon
            else if (action2 instanceof PowerShellScriptAction) icon = 99905; //set icon
            else if (action2 instanceof TimerAction) icon = 99906; //set icon

            //pick plugin icons associated with plugins
            if (action2 instanceof PluginAction) {
                // A plugin action asks its plugin for an icon path, which must be non-null since
                // new File throws a NullPointerException on null. Only an existing file whose path
                // ends in .png, in any letter case, is loaded, scaled to 24 by 24 and tinted
                // white; a missing plugin or any other file falls back to category icon -9876.
                Plugin plugin = PluginManager.getInstance().getPluginById(((PluginAction)action2).getPluginId());
                if (plugin != null) {
                    File iconFile = new File(plugin.getActionIconPath((PluginAction)action2));
                    if (iconFile != null && iconFile.exists() && iconFile.getAbsolutePath().trim().toLowerCase().endsWith(".png")) {
                        image = new ImageView(ImageCache.getInstance().getTintedFileImage(iconFile, 24, 24, Color.WHITE));
                    } else {
                        image = new ImageView(ImageCache.getInstance().getCategoryIcon(-9876, null));
                    }
                } else {
                    image = new ImageView(ImageCache.getInstance().getCategoryIcon(-9876, null));
                }
            } else { //grab icon / and/or tint icon image
                // Non-plugin actions load the category icon for the index chosen above.
                image = new ImageView(ImageCache.getInstance().getCategoryIcon(icon, null));
            }
            pane.getChildren().add(image);
        }

        // Applied last so that any radius appended by the keyword branches is included.
        pane.setStyle(style);
        return pane;
    }

    /**
     * Returns a flat 12-pixel-high strip, fixed at 150 pixels wide, filled with rightColor and
     * rounded at the bottom; leftColor and disabled do not change it. The 40-pixel bottom and
     * 18-pixel left margins apply only when the strip sits in a VBox.
     */
    @Override
    public HBox buildFooter(String leftColor, String rightColor, boolean disabled) {
        HBox footer = new HBox();
        footer.setStyle("-fx-background-color: " + rightColor + ";-fx-background-radius: 0 0 10 5; -fx-pref-height: 12px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;-fx-pref-width: 150px;-fx-min-width: 150px;-fx-max-width: 150px;");
        VBox.setMargin(footer, new Insets(0, 0, 40, 18));
        return footer;
    }
    /**
     * Appends addStyle to every label in the tree and sets each label's HBox margin to insets;
     * unlike styleLabels, no label is skipped and existing style is kept.
     */
    private void styleLabelsWith(ArrayList<Node> toSearch, String addStyle, Insets insets) {
        for (Node node: toSearch) {
            if (node instanceof Label) {
                ((Label)node).setStyle(((Label)node).getStyle() + addStyle);
                HBox.setMargin(node, insets);
            }

            //part of a pane
            if (node instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int y = 0; y < ((Pane) node).getChildren().size(); y++) {
                    Node child = ((Pane) node).getChildren().get(y);
                    children.add(child);
                }
                styleLabelsWith(children, addStyle, insets);
            }
        }
    }
    /**
     * Sets insets as the HBox margin of every Button in the tree; styles are left alone.
     */
    private void applyButtonMargins(ArrayList<Node> toSearch, Insets insets)
    {
        for (Node node: toSearch) {
            if (node instanceof Button) {
                HBox.setMargin(node, insets);
            }

            //part of a pane
            if (node instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int y = 0; y < ((Pane) node).getChildren().size(); y++) {
                    Node child = ((Pane) node).getChildren().get(y);
                    children.add(child);
                }
                applyButtonMargins(children, insets);
            }
        }
    }

    /**
     * Appends fillStyle to every Text node found by descending through Pane and TextFlow children;
     * fill is the CSS property that colors Text, where labels use text-fill.
     */
    private void styleTexts(ArrayList<Node> toSearch, String fillStyle) {
        for (Node node: toSearch) {
            if (node instanceof Text) {
                Text l = (Text)node;
                l.setStyle(l.getStyle() + fillStyle);
            }

            //part of a pane
            if (node instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int y = 0; y < ((Pane) node).getChildren().size(); y++) {
                    Node child = ((Pane) node).getChildren().get(y);
                    children.add(child);
                }
                styleTexts(children, fillStyle);
            }
            else if (node instanceof TextFlow) {
                ArrayList<Node> children = new ArrayList<>();
                for (int y = 0; y < ((TextFlow) node).getChildren().size(); y++) {
                    Node child = ((TextFlow) node).getChildren().get(y);
                    children.add(child);
                }
                styleTexts(children, fillStyle);
            }
        }
    }

    /**
     * Frames a toolbar node between two 24 by 36 caps in the row's gradient, rounded on their
     * outer sides. The middle box is fixed at 32 pixels high with 2-pixel margins above and below,
     * so 2 + 32 + 2 = 36 matches the caps. contentNode becomes a child here and leaves any parent
     * it had.
     */
    private Node wrapNode(Action2 action2, Node contentNode, String leftColor, String rightColor) {
        HBox hBox = new HBox();

        //build frame pane for the node
        HBox left = new HBox();
        StageControls.setPaneSize(left, 24, 36); //border width and height
        left.setStyle("-fx-background-color: linear-gradient(to bottom, " + leftColor + ", " + rightColor + ");-fx-background-radius: 16 0 0 16;");
        HBox right = new HBox();
        StageControls.setPaneSize(right, 24, 36); //border width and height
        right.setStyle("-fx-background-color: linear-gradient(to bottom, " + leftColor + ", " + rightColor + ");-fx-background-radius: 0 16 16 0;");
        HBox insideBox = new HBox();
        String style = "-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);-fx-min-height: 32px;-fx-max-height: 32px;";
        HBox.setMargin(insideBox, new Insets(2, 0, 2, 0));
        insideBox.setStyle(style);
        insideBox.setPadding(new Insets(0, 10, 0, 10));
        insideBox.getChildren().add(contentNode);
        hBox.getChildren().addAll(left, insideBox, right);
        return hBox;
    }
}
