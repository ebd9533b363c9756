/*
 * Builds the JavaFX nodes that draw one action as a row of blocks: a left icon pane, a styled body
 * holding the action's own nodes, an optional framed toolbar and, for a few event types, a
 * right-hand bookend. buildRow drives the work, calling renderIcon, then renderBody (or
 * renderDisabled when the action is disabled), then wrapWithFrame for any toolbar node. renderBody
 * picks a layout by action type, then walks the node tree with recursive helpers that restyle
 * labels, text, combo boxes, color pickers, stack panes and custom input controls. buildColorBar
 * separately draws one side stripe per theme id of a sort state to show nesting. The only state
 * shared across calls is the fixed sizes and the darkColor/borderColor pair fed to every custom
 * control's setColors.
 */
package app.core.actions.ui.render;

import app.action.writetofile.EndFileIfAction;
import app.action.writetofile.IfFileAction;
import app.action.handlers.ChangeButtonVisualsAction;
import app.action.handlers.CommentAction;
import app.action.handlers.KeepIconAsFileAction;
import app.obs.conditions.ObsCpuEvent;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.obs.event.AutoUpdateEvent;
import app.http.action.HttpDeleteAction;
import app.http.action.HttpGetAction;
import app.http.action.HttpPatchAction;
import app.http.action.HttpPostAction;
import app.http.action.HttpPutAction;
import app.action.input.HoldKeyPressAction;
import app.action.input.HoldKeyPressEndAction;
import app.action.input.KeyPressAction;
import app.action.input.LowLevelKeyPressAction;
import app.action.input.MouseClickAction;
import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.actions.LogicElseAction;
import app.actions.LogicIfEndAction;
import app.actions.LogicRepeatAmountAction;
import app.actions.LogicRepeatAmountEndAction;
import app.actions.TimerAction;
import app.actions3.ActivateWindowAction;
import app.actions3.ClipboardToValueAction;
import app.actions3.CloseApplicationAction;
import app.actions3.CopyFileToClipboardAction;
import app.actions3.CopyImageToClipboardAction;
import app.actions3.LockWindowsAction;
import app.actions3.SetClipboardContentAction;
import app.actions3.ShutdownWindowsAction;
import app.actions2.OpenFolderAction;
import app.actions2.PowerShellScriptAction;
import app.core.ui.InputRow;
import app.core.ui.TagBar;
import app.core.ui.TagTextEditor;
import app.core.ui.TemplateEditor;
import app.core.ui.NumericSpinner;
import app.core.ui.InlineTextArea;
import app.core.ui.DropdownField;
import app.core.ui.StyledField;
import app.core.ui.OptionsField;
import app.core.ui.PickerField;
import app.core.actions.ActionBuilder;
import app.core.actions.ActionTable;
import app.core.actions.Action2;
import app.core.actions.SpacerAction;
import app.core.context.ActionContext;
import app.core.model4.SortState;
import app.core.theme.schemes.ThemeSchemesHolder;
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
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class BlockViewFactory extends RowRendererBase {

    /**
     * Width in pixels of each slot in the color bar; min, pref and max are all set to it so slots
     * never stretch or shrink.
     */
    private final int slotWidth = 40;
    private final int rowHeight = 50;
    /**
     * Used both as the width of the vertical strip and as the height of the horizontal tick, so
     * the two lines look equally thick.
     */
    private final int stripWidth = 4;
    private final int padding = 12;
    /**
     * Fill and border colors passed as a pair to setColors on every custom input control, so all
     * of them match the 2a2a2a background given to plain TextFields and ComboBoxes.
     */
    private final String darkColor = "#2a2a2a";
    private final String borderColor = "#555555";


    // Generates the stacked bars on the side
    @Override
    public HBox buildColorBar(ArrayList<SortState> sortStates, int level, HBox row, Action2 before, Action2 action, Action2 after) {
        // Each theme id becomes one fixed-width slot added left to right, so the bar's width is
        // slotWidth times the number of ids (for example 3 ids give 120px).
        HBox colorBar = new HBox();

        // Returning an empty HBox instead of null lets the caller add the bar to the layout
        // without a check.
        if (null == sortStates || sortStates.size() <= 0) {
            return colorBar;
        }

        // level is used as an index into sortStates, so it must be in the range 0 to
        // sortStates.size()-1. The empty check above does not guard against an out-of-range level,
        // which throws IndexOutOfBoundsException.
        SortState sortState = sortStates.get(level);

        // color1 colors only the round dot; color2 colors the strip and the tick. Both are
        // reassigned on every pass, so only the last slot's values reach the dot and tick.
        String color1 = "";
        String color2 = "";


        // counter is 1-based, so counter == size() holds only on the last theme id. That slot is
        // the one for this row's own level and gets the tick, the dot and possibly the shortened
        // strip.
        int counter = 0;
        for (int theme : sortState.getThemeIds()) {
            counter += 1;
            StackPane slot = new StackPane();

            slot.setPrefWidth(slotWidth);
            slot.setMaxWidth(slotWidth);
            slot.setMinWidth(slotWidth);

            colorBar.getChildren().add(slot);

            // Theme -1 draws a neutral gray for both colors; any other id is looked up in
            // ThemeSchemesHolder and converted from an RGB int to a CSS color string.
            if (theme == -1) {
                color1 = "#454545";
                color2 = "#454545";
            } else {
                color1 = Colors.fromRgbInt(ThemeSchemesHolder.colorOf(theme));
                color2 = Colors.fromRgbInt(ThemeSchemesHolder.altColorOf(theme));
            }

            // A StackPane centers its children by default, so this strip sits in the horizontal
            // middle of the 40px slot, 18px from each side.
            HBox strip = new HBox();
            slot.getChildren().add(strip);
            strip.setStyle("-fx-background-color: " + color2 + ";");
            strip.setPrefWidth(stripWidth);
            strip.setMaxWidth(stripWidth);
            strip.setMinWidth(stripWidth);

            // When the following action closes a block (else, end if, end file if, end repeat or
            // hold-key end) and this is the last slot, the strip must stop at this row's middle
            // rather than run on into the next row.
            if (null != after && counter == sortState.getThemeIds().size() &&
                    (after instanceof LogicElseAction ||
                            after instanceof LogicIfEndAction ||
                            after instanceof EndFileIfAction ||
                            after instanceof LogicRepeatAmountEndAction ||
                            after instanceof HoldKeyPressEndAction)) {
                // Max height is half the slot and the bottom margin is half the slot, so the strip
                // fills only the top half. For a 50px slot it runs from 0 to 25 and ends where the
                // dot is centered.
                strip.maxHeightProperty().bind(slot.heightProperty().multiply(0.5));
                // Insets are immutable and cannot be bound, so a DoubleProperty follows half the
                // slot height and the listener builds new Insets on every change. The listener is
                // attached before the bind so the first nonzero height also reaches the margin.
                DoubleProperty property = new SimpleDoubleProperty();
                property.addListener(((observable, oldValue, newValue) -> {
                    StackPane.setMargin(strip, new Insets(0, 0, newValue.doubleValue(), 0));
                }));

                property.bind(slot.heightProperty().multiply(0.5));

            } else {
                // With no margin the strip spans the full slot height and joins the strips of the
                // rows above and below into one continuous line.
                StackPane.setMargin(strip, new Insets(0, 0, 0, 0));
            }

            // On the last slot, a 20px tick with a 20px left margin is centered in the remaining
            // 20px, so it spans x=20 to x=40, from the slot's center to its right edge.
            if (counter == sortState.getThemeIds().size()) {
                HBox tick = new HBox();
                slot.getChildren().add(tick);

                tick.setPrefWidth(20);
                tick.setMaxWidth(20);
                tick.setMinWidth(20);

                tick.setPrefHeight(stripWidth);
                tick.setMaxHeight(stripWidth);
                tick.setMinHeight(stripWidth);

                tick.setStyle("-fx-background-color: " + color2 + ";");
                StackPane.setMargin(tick, new Insets(0, 0, 0, 20));

                HBox dot = new HBox();
                slot.getChildren().add(dot);
                // A 10x10 box with a 5px radius renders as a circle centered on the slot, where
                // the tick and the end of the strip meet.
                StageControls.setPaneSize(dot, 10, 10);
                dot.setStyle("-fx-background-color: " + color1 + ";" + "-fx-background-radius: 5px;");
            }

            // Binding all three heights to the row keeps every slot exactly as tall as the row, so
            // the strips track the row when its content grows.
            slot.minHeightProperty().bind(row.heightProperty());
            slot.maxHeightProperty().bind(row.heightProperty());
            slot.prefHeightProperty().bind(row.heightProperty());


        }

        return colorBar;
    }

    @Override
    public HBox buildRow(Action2 action, String innerColor, String outerColor, final ActionTable table, ActionContext context) {
        // The row is assembled left to right: icon, body or disabled body, framed toolbar, then
        // the optional bookend.
        HBox hbox = new HBox();
        // The 1px top and bottom margin leaves a small gap between stacked rows.
        HBox.setMargin(hbox, new Insets(1, 0, 1, 0));


        // icon on the left (theme-colored box with action label)
        if (!(action instanceof CommentAction)) { // skip icon for comment action
            Pane iconNode = renderIcon(action, innerColor, outerColor, action.isDisabled());
            hbox.getChildren().add(iconNode);
        }
        // renderBody returns null for spacers, end-repeat markers, actions with no nodes, and
        // branch or HTTP actions whose only node is the skipped header. In those cases the row
        // gets neither a body nor a toolbar.
        HBox bodyNode = renderBody(action, innerColor, outerColor, context);

        if (bodyNode != null) {
            // A disabled action shows a gray text summary instead of its live controls. bodyNode
            // is still built because renderDisabled reads its text.
            if (action.isDisabled()) {
                hbox.getChildren().add(renderDisabled(bodyNode, action));
            } else {
                hbox.getChildren().add(bodyNode);
            }
            // The toolbar is framed, stored on the action through setWidget and hidden at once, so
            // it is added to the layout but stays invisible until the action shows its widget.
            Node toolbarNode = action.getToolbarNode();
            if (toolbarNode != null) {
                Node wrappedToolbar = wrapWithFrame(action, toolbarNode, innerColor, outerColor);
                action.setWidget(wrappedToolbar);
                hbox.getChildren().add(wrappedToolbar);
                HBox.setMargin(wrappedToolbar, new Insets(2, 0, 2, 10));
                action.hideWidget();  // always hide by default
            }
        }

        // add right-side color bookend
        if (action instanceof ObsCpuEvent || action instanceof AutoUpdateEvent || action instanceof KeepIconAsFileAction || action instanceof ObsSourceOutputToIcon) {
            // The rounded right corners close these four event types as a pill end, using the same
            // gradient as the icon on the left.
            StackPane root = new StackPane();
            root.setStyle("-fx-background-color: linear-gradient(to bottom, " + innerColor + ", " + outerColor + ");" +
                    "-fx-background-radius: 0 16 16 0;" +
                    "-fx-min-height: 36px;" +
                    "-fx-pref-width: 24px;"
            );
            hbox.getChildren().add(root);

        }

        return hbox;
    }

    /**
     * Builds a gray pill whose label is the text of the styled body, taken through
     * ActionBuilder.getNodeText and prefixed with "[ DISABLED ] -". The body node itself is only
     * read, never added here.
     */
    private Node renderDisabled(final Node bodyChild, final Action2 action) {
        HBox bodyHbox = new HBox();
        bodyHbox.setStyle("-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);" +
                "-fx-min-height: 36px;" +
                "-fx-background-radius: 0 16 16 0;");
        String nodeText = "[ DISABLED ] -" + ActionBuilder.getNodeText(bodyChild);
        Label logicNodeLabel = new Label(nodeText);
        logicNodeLabel.setStyle("-fx-text-fill: #ffffff;");

        // The 12px top margin sets the label's vertical position within the 36px minimum height,
        // because the label carries no height or alignment of its own.
        HBox.setMargin(logicNodeLabel, new Insets(12, 16, 0, 10));
        bodyHbox.getChildren().add(logicNodeLabel);
        return bodyHbox;
    }

    /**
     * Returns null when the action should show no body; otherwise returns an HBox holding the
     * action's nodes, restyled for the light body background.
     */
    private HBox renderBody(final Action2 action, final String innerColor, final String outerColor, final ActionContext context) {
        // Set for branch and HTTP actions, whose first node is treated as a header. The generic
        // path drops that node and the ExtendedIfStatement path hides its label.
        boolean hasRightwardBarPadding = false;
        // list of UI nodes for action
        final ArrayList<Node> details = action.getNodes(context);
        // Only an empty list leads to a null body here, so getNodes is called for every action,
        // including those rejected by the type check just below.
        if (details.size() < 1) {
            return null;
        }

        // Spacers and end-repeat markers draw only their icon or footer and have no body.
        if (action instanceof SpacerAction || action instanceof LogicRepeatAmountEndAction) {
            return null;
        }

        if (action instanceof IfStatementAction || action instanceof LogicElseAction || action instanceof IfFileAction || action instanceof EndFileIfAction || action instanceof ExtendedIfStatement || action instanceof HttpGetAction || action instanceof HttpPutAction || action instanceof HttpDeleteAction || action instanceof HttpPatchAction || action instanceof HttpPostAction || action instanceof LogicIfEndAction) {
            hasRightwardBarPadding = true;
        }

        HBox bodyHbox = new HBox();

        // IfStatementAction gets no background radius, so its right edge stays square. Math.max(0,
        // -2) evaluates to 0, giving 0 right and 10 left padding.
        if (action instanceof IfStatementAction) {
            bodyHbox.setStyle("-fx-background-color: linear-gradient(to bottom, #fdfdfd, #eaeaea);" +
                    "-fx-min-height: 36px;");
            bodyHbox.setPadding(new Insets(0, Math.max(0, -2), 0, 10));


        } else if (action instanceof CommentAction) {
            // Comments draw on a transparent background with no shadow, so they read as
            // annotations rather than blocks.
            bodyHbox.setStyle("-fx-background-color: transparent;" +
                    "-fx-min-height: 36px;"
            );

        } else if (action instanceof PluginAction) {
            // Plugin actions get 10px padding on both sides; other actions get 0 on the right.
            bodyHbox.setStyle("-fx-background-color: linear-gradient(to bottom, #fdfdfd, #eaeaea);" +
                    "-fx-min-height: 36px;" +
                    "-fx-background-radius: 0 5 5 0;"
            );
            bodyHbox.setPadding(new Insets(0, 10, 0, 10));

        } else {
            bodyHbox.setStyle("-fx-background-color: linear-gradient(to bottom, #fdfdfd, #eaeaea);" +
                    "-fx-min-height: 36px;" +
                    "-fx-background-radius: 0 5 5 0;"
            );
            bodyHbox.setPadding(new Insets(0, Math.max(0, -2), 0, 10));
        }

        // The 3px top and bottom margin keeps the body 6px shorter than a row built from the
        // icon's 36px minimum height.
        HBox.setMargin(bodyHbox, new Insets(3, 0, 3, 0));


        // In the comment layout only VBox nodes are added; every other node in details is dropped
        // from the body.
        if (action instanceof CommentAction) { // comment action layout
            for (Node gbox : details) {
                if (gbox instanceof VBox) {
                    // Padding is cleared both through inline CSS and through setPadding, because
                    // either one could otherwise keep its value.
                    gbox.setStyle("-fx-padding: 0 0 0 0;");
                    ((VBox) gbox).setPadding(new Insets(0, 0, 0, 0));
                    HBox.setMargin(gbox, new Insets(20, 0, 0, 0));
                    for (Node node : ((VBox) gbox).getChildren()) {
                        if (node instanceof Label) {
                            // Labels have this style appended, keeping any existing inline style,
                            // while a TextArea has its inline style replaced outright.
                            node.setStyle(node.getStyle() + "-fx-text-fill: #7d7d7d;"
                                    + "-fx-font-family: monospace;"
                                    + "-fx-font-size: 14px;"
                                    + "-fx-padding: 0px;");
                            VBox.setMargin(node, new Insets(0, 0, 0, 0));
                        } else if (node instanceof TextArea) {
                            ((TextArea) node).setStyle(""
                                    + "-fx-font-family: monospace;"
                                    + "-fx-text-fill: #e3e3e3;"
                                    + "-fx-background-color: #3e3e3e;"
                                    + "-fx-background-radius: 10px;"
                                    + "-fx-padding: 10px;");


                        }


                    }
                    // The VBox is added after its children are styled, so the 20px top margin set
                    // above applies in this HBox.
                    bodyHbox.getChildren().add(gbox);
                }

            }

            // The comment body returns here, before the shadow effect is applied.
            return bodyHbox;

        } else if (action instanceof ExtendedIfStatement) {
            // styleLabels replaces each label's whole inline style but skips labels whose user
            // data is 301.
            styleLabels(details, "-fx-text-fill: #626262;" + "-fx-min-height: 36px;" + "-fx-font-family: 'Roboto', Arial, sans-serif;" + "-fx-font-size: 13px;");
            styleStackPanes(details, "");
            styleComboBoxes(details);
            styleInputs(details);
            // Nodes anywhere in the tree whose user data equals 255 have their style replaced with
            // a transparent background and a 36px preferred height.
            applyStyleByUserData(details, 255, "-fx-background-color: transparent;" + // make transparent background
                    " -fx-pref-height: 36px;");
            int position = 0;
            for (Node node : details) {
                position += 1;
                if (hasRightwardBarPadding && position == 1 && null != node && node instanceof VBox) {
                    // get(0) throws on an empty child list; the null and instanceof checks do not
                    // cover that, so the first VBox must hold a row and that row a child.
                    Node headerRow = ((VBox) node).getChildren().get(0);
                    if (null != headerRow && headerRow instanceof HBox) {
                        Node headerLabel = ((HBox) headerRow).getChildren().get(0);
                        // The label is hidden and all three widths are set to 0, so it takes up no
                        // space; setVisible alone would still reserve its width.
                        if (null != headerLabel && headerLabel instanceof Label) {
                            ((Label) headerLabel).setVisible(false);
                            ((Label) headerLabel).setMaxWidth(0);
                            ((Label) headerLabel).setMinWidth(0);
                            ((Label) headerLabel).setPrefWidth(0);
                            HBox.setMargin(headerLabel, new Insets(0, 0, 0, 0));

                        }
                    }
                }
                bodyHbox.getChildren().add(node);
            }

            // Gaussian gray inner shadow with radius 8, choke 0 and a 1px horizontal offset.
            InnerShadow shadow = new InnerShadow(BlurType.GAUSSIAN, Color.GRAY, 8, 0, 1, 0);

            bodyHbox.setEffect(shadow);
            return bodyHbox;
        }

        InnerShadow shadow = new InnerShadow(BlurType.GAUSSIAN, Color.GRAY, 8, 0, 1, 0);

        bodyHbox.setEffect(shadow);

        // position is 1-based, so position == 1 marks the header node of a flagged action.
        int position = 0;
        for (Node node : details) {
            position += 1;
            if (hasRightwardBarPadding && position == 1) {
                // A flagged action with only its header node gets no body, which also stops
                // buildRow from adding a toolbar.
                if (details.size() == 1) {
                    return null; // only the thing is there, so don't add it
                }
                continue;
            }

            // Core components
            if (node instanceof Label) {

                // Labels get their style replaced. The final pass below replaces it again for most
                // actions, but appends to it for key, HTTP and button-visual actions.
                node.setStyle("-fx-text-fill: #626262;" + "-fx-min-height: 36px;" + "-fx-font-family: 'Roboto', Arial, sans-serif;" + "-fx-font-size: 13px;" + "-fx-padding: 0px;");
                // Key press labels get a 4px top margin and CENTER_LEFT alignment so their text
                // lines up with the buttons, which get 4px margins later.
                if (action instanceof LowLevelKeyPressAction || action instanceof HoldKeyPressAction || action instanceof HoldKeyPressEndAction || action instanceof KeyPressAction) {
                    HBox.setMargin(node, new Insets(4, 12, 0, 0));
                    ((Label) node).setAlignment(Pos.CENTER_LEFT);

                } else {
                    HBox.setMargin(node, new Insets(0, 12, 0, 0));
                }

            } else if (node instanceof TextFlow) { // accomodate variation where label becomes mixed text
                // The fill is appended to each text part, so any color the part already carries is
                // overridden while its other properties stay.
                for (Node textPart : ((TextFlow) node).getChildren()) {
                    textPart.setStyle(textPart.getStyle() + "-fx-fill: #626262;");
                }
                // Mixed text resets the body's padding to 10 on both sides, overriding the 0 right
                // padding chosen earlier.
                bodyHbox.setPadding(new Insets(0, 10, 0, 10));
            } else if (node instanceof VBox) {
                ArrayList<Node> objects = new ArrayList<>();
                for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
                    Node kid = ((Pane) node).getChildren().get(i);
                    objects.add(kid);
                    // Only direct children are handled here: rows go through styleRow to restyle
                    // their stack panes, and checkboxes get the inverted style class.
                    if (kid instanceof HBox) {
                        styleRow(kid, innerColor, outerColor);

                    } else if (kid instanceof CheckBox) {
                        // The VBox's own inline style is cleared when it holds a checkbox, so only
                        // the checkbox's class styles it.
                        node.setStyle("");

                        ((CheckBox) kid).getStyleClass().add("actionCheckboxInverted");
                        ((CheckBox) kid).setPadding(new Insets(2, 20, 0, 0));

                    }
                }

            } else if (node instanceof StackPane) {
                // Stack panes lose their inline style and have their direct children restyled by
                // type. In the else-if chain the first matching instanceof branch wins.
                node.setStyle("");
                HBox.setMargin(node, new Insets(0, 12, 0, 0));
                for (Node kid : ((StackPane) node).getChildren()) {
                    if (kid instanceof TextField) {
                        ((TextField) kid).setStyle("-fx-text-fill: #ffffff;" + "-fx-background-color: #2a2a2a;" + "-fx-background-radius: 10 10 10 10;" + "-fx-min-width: 40px;" +
                                "	-fx-pref-height: 26px;" + "	-fx-min-height: 26px;" + "	-fx-max-height: 26px;");

                    } else if (kid instanceof ComboBox) {
                        ((ComboBox) kid).setStyle("-fx-text-fill: #ffffff;"
                                + "-fx-background-color: #2a2a2a;"
                                + "-fx-background-radius: 10 10 10 10;"
                                + "	-fx-pref-height: 26px;"
                                + "	-fx-min-height: 26px;"
                                + "	-fx-max-height: 26px;"
                                + "-fx-min-width: 40px;"
                                + "-fx-font-size: 13px;");

                    } else if (kid instanceof ColorPicker) {
                        ((ColorPicker) kid).setStyle("-fx-background-color: #2a2a2a;" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0;" + "-fx-pref-height: 26px;" + "-fx-font-size: 13px;");
                    } else if (kid instanceof InlineTextArea) {
                        ((InlineTextArea) kid).setColors(darkColor, borderColor);
                    } else if (kid instanceof DropdownField) {
                        ((DropdownField) kid).setColors(darkColor, borderColor);
                    } else if (kid instanceof OptionsField) {
                        ((OptionsField) kid).setColors(darkColor, borderColor);
                    } else if (kid instanceof PickerField) {
                        ((PickerField) kid).setColors(darkColor, borderColor);
                    } else if (kid instanceof StyledField) {
                        ((StyledField) kid).setColors(darkColor, borderColor);
                    } else if (kid instanceof TemplateEditor) {
                        ((TemplateEditor) kid).setColors(darkColor, borderColor);
                    } else if (kid instanceof TagBar) {
                        ((TagBar) kid).setColors(darkColor, borderColor);
                    } else if (kid instanceof TagTextEditor) {
                        ((TagTextEditor) kid).setColors(darkColor, borderColor);
                    } else if (kid instanceof NumericSpinner) {
                        ((NumericSpinner) kid).setColors(darkColor, borderColor);
                    } else if (kid instanceof InputRow) {
                        ((InputRow) kid).setColors(darkColor, borderColor);
                    }


                }

            } else if (node instanceof Button) {
                HBox.setMargin(node, new Insets(0, 12, 0, 0));
            } else if (node instanceof HBox) {
                node.setStyle("");
                HBox.setMargin(node, new Insets(0, 12, 0, 0));
                for (Node kid : ((HBox) node).getChildren()) {
                    if (kid instanceof Text) {
                        continue;
                    }
                    if (kid instanceof VBox) {
                        for (int i = 0; i < ((Pane) kid).getChildren().size(); i++) {
                            Node subkid = ((Pane) kid).getChildren().get(i);
                            if (subkid instanceof CheckBox) {
                                kid.setStyle("");
                                ((CheckBox) subkid).getStyleClass().add("actionCheckboxInverted");
                                ((CheckBox) subkid).setPadding(new Insets(2, 20, 0, 0));
                            }
                        }
                    }
                }
            } else {
                // Any other node loses its inline style and gets the usual 12px right margin.
                node.setStyle("");
                HBox.setMargin(node, new Insets(0, 12, 0, 0));
            }

            // Every node that was not skipped is appended in its original order; JavaFX removes it
            // from any previous parent when it is added here.
            bodyHbox.getChildren().add(node);
        }

        // This second pass walks the whole details list, including a header node skipped above,
        // although only added nodes are shown.
        if (action instanceof ChangeButtonVisualsAction) {
            styleInputs(details);
            styleComboBoxes(details);
            styleColorPickers(details);
            // appendLabelStyle adds to the existing inline style, and a later declaration of the
            // same property wins, so the 36px pref height and 0 padding take effect.
            appendLabelStyle(details, "-fx-text-fill: #626262;" + "-fx-pref-height: 36px;" + "-fx-padding: 0px;", new Insets(4, 12, 0, 0));
        } else if (action instanceof KeyPressAction || action instanceof HoldKeyPressAction || action instanceof HoldKeyPressEndAction || action instanceof LowLevelKeyPressAction) {
            appendLabelStyle(details, "-fx-text-fill: #626262;" + "-fx-pref-height: 36px;" + "-fx-padding: 0px;", new Insets(4, 12, 0, 0));
            // Buttons in key press rows get 4px top and bottom margins, matching the labels' 4px
            // top margin.
            setButtonMargins(details, new Insets(4, 12, 4, 0));

        } else if (action instanceof HttpPostAction || action instanceof HttpPutAction || action instanceof HttpDeleteAction || action instanceof HttpPatchAction || action instanceof HttpGetAction) {
            // HTTP rows only append a text color to labels and a fill to Text nodes, keeping the
            // layout set in the loop.
            appendLabelStyle(details, "-fx-text-fill: #626262;", new Insets(4, 12, 0, 0));
            applyStyle(details, "-fx-fill: #626262;");

        } else {
            // styleLabels replaces the style set in the loop, so the "-fx-padding: 0px" added
            // there is lost for these actions.
            styleLabels(details, "-fx-text-fill: #626262;" + "-fx-min-height: 36px;" + "-fx-font-family: 'Roboto', Arial, sans-serif;" + "-fx-font-size: 13px;");
            applyStyle(details, "-fx-fill: #626262;");
        }

        return bodyHbox;
    }

    /**
     * Restyles only the direct StackPane children of a row; deeper nodes are left as they are.
     */
    private void styleRow(Node row, String innerColor, String outerColor) {
        if (row instanceof HBox) {
            ArrayList<Node> objects = new ArrayList<>();
            for (int i = 0; i < ((Pane) row).getChildren().size(); i++) {
                Node child = ((Pane) row).getChildren().get(i);
                if (child instanceof StackPane) {
                    styleStack(child, innerColor, outerColor);
                }
            }
        }
    }

    /**
     * Appends a transparent background and zero padding to the pane's style, then styles only its
     * first child. Any other children keep their look.
     */
    private void styleStack(Node stackPane, String innerColor, String outerColor) {
        if (stackPane instanceof StackPane) {
            stackPane.setStyle(stackPane.getStyle() + "-fx-background-color: transparent;" + // make transparent background
                    "-fx-padding: 0px;");


            // The size check guards get(0) for an empty stack pane.
            if (((StackPane) stackPane).getChildren().size() > 0) {
                Node firstChild = ((StackPane) stackPane).getChildren().get(0);

                if (firstChild instanceof TextField) {
                    styleTextField(firstChild, innerColor, outerColor);
                } else if (firstChild instanceof ComboBox) {
                    styleCombo(firstChild, innerColor, outerColor);
                } else if (firstChild instanceof ColorPicker) {
                    ((ColorPicker) firstChild).setStyle("-fx-background-color: #2a2a2a;" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0;" + "-fx-pref-height: 26px;"
                            + "-fx-font-size: 13px;");

                } else if (firstChild instanceof InlineTextArea) {
                    ((InlineTextArea) firstChild).setColors(darkColor, borderColor);
                } else if (firstChild instanceof DropdownField) {
                    ((DropdownField) firstChild).setColors(darkColor, borderColor);
                } else if (firstChild instanceof OptionsField) {
                    ((OptionsField) firstChild).setColors(darkColor, borderColor);
                } else if (firstChild instanceof PickerField) {
                    ((PickerField) firstChild).setColors(darkColor, borderColor);
                } else if (firstChild instanceof StyledField) {
                    ((StyledField) firstChild).setColors(darkColor, borderColor);
                }else if (firstChild instanceof NumericSpinner) {
                    ((NumericSpinner) firstChild).setColors(darkColor, borderColor);
                }else if (firstChild instanceof InputRow) {
                    ((InputRow) firstChild).setColors(darkColor, borderColor);
                } else if (firstChild instanceof TemplateEditor) {
                    ((TemplateEditor) firstChild).setColors(darkColor, borderColor);
                } else if (firstChild instanceof TagBar) {
                    ((TagBar) firstChild).setColors(darkColor, borderColor);
                } else if (firstChild instanceof TagTextEditor) {
                    ((TagTextEditor) firstChild).setColors(darkColor, borderColor);
                }
            }

        }
    }

    /**
     * Applies the same dark 26px-high combo box style used by styleComboBoxes and in the StackPane
     * branch of renderBody.
     */
    private void styleCombo(Node comboBox, String innerColor, String outerColor) {
        ((ComboBox) comboBox).setStyle("-fx-text-fill: #ffffff;" +
                "-fx-background-color: #2a2a2a;" +
                "-fx-background-radius: 10 10 10 10;" +

                "	-fx-pref-height: 26px;" +
                "	-fx-min-height: 26px;" +
                "	-fx-max-height: 26px;" +
                "-fx-min-width: 40px;"
                + "-fx-font-size: 13px;");
    }

    /**
     * Dark rounded text field, fixed at 26px high with a 40px minimum width, the same as the
     * inline StackPane variant but with a 13px font size added.
     */
    private void styleTextField(Node textField, String innerColor, String outerColor) {
        ((TextField) textField).setStyle("-fx-text-fill: #ffffff;" +
                "-fx-background-color: #2a2a2a;" +
                "-fx-background-radius: 10 10 10 10;" +

                "-fx-min-width: 40px;" +
                "	-fx-pref-height: 26px;" +
                "	-fx-min-height: 26px;" +
                "	-fx-max-height: 26px;"
                + "-fx-font-size: 13px;");
    }

    /**
     * Appends the style to every Text node found at any depth below the given nodes. Each Pane's
     * children are copied into a new list before the recursion.
     */
    private void applyStyle(ArrayList<Node> details, String style) {
        for (Node n : details) {
            if (n instanceof Text) { // text inside gboxes
                ((Text) n).setStyle(((Text) n).getStyle() + style);
            }
            if (n instanceof Pane) { // box or hbox etc that may or may not have children of some kind
                ArrayList<Node> objects = new ArrayList<>();
                for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                    objects.add(((Pane) n).getChildren().get(i));
                }
                applyStyle(objects, style);
            } else if (n instanceof TextFlow) {
                ArrayList<Node> objects = new ArrayList<>();
                for (int i = 0; i < ((TextFlow) n).getChildren().size(); i++) {
                    objects.add(((TextFlow) n).getChildren().get(i));
                }
                applyStyle(objects, style);
            }
        }
    }

    /**
     * The user data is cast to int, so any node with non-Integer user data anywhere in the tree
     * throws ClassCastException. Matching nodes have their style replaced, not appended to.
     */
    private void applyStyleByUserData(ArrayList<Node> details, int userCode, String style) {
        for (Node n : details) {
            if (n.getUserData() != null) {
                if (((int) n.getUserData()) == userCode) {
                    n.setStyle(style);
                }
            }

            if (n instanceof Pane) { // box or hbox etc that may or may not have children of some kind
                ArrayList<Node> objects = new ArrayList<>();
                for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                    objects.add(((Pane) n).getChildren().get(i));
                }
                applyStyleByUserData(objects, userCode, style);
            }
        }
    }

    /**
     * Gives every custom input control in the tree the darkColor/borderColor pair. A control that
     * is also a Pane gets setColors and its children are searched as well.
     */
    private void styleInputs(ArrayList<Node> details) {
        for (Node node : details) {
            if (node instanceof InlineTextArea) {
                ((InlineTextArea) node).setColors(darkColor, borderColor);
            } else if (node instanceof DropdownField) {
                ((DropdownField) node).setColors(darkColor, borderColor);
            } else if (node instanceof OptionsField) {
                ((OptionsField) node).setColors(darkColor, borderColor);
            } else if (node instanceof PickerField) {
                ((PickerField) node).setColors(darkColor, borderColor);
            } else if (node instanceof StyledField) {
                ((StyledField) node).setColors(darkColor, borderColor);
            }else if (node instanceof NumericSpinner) {
                ((NumericSpinner) node).setColors(darkColor, borderColor);
            }else if (node instanceof InputRow) {
                ((InputRow) node).setColors(darkColor, borderColor);
            } else if (node instanceof TemplateEditor) {
                ((TemplateEditor) node).setColors(darkColor, borderColor);
            } else if (node instanceof TagBar) {
                ((TagBar) node).setColors(darkColor, borderColor);
            }


            if (node instanceof Pane) {
                ArrayList<Node> objects = new ArrayList<>();
                for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
                    objects.add(((Pane) node).getChildren().get(i));
                }
                styleInputs(objects);
            }
        }
    }

    /**
     * Replaces the style of every ComboBox at any depth and gives it a 12px right margin, which
     * takes effect only when its parent is an HBox.
     */
    private void styleComboBoxes(ArrayList<Node> details) {
        String style = "-fx-text-fill: #ffffff;" +
                "-fx-background-color: #2a2a2a;" +
                "-fx-background-radius: 10 10 10 10;" +
                "	-fx-pref-height: 26px;" +
                "	-fx-min-height: 26px;" +
                "	-fx-max-height: 26px;" +
                "-fx-min-width: 40px;"
                + "-fx-font-size: 13px;";

        for (Node node : details) {
            if (node instanceof ComboBox) {
                ((ComboBox) node).setStyle(style);
                HBox.setMargin(node, new Insets(0, 12, 0, 0));

            }
            if (node instanceof Pane) {
                ArrayList<Node> objects = new ArrayList<>();
                for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
                    objects.add(((Pane) node).getChildren().get(i));
                }
                styleComboBoxes(objects);
            }
        }
    }

    /**
     * Same recursive replace-and-margin pattern as styleComboBoxes, applied to ColorPickers.
     */
    private void styleColorPickers(ArrayList<Node> details) {
        String style =
                "-fx-background-color: #2a2a2a;" +
                        "-fx-background-radius: 10 10 10 10;" +
                        "-fx-border-width: 0;" +
                        "-fx-pref-height: 26px;" +
                        "-fx-font-size: 13px;";

        for (Node node : details) {
            if (node instanceof ColorPicker) {
                ((ColorPicker) node).setStyle(style);
                HBox.setMargin(node, new Insets(0, 12, 0, 0));

            }
            if (node instanceof Pane) {
                ArrayList<Node> objects = new ArrayList<>();
                for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
                    objects.add(((Pane) node).getChildren().get(i));
                }
                styleColorPickers(objects);
            }
        }
    }

    /**
     * With an empty style string this clears the inline style of every StackPane in the tree,
     * including nested ones.
     */
    private void styleStackPanes(ArrayList<Node> details, String style) {
        for (Node node : details) {
            if (node instanceof StackPane) {
                ((StackPane) node).setStyle(style);
                HBox.setMargin(node, new Insets(0, 12, 0, 0));
            }
            if (node instanceof Pane) {
                ArrayList<Node> objects = new ArrayList<>();
                for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
                    objects.add(((Pane) node).getChildren().get(i));
                }
                styleStackPanes(objects, style);
            }
        }
    }

    /**
     * Labels whose user data is 301 keep their style and margin; like applyStyleByUserData, any
     * non-Integer user data on a Label throws ClassCastException.
     */
    private void styleLabels(ArrayList<Node> details, String style) {
        for (Node node : details) {
            if (node instanceof Label) {
                if (node.getUserData() != null && (int) node.getUserData() == 301) {
                    continue;
                }
                ((Label) node).setStyle(style);
                HBox.setMargin(node, new Insets(0, 12, 0, 0));

            }
            if (node instanceof Pane) {
                ArrayList<Node> objects = new ArrayList<>();
                for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
                    objects.add(((Pane) node).getChildren().get(i));
                }
                styleLabels(objects, style);
            }
        }
    }

    /**
     * Like styleLabels, but appends the style instead of replacing it and uses the given insets as
     * the margin.
     */
    private void appendLabelStyle(ArrayList<Node> details, String style, Insets insets) {
        for (Node node : details) {
            if (node instanceof Label) {
                if (node.getUserData() != null && (int) node.getUserData() == 301) {
                    continue;
                }
                ((Label) node).setStyle(((Label) node).getStyle() + style);
                HBox.setMargin(node, insets);

            }
            if (node instanceof Pane) {
                ArrayList<Node> objects = new ArrayList<>();
                for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
                    objects.add(((Pane) node).getChildren().get(i));
                }
                appendLabelStyle(objects, style, insets);
            }
        }
    }

    /**
     * Sets the margin of every Button at any depth; margins take effect only for buttons inside an
     * HBox.
     */
    private void setButtonMargins(ArrayList<Node> details, Insets insets) {
        for (Node node : details) {
            if (node instanceof Button) {
                HBox.setMargin(node, insets);

            }
            if (node instanceof Pane) {
                ArrayList<Node> objects = new ArrayList<>();
                for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
                    objects.add(((Pane) node).getChildren().get(i));
                }
                setButtonMargins(objects, insets);
            }
        }
    }

    // Generates the label on the left side
    private Pane renderIcon(Action2 action, final String innerColor, final String outerColor, boolean disabled) {
        // The theme color index is the default icon code. Events override it first, and the
        // generic branch below may override it again by action type.
        int iconCode = action.getThemeColorIndex();

        if (action.isEvent()) {
            iconCode = 99907;
        }

        StackPane iconTextBox = new StackPane();

        // Spacers return a footer bar instead of an icon and receive the disabled flag as
        // buildFooter's last argument, so the empty StackPane above is discarded.
        if (action instanceof SpacerAction) {
            return buildFooter(innerColor, outerColor, action.isDisabled());
        }

        String style;
        // A disabled action gets a gray gradient; otherwise the row's theme gradient is used, with
        // the left corners rounded.
        if (disabled) {
            style = "-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);" +
                    "-fx-background-radius: 16 0 0 16;" +
                    "-fx-min-height: 36px;";
        } else {
            style = "-fx-background-color: linear-gradient(to bottom, " + innerColor + ", " + outerColor + ");" +
                    "-fx-background-radius: 16 0 0 16;" +
                    "-fx-min-height: 36px;";
        }
        // Block keywords draw a white text label instead of an image. IF is the only one with a
        // 50px minimum width; the others use 40px.
        if (action instanceof IfStatementAction || action instanceof ExtendedIfStatement) {
            Label label = new Label("IF");
            label.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 50px;" +
                    "	-fx-pref-height: 26px;" +
                    "	-fx-min-height: 26px;" +
                    "	-fx-max-height: 26px;");
            label.setPadding(new Insets(0, 16, 0, 16));
            iconTextBox.getChildren().add(label);

        } else if (action instanceof LogicElseAction) {
            Label label = new Label("ELSE");
            label.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "	-fx-pref-height: 26px;" +
                    "	-fx-min-height: 26px;" +
                    "	-fx-max-height: 26px;");
            label.setPadding(new Insets(0, 16, 0, 16));
            iconTextBox.getChildren().add(label);
            // A second background radius is appended, and the later declaration wins, so ELSE and
            // the end markers become fully rounded pills instead of left caps.
            style = style + "-fx-background-radius: 16 16 16 16;";

        } else if (action instanceof IfFileAction) {
            Label label = new Label("IF FILE");
            label.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "	-fx-pref-height: 26px;" +
                    "	-fx-min-height: 26px;" +
                    "	-fx-max-height: 26px;");
            label.setPadding(new Insets(0, 16, 0, 16));
            iconTextBox.getChildren().add(label);

        } else if (action instanceof EndFileIfAction) {
            Label label = new Label("END FILE IF");
            label.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "	-fx-pref-height: 26px;" +
                    "	-fx-min-height: 26px;" +
                    "	-fx-max-height: 26px;");
            label.setPadding(new Insets(0, 16, 0, 16));
            iconTextBox.getChildren().add(label);
            style = style + "-fx-background-radius: 16 16 16 16;";

        } else if (action instanceof LogicRepeatAmountAction) {
            Label label = new Label("REPEAT");
            label.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "	-fx-pref-height: 26px;" +
                    "	-fx-min-height: 26px;" +
                    "	-fx-max-height: 26px;");
            label.setPadding(new Insets(0, 16, 0, 16));
            iconTextBox.getChildren().add(label);

        } else if (action instanceof LogicRepeatAmountEndAction) {
            Label label = new Label("END REPEAT");
            label.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "	-fx-pref-height: 26px;" +
                    "	-fx-min-height: 26px;" +
                    "	-fx-max-height: 26px;");
            label.setPadding(new Insets(0, 16, 0, 16));
            iconTextBox.getChildren().add(label);
            style = style + "-fx-background-radius: 16 16 16 16;";

        } else if (action instanceof LogicIfEndAction) {
            Label label = new Label("END IF");
            label.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "	-fx-pref-height: 26px;" +
                    "	-fx-min-height: 26px;" +
                    "	-fx-max-height: 26px;");
            label.setPadding(new Insets(0, 16, 0, 16));
            iconTextBox.getChildren().add(label);
            style = style + "-fx-background-radius: 16 16 16 16;";

        } else {
            // Image icons sit in a 50px wide box, keeping the icon column the same width as the IF
            // label.
            StageControls.setPaneWidth(iconTextBox, 50);
            if (action instanceof MouseClickAction) {
                iconCode = 99901;
            } else if (action instanceof LockWindowsAction || action instanceof ShutdownWindowsAction
                    || action instanceof CloseApplicationAction || action instanceof ActivateWindowAction) {
                iconCode = 99902;
            } else if (action instanceof ClipboardToValueAction || action instanceof CopyFileToClipboardAction
                    || action instanceof SetClipboardContentAction || action instanceof CopyImageToClipboardAction) {
                iconCode = 99903;

            } else if (action instanceof OpenFolderAction) {
                iconCode = 99904;
            } else if (action instanceof PowerShellScriptAction) {
                iconCode = 99905;
            } else if (action instanceof TimerAction) {
                iconCode = 99906;
            }

            Image inner = null;
            // A plugin's own icon is used only if the file exists and its path ends in .png,
            // ignoring case; it is tinted white at 24x24. Any other case, including an unknown
            // plugin id, falls back to category icon -9876.
            if (action instanceof PluginAction) { // draw plugin icon
                Plugin plugin = PluginManager.getInstance().getPluginById(((PluginAction) action).getPluginId());
                if (plugin != null) {
                    File file = new File(plugin.getActionIconPath(((PluginAction) action)));
                    if (file != null && file.exists()
                            && file.getAbsolutePath().trim().toLowerCase().endsWith(".png")) {
                        Image img = ImageCache.getInstance().getTintedFileImage(file, 24, 24, Color.WHITE);
                        ImageView view = new ImageView(img);
                        iconTextBox.getChildren().add(view);
                    } else {
                        Image img = ImageCache.getInstance().getCategoryIcon(-9876, null);
                        ImageView view = new ImageView(img);
                        iconTextBox.getChildren().add(view);
                    }
                } else {
                    Image img = ImageCache.getInstance().getCategoryIcon(-9876, null);
                    ImageView view = new ImageView(img);
                    iconTextBox.getChildren().add(view);
                }

            } else {
                // standard action types
                Image img = ImageCache.getInstance().getCategoryIcon(iconCode, null);
                ImageView view = new ImageView(img);
                iconTextBox.getChildren().add(view);
            }
        }

        // The style is applied last so that any radius appended in the branches above is included.
        iconTextBox.setStyle(style);
        return iconTextBox;
    }

    /**
     * Builds a short bar, 150px wide and 12px tall, in the outer color with rounded bottom
     * corners; spacer rows use it as their marker.
     */
    @Override
    public HBox buildFooter(final String innerColor, final String outerColor, boolean newlayout) {
        HBox labelBox = new HBox();
        labelBox.setStyle("-fx-background-color: " + outerColor + ";" +
                "-fx-background-radius: 0 0 10 5; -fx-pref-height: 12px;" +
                "-fx-padding: 0 20 0 20;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-pref-width: 150px;" +
                "-fx-min-width: 150px;" +
                "-fx-max-width: 150px;");
        VBox.setMargin(labelBox, new Insets(0, 0, 40, 18)); // shift it to the right a little bit
        return labelBox;
    }

    /**
     * Frames a toolbar node between two 24x36 rounded caps in the action's gradient. The dark
     * center is 32px tall with 2px top and bottom margins, so 32 + 2 + 2 = 36 matches the caps.
     */
    private Node wrapWithFrame(final Action2 action, final Node node, final String innerColor, final String outerColor) {
        HBox wrapper = new HBox();
        HBox left = new HBox();
        StageControls.setPaneSize(left, 24, 36);
        left.setStyle("-fx-background-color: linear-gradient(to bottom, " + innerColor + ", " + outerColor + ");" +
                "-fx-background-radius: 16 0 0 16;");

        HBox right = new HBox();
        StageControls.setPaneSize(right, 24, 36);
        right.setStyle("-fx-background-color: linear-gradient(to bottom, " + innerColor + ", " + outerColor + ");" +
                "-fx-background-radius: 0 16 16 0;");

        HBox center = new HBox();
        String style = "-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);" +
                "-fx-min-height: 32px;" +
                "-fx-max-height: 32px;";
        HBox.setMargin(center, new Insets(2, 0, 2, 0));
        center.setStyle(style);
        center.setPadding(new Insets(0, 10, 0, 10));

        center.getChildren().add(node);

        // The order left, center, right gives the pill shape: the left cap rounds the left corners
        // and the right cap the right ones.
        wrapper.getChildren().addAll(left, center, right);
        return wrapper;
    }

}
