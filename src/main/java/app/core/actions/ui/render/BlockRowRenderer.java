/*
 * Builds the JavaFX nodes for one row of an action list and restyles the controls each action
 * supplies. buildRow places an icon block from buildIcon, a body strip from buildBody (or a grey
 * disabled tab) and an optional toolbar panel from wrapContent side by side in one HBox. buildBody
 * takes the nodes from the action's getNodes and moves them into a strip, styling them by action
 * type, either directly or through recursive helpers that walk nested panes and push the fixed
 * input and panel colours into text fields, combo boxes, buttons, colour pickers and the app's
 * custom input controls. buildColorBar draws one indent column per theme id of a sorted entry,
 * with heights bound to the row body. buildFooter returns a thin rounded bar, which buildIcon also
 * returns for spacer actions.
 */
package app.core.actions.ui.render;

import app.action.writetofile.EndFileIfAction;
import app.action.writetofile.IfFileAction;
import app.http.action.HttpDeleteAction;
import app.http.action.HttpGetAction;
import app.http.action.HttpPatchAction;
import app.http.action.HttpPostAction;
import app.http.action.HttpPutAction;
import app.action.input.HoldKeyPressEndAction;
import app.action.input.MouseClickAction;
import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.actions.LogicElseAction;
import app.actions.LogicIfEndAction;
import app.actions.LogicRepeatAmountAction;
import app.actions.LogicRepeatAmountEndAction;
import app.actions.TimerAction;
import app.action.handlers.ChangeButtonVisualsAction;
import app.action.handlers.CommentAction;
import app.actions3.ActivateWindowAction;
import app.actions3.CloseApplicationAction;
import app.actions3.ClipboardToValueAction;
import app.actions3.CopyFileToClipboardAction;
import app.actions3.CopyImageToClipboardAction;
import app.actions3.LockWindowsAction;
import app.actions3.SetClipboardContentAction;
import app.actions3.ShutdownWindowsAction;
import app.actions2.OpenFolderAction;
import app.actions2.PowerShellScriptAction;
import app.core.context.ActionContext;
import app.core.model4.SortState;
import app.core.ui.DropdownField;
import app.core.ui.TagBar;
import app.core.ui.TemplateEditor;
import app.core.ui.NumericSpinner;
import app.core.ui.InputRow;
import app.core.ui.ToggleSwitch;
import app.core.ui.InlineTextArea;
import app.core.ui.StyledField;
import app.core.ui.OptionsField;
import app.core.ui.PickerField;
import app.core.actions.ActionBuilder;
import app.core.actions.ActionTable;
import app.core.actions.Action2;
import app.core.actions.SpacerAction;
import app.plugin.Plugin;
import app.plugin.PluginAction;
import app.plugin.PluginManager;
import app.util.ImageCache;
import app.util.StageControls;

import java.io.File;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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
 * Row renderer whose only fields are final sizes and colour strings, so nothing is carried between
 * calls; every method builds or restyles nodes from its arguments alone.
 */
public class BlockRowRenderer extends RowRendererBase {

    /**
     * Width in pixels of each indent column in buildColorBar. It also sets the right padding of
     * body strips as max(0, 40 - 42) = 0, so that padding stays 0 until this value goes above 42.
     */
    private final int indentWidth = 40;
    /**
     * Fixed min and max height of the toolbar panel made by wrapContent.
     */
    private final int rowHeight = 50;
    /**
     * Width of the dark vertical bar drawn inside each indent column.
     */
    private final int barWidth = 4;
    private final int barGap = 12;
    /**
     * Background of ordinary body strips and toolbar panels, and the second colour handed to every
     * custom control's setColors.
     */
    private final String panelColor = "#252525";
    /**
     * Fill for text fields, combo boxes, buttons and colour pickers, and the first colour handed
     * to every custom control's setColors.
     */
    private final String inputColor = "#343434";
    /**
     * Colour of the indent bars and the first icon colour buildRow passes for enabled rows.
     */
    private final String darkColor = "#1f1f1f";
    /**
     * Top and bottom margin of every row, applied when the row sits in an HBox parent.
     */
    private final int rowMargin = 3;
    /**
     * Minimum height of body strips and icon blocks, and of the labels styled with it.
     */
    private final int blockHeight = 44;

    /**
     * Returns an HBox holding one fixed-width column per theme id of the entry at index, or an
     * empty HBox when the list is null or empty; index must be valid for the list or get throws.
     * Example: theme ids [3, 5] give two columns of 40px, 80px in all, each holding a 4px dark
     * bar.
     */
    @Override
    public HBox buildColorBar(ArrayList<SortState> sortedActions, int index, HBox body, Action2 before, Action2 action, Action2 after) {
        HBox middle = new HBox();
        if (sortedActions==null || sortedActions.size()<1) {
            return middle;
        }
        // Counts columns from 1, so counter == barIds.size() is true only for the last, innermost
        // column.
        int counter=0;
        ArrayList<Integer> barIds = sortedActions.get(index).getThemeIds();
        for (int i : barIds) {
            counter++;
            StackPane sPane = new StackPane();
            sPane.setPrefWidth(indentWidth);
            sPane.setMaxWidth(indentWidth);
            sPane.setMinWidth(indentWidth);
            middle.getChildren().add(sPane);
            HBox bar = new HBox();
            sPane.getChildren().add(bar);

            String baseColor = darkColor; // base color for the bar
            bar.setStyle("-fx-background-color: "+baseColor+";");

            bar.setPrefWidth(barWidth);
            bar.setMaxWidth(barWidth);
            bar.setMinWidth(barWidth);


            // Only on the innermost column, and only when the next action closes a block (else,
            // end-if, file end-if, repeat end or hold-key end), is the bar's max height bound to
            // its column's height; every other bar just gets a zero margin in the StackPane.
            if (after!=null && counter== barIds.size() && (after instanceof LogicElseAction ||
                    after instanceof LogicIfEndAction ||
                    after instanceof EndFileIfAction ||
                    after instanceof LogicRepeatAmountEndAction ||
                    after instanceof HoldKeyPressEndAction)) {
                bar.maxHeightProperty().bind(sPane.heightProperty());
            } else {
                StackPane.setMargin(bar, new Insets(0,0,0,0));
            }
            // Binding min, max and pref height to the body keeps each column exactly as tall as
            // the body, also when the body grows later; body must not be null here.
            sPane.minHeightProperty().bind(body.heightProperty());
            sPane.maxHeightProperty().bind(body.heightProperty());
            sPane.prefHeightProperty().bind(body.heightProperty());
        }
        return middle;
    }
    /**
     * Adds children in a fixed order: icon block, then body or disabled tab, then toolbar panel.
     * Comment, file-if and file end-if actions get no icon. When buildBody returns null the row
     * keeps only its icon, and the toolbar is skipped too, because it is handled inside the body
     * check.
     */
    @Override
    public HBox buildRow(Action2 action, String mainColor, String darkerColor, ActionTable actionTable, ActionContext context) {
        HBox row = new HBox();
        HBox.setMargin(row, new Insets(rowMargin, 0,rowMargin,0));
        if (action instanceof CommentAction || action instanceof IfFileAction || action instanceof EndFileIfAction) {

        } else {
            // Disabled rows pass the same grey for both icon colours, so the icon block loses its
            // normal dark and panel colours.
            if (action.isDisabled()) {
                row.getChildren().add(buildIcon(action,"#454545","#454545"));
            } else {
                row.getChildren().add(buildIcon(action,darkColor,panelColor));
            }

        }
        HBox body = buildBody(action,mainColor,darkerColor, context);
        if (body != null) {
            // A disabled row shows the tab instead of the body; the body is still built first,
            // because the tab's text is read from it.
            if (action.isDisabled()) {
                row.getChildren().add(buildSideTab(body,action));
            } else {
                row.getChildren().add(body);
            }

            // The wrapped panel, not the raw toolbar node, is given to setWidget, and hideWidget
            // is called only after that panel is in the row and has its 10px left margin.
            Node toolbarNode = action.getToolbarNode();
            if (toolbarNode!=null) {
                toolbarNode = wrapContent(action,toolbarNode,mainColor,darkerColor);
                action.setWidget(toolbarNode);
                row.getChildren().add(toolbarNode);
                HBox.setMargin(toolbarNode, new Insets(0,0,0,10));
                action.hideWidget();
            }
        }
        return row;
    }

    /**
     * Builds the grey tab that replaces the body of a disabled row; the toolbar parameter actually
     * receives the body, whose text ActionBuilder.getNodeText turns into the label. Only counter
     * actions get a rounded bottom-left corner; the other branches all give the same radius.
     */
    private Node buildSideTab(Node toolbar,Action2 action) {
        HBox tab = new HBox();
        String style = "-fx-background-color: #454545;-fx-min-height: 36px;";
        if (Action2.isEventCapable(action)) {
            style = style + "-fx-background-radius: 0 5 5 0;";
        } else if (Action2.isConditionAction(action)) {
            style = style + "-fx-background-radius: 0 5 5 0;";
        } else if (Action2.isCounterAction(action)) {
            style = style + "-fx-background-radius: 0 5 5 5;";
        } else {
            style = style + "-fx-background-radius: 0 5 5 0;";
        }
        tab.setStyle(style);
        // General case: the body text is appended right after "[ DISABLED ] -", so a body reading
        // "Wait 5s" yields "[ DISABLED ] -Wait 5s".
        String text = "[ DISABLED ] -"+ActionBuilder.getNodeText(toolbar);

        // Plugin actions are labelled from the plugin's name and the action's name instead; when
        // the id finds no plugin, the fixed words "Plugin Action" take the plugin name's place.
        if (action instanceof PluginAction) {
            Plugin plugin = PluginManager.getInstance().getPluginById(((PluginAction)action).getPluginId());
            if (plugin!=null) {
                text = "[ DISABLED ] - "+plugin.getName()+" - "+((PluginAction)action).getName();
            } else {
                text = "[ DISABLED ] - Plugin Action - "+((PluginAction)action).getName();
            }
        }

        Label disabledLabel = new Label(text);
        disabledLabel.setStyle("-fx-text-fill: #ffffff;");
        // The 18px top margin pushes the label down inside the 36px-minimum tab.
        HBox.setMargin(disabledLabel, new Insets(18,10,0,10));
        tab.getChildren().add(disabledLabel);
        return tab;
    }

    /**
     * Puts the toolbar in an HBox with panelColor background, height fixed at rowHeight (50px) and
     * all four corners rounded by 5.
     */
    private Node wrapContent(Action2 action,Node toolbar,String mainColor,String darkerColor) {
        HBox panel = new HBox();
        String style = "";

        style = "-fx-background-color: " + panelColor+ ";-fx-min-height: " + rowHeight + "px;-fx-max-height: " + rowHeight + "px;-fx-background-radius: 5 5 5 5;";

        HBox.setMargin(panel, new Insets(0,0,0,0));
        panel.setStyle(style);
        // 7px top and 10px side padding, with no bottom padding, inside the fixed 50px height.
        panel.setPadding(new Insets(7,10,0,10));
        panel.getChildren().add(toolbar);
        return panel;
    }

    /**
     * Returns null when the action gives no nodes or is a spacer, and buildRow then shows no body
     * or toolbar. Otherwise it picks one branch by action type (comment, HTTP, extended if,
     * change-button-visuals, or the general one), styles the nodes and adds them to the strip.
     * Adding a node to the strip detaches it from any earlier JavaFX parent. getNodes must not
     * return null.
     */
    private HBox buildBody(Action2 action, String mainColor, String darkerColor, ActionContext context) {
        int firstIndex = 0;
        ArrayList<Node> rawNodes = action.getNodes(context);

        if (rawNodes.size()<1) {
            return null;
        }

        // getNodes has already run before this spacer check, so spacer actions still build their
        // nodes before null is returned.
        if (action instanceof SpacerAction) {
            return null;
        }

        // For these four types the first supplied node is a header: the extended-if branch hides
        // its label and the general branch leaves the node out.
        if (action instanceof IfStatementAction ||
                action instanceof LogicElseAction ||
                action instanceof ExtendedIfStatement ||
                action instanceof LogicIfEndAction) {
            firstIndex = 1;
        }

        HBox strip = new HBox();
        String style = "-fx-min-height: "+( blockHeight ) +"px;";

        // Right padding is max(0, 40 - 42) = 0 in every branch; only the left padding differs: 10
        // for if, 18 for file if and file end-if, 0 for the rest.
        if (action instanceof IfStatementAction) {
            strip.setPadding(new Insets(3,Math.max(0,indentWidth-42),3,10));
        } else if (action instanceof IfFileAction || action instanceof EndFileIfAction) {
            strip.setPadding(new Insets(3,Math.max(0,indentWidth-42),3,18));
        } else if (action instanceof ExtendedIfStatement) {
            strip.setPadding(new Insets(3,Math.max(0,indentWidth-42),3,0));
        } else {
            strip.setPadding(new Insets(3,Math.max(0,indentWidth-42),3,0));
        }

        // Picks the strip background: dark with right corners rounded for ifs, repeats and events;
        // dark with left corners rounded for file if/end-if; transparent for comments; panelColor
        // with right corners rounded for all others.
        if (action instanceof IfStatementAction ||
                action instanceof ExtendedIfStatement ||
                action instanceof LogicRepeatAmountEndAction ||
                action instanceof LogicRepeatAmountAction ||
                action.isEvent()) {
            style = style + "-fx-background-color:#1f1f1f;-fx-background-radius: 0 5 5 0;";
        } else if (action instanceof IfFileAction || action instanceof EndFileIfAction) {
            style = style + "-fx-background-color:#1f1f1f;-fx-background-radius: 5 0 0 5;";
        } else if (action instanceof CommentAction) {
             style = style + "-fx-background-color:transparent;";
        } else {
            style = style + "-fx-background-color:"+panelColor+";-fx-background-radius: 0 5 5 0;";
        }
        // Comment branch: only VBox nodes are added to the strip, so nodes of any other type are
        // left out. Inside each VBox, labels become grey header tabs rounded on top, and text
        // areas become bodies rounded at the bottom.
        if (action instanceof CommentAction) {
            for (Node n : rawNodes) {
                if (n instanceof VBox vb) {
                    vb.setStyle("-fx-padding: 0 0 0 0;");
                    vb.setPadding(new Insets(0, 0, 0, 0));
                    // The 20px top margin moves the comment block down inside the strip.
                    HBox.setMargin(n, new Insets(20, 0, 0, 0));
                    Node lastApplicable = null;
                    for (Node child : vb.getChildren()) {
                        if (child instanceof Label) {
                            // Appended to the label's own inline style, so these values come after
                            // any same properties already set there.
                            child.setStyle(child.getStyle() + "-fx-text-fill: #6d6d6d;-fx-background-radius: 5px 5px 0px 0px;-fx-font-size: 12px;-fx-background-color: #393939;-fx-padding: 0px 0px 0px 18px;");
                            VBox.setMargin(child, new Insets(0, 0, 0, 0));
                            lastApplicable = child;
                        } else if (child instanceof TextArea) {
                            TextArea t = ((TextArea) child);
                            t.setStyle("-fx-text-fill: #e3e3e3;-fx-background-color: #353535;-fx-background-radius: 0px 0px 5px 5px;-fx-padding: 6px 10px 4px 20px;-fx-font-size: 14px;");
                            // Binds the latest label's width to each text area that follows it,
                            // and lastApplicable is never reset. Example: children [Label A,
                            // TextArea X, TextArea Y] bind A to X, then rebind A to Y, since bind
                            // replaces the earlier binding.
                            if (lastApplicable != null) {
                                ((Label) lastApplicable).prefWidthProperty().bind(t.widthProperty());
                            }
                        }

                    }
                    strip.getChildren().add(n);
                }
            }
        } else if (action instanceof HttpGetAction||
                action instanceof HttpPostAction||
                action instanceof HttpPatchAction||
                action instanceof HttpDeleteAction||
                action instanceof HttpPutAction) {
            for (Node n : rawNodes) {
                if (n instanceof Label) {
                    n.setStyle("-fx-text-fill: #d4d4d4;-fx-min-height: "+blockHeight+"px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;");
                    HBox.setMargin(n, new Insets(0,12,0,0));
                } else if (n instanceof VBox) {
                    // 4px top margin, 20px right and 6px left around each VBox block.
                    HBox.setMargin(n, new Insets(4,20,0,6));
                    for (Node child : ((VBox) n).getChildren()) {
                        if (child instanceof HBox) {
                            for (Node inner : ((HBox) child).getChildren()) {
                                if (inner instanceof Label) {
                                    // This style is set on the outer VBox n, not on inner. When the
                                    // nested children mix labels and texts, the last one visited
                                    // decides which of the two styles n keeps.
                                    n.setStyle("-fx-text-fill: #d4d4d4;-fx-min-height: "+blockHeight+"px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;-fx-font-weight: bold;");
                                } else if (inner instanceof Text) {
                                    n.setStyle("-fx-text-fill: #d4d4d4;-fx-min-height: "+blockHeight+"px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;");
                                }
                            }
                        }
                    }
                }
                strip.getChildren().add(n);
            }
        } else if (action instanceof ExtendedIfStatement) {
            styleLabels(rawNodes, "-fx-text-fill: #d4d4d4;-fx-min-height: "+blockHeight+"px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;");
            // An empty style clears the inline style of every StackPane at any depth, and each
            // gets a 12px right margin.
            styleStackPanes(rawNodes,"");
            styleComboBoxes(rawNodes);
            styleEmbeddedControls(rawNodes);
            styleByUserData(rawNodes,255,"-fx-background-color: transparent; -fx-pref-height: "+blockHeight+"px;");

            // position counts from 1, so position == 1 picks out the header node set aside by firstIndex.
            int position = 0;
            for (Node n : rawNodes) {
                position++;
                if (firstIndex==1 && position == 1) {
                    if (n!=null) {
                        if (n instanceof VBox) {
                            // The header must be a VBox with at least one child, and a first-child
                            // HBox must have at least one child, otherwise get(0) throws
                            // IndexOutOfBoundsException.
                            Node headerRow = ((VBox) n).getChildren().get(0);
                            if (headerRow!=null && headerRow instanceof HBox) {
                                Node headerLabel = ((HBox) headerRow).getChildren().get(0);
                                if (headerLabel!=null && headerLabel instanceof Label) {
                                    ((Label) headerLabel).setVisible(false);
                                    ((Label) headerLabel).setMaxWidth(0);
                                    ((Label) headerLabel).setMinWidth(0);
                                    ((Label) headerLabel).setPrefWidth(0);
                                    // The header label is hidden and collapsed to zero width with
                                    // no margin, so it takes no space; its node is still added to
                                    // the strip below.
                                    HBox.setMargin(headerLabel, new Insets(0, 0, 0, 0));
                                }
                            }
                        }

                    }

                }
                strip.getChildren().add(n);
            }
        } else if (action instanceof ChangeButtonVisualsAction) {
            for (Node n : rawNodes) {
                if (n instanceof VBox) {
                    ArrayList<Node> toRemove = new ArrayList<>();
                    for (int i = 0; i < ((VBox) n).getChildren().size(); i++) {
                        Node child =  ((VBox) n).getChildren().get(i);
                        toRemove.add(child);
                        if (child instanceof BorderPane) {

                            ((BorderPane)child).setPadding(new Insets(0,20,0,0));

                        } else if (child instanceof Label) {
                            // ip false gives the label 20px right padding and no left indentation.
                            styleWideLabel(child,action,false);
                        } else if (child instanceof HBox) {
                            styleChildren(child,mainColor,darkerColor,action);
                            ((HBox)child).setPadding(new Insets(0,0,0,0));
                            VBox.setMargin(child, new Insets(0, 0, 0, 0));
                        }
                    }
                }
                strip.getChildren().add(n);
            }

        } else {
            // General branch: styles each node by its type and adds it to the strip, except the
            // header node of if, else, extended-if and end-if actions.
            int position = 0;
            for (Node n : rawNodes) {

                position++;
                if (firstIndex==1 && position == 1) {
                    // A header-only row returns null from inside the loop, before strip gets its
                    // style, so buildRow shows no body or toolbar for it.
                    if (rawNodes.size() == 1) {
                        return null;
                    }
                    // Skipping the header with continue leaves it out of the strip, while later
                    // nodes are still styled and added.
                    continue;
                }
                if (n instanceof Label) {
                    n.setStyle("-fx-text-fill: #d4d4d4;-fx-min-height: "+blockHeight+"px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;");
                    HBox.setMargin(n, new Insets(0,12,0,0));
                } else if (n instanceof TextFlow tx) {
                    // 6px top padding plus a 6px top margin line the flow's text up with the 44px
                    // labels beside it.
                    tx.setPadding(new Insets(6,0,0,0));
                    HBox.setMargin(n, new Insets(6,12,0,0));
                } else if (n instanceof VBox) {
                    n.setStyle("-fx-background-color: transparent;");
                    ArrayList<Node> toRemove = new ArrayList<>();
                    for (int i = 0; i < ((VBox) n).getChildren().size(); i++) {
                        Node child =  ((VBox) n).getChildren().get(i);
                        toRemove.add(child);
                        if (child instanceof Label) {
                            // Labels directly in a VBox get the wide style with ip false: 20px
                            // right padding and no plugin indentation.
                            styleWideLabel(child,action,false);
                        } else if (child instanceof HBox) {
                            // HBox rows in a VBox go through styleHBoxChildren, which passes ip
                            // true, so plugin line indentation applies to their labels.
                            styleHBoxChildren(child,mainColor,darkerColor,action);
                        } else if (child instanceof CheckBox) {
                            // The 3px top and 4px bottom margin is set on the outer VBox n, not on
                            // the checkbox, and takes effect once n is added to the strip HBox.
                            HBox.setMargin(n, new Insets(3,0,4,0));
                            child.setStyle("-fx-background-color: transparent;");
                            ((CheckBox)child).setPadding(new Insets(2,20,0,0));
                        }
                    }
                } else if (n instanceof TagBar) {
                    ((TagBar)n).setColors(inputColor,panelColor);
                } else if (n instanceof TemplateEditor) {
                    ((TemplateEditor)n).setColors(inputColor,panelColor);
                } else if (n instanceof InputRow) {
                    ((InputRow)n).setColors(inputColor,panelColor);
                } else if (n instanceof StackPane) {

                    // StackPanes lose their inline style and get a 12px right margin; then every
                    // direct child is styled by type, unlike styleStackPane, which looks only at
                    // the first child.
                    n.setStyle("");
                    HBox.setMargin(n, new Insets(0,12,0,0));

                    for (Node inner : ((StackPane)n).getChildren()) {
                        if (inner instanceof TextField) {
                            ((TextField)inner).setStyle("-fx-text-fill: #ffffff;-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;-fx-min-width: 40px;" +
                                    "\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
                        } else if (inner instanceof ComboBox) {
                            ((ComboBox)inner).setStyle("-fx-text-fill: #ffffff;-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;" +
                                    "\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;-fx-min-width: 40px;-fx-font-size: 13px;");
                        } else if (inner instanceof ColorPicker) {
                            ((ColorPicker)inner).setStyle("-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;");
                        } else if (inner instanceof InlineTextArea ) {
                            ((InlineTextArea)inner).setColors(inputColor,panelColor);
                        } else if (inner instanceof DropdownField ) {
                            ((DropdownField)inner).setColors(inputColor,panelColor);
                        } else if (inner instanceof OptionsField ) {
                            ((OptionsField)inner).setColors(inputColor,panelColor);
                        } else if (inner instanceof TagBar) {
                            ((TagBar)inner).setColors(inputColor,panelColor);
                        } else if (inner instanceof TemplateEditor) {
                            ((TemplateEditor)inner).setColors(inputColor,panelColor);
                        } else if (inner instanceof  PickerField) {
                            ((PickerField)inner).setColors(inputColor,panelColor);
                        } else if (inner instanceof StyledField) {
                            ((StyledField)inner).setColors(inputColor,panelColor);
                        } else if (inner instanceof NumericSpinner) {
                            ((NumericSpinner)inner).setColors(inputColor,panelColor);
                        } else if (inner instanceof InputRow) {
                            ((InputRow)inner).setColors(inputColor,panelColor);
                        }

                    }
                } else if (n instanceof HBox) {
                    // HBox nodes lose their inline style; only their direct Text children get a
                    // 6px top margin, which lines the text up with the labels.
                    n.setStyle("");
                    HBox.setMargin(n, new Insets(0,12,0,0));
                    ArrayList<Node> toRemove = new ArrayList<>();
                    for (Node child :((HBox) n).getChildren()) {
                        toRemove.add(child);
                        if (child instanceof Text) {
                            HBox.setMargin(child, new Insets(6,12,0,0));
                        }
                    }
                } else{
                    // Any other node type loses its inline style and gets the usual 12px right
                    // margin.
                    n.setStyle("");
                    HBox.setMargin(n, new Insets(0,12,0,0));
                }
                strip.getChildren().add(n);
            }
            if (action instanceof ChangeButtonVisualsAction) {
                styleEmbeddedControls(rawNodes);
                styleComboBoxes(rawNodes);
                styleColorPickers(rawNodes);
            }
        }

        // Set after all branches, so this strip style always wins over anything set on strip earlier.
        strip.setStyle(style);
        return strip;
    }
    /**
     * Styles the HBox rows of change-button-visuals VBoxes: the row is fixed at 32px high, labels
     * get the 200px narrow style with plugin indentation, and buttons, whether direct or nested
     * under a child HBox, get the button style. The branches run in order, so a child matching an
     * earlier instanceof never reaches a later one.
     */
    private void styleChildren(Node node, String mainColor, String darkerColor,Action2 action) {
        if (node instanceof HBox) {
            node.setStyle("-fx-max-height: 32px;-fx-min-height: 32px;-fx-pref-height: 32px;");
            for (int i = 0; i < ((HBox)node).getChildren().size(); i++) {
                Node child =  ((HBox)node).getChildren().get(i);
                if (child instanceof StackPane) {
                    styleStackPane(child,mainColor,darkerColor);
                } else if (child instanceof Label) {
                    styleLabel(child, action, true);
                } else if (child instanceof  TextField) {
                    styleTextField(child,mainColor,darkerColor);
                } else if (child instanceof ComboBox) {
                    styleComboBox(child,mainColor,darkerColor);
                } else if (child instanceof Label) {
                    styleWideLabel(child,null,false);
                } else if (child instanceof InlineTextArea ) {
                    ((InlineTextArea)child).setColors(inputColor,panelColor);
                } else if (child instanceof DropdownField ) {
                    ((DropdownField)child).setColors(inputColor,panelColor);
                } else if (child instanceof StyledField) {
                    ((StyledField)child).setColors(inputColor,panelColor);
                } else if (child instanceof NumericSpinner) {
                    ((NumericSpinner)child).setColors(inputColor,panelColor);
                } else if (child instanceof TextField) {
                    ((TextField)child).setStyle("-fx-text-fill: #ffffff;-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;-fx-min-width: 40px;" +
                            "\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
                } else if (child instanceof TagBar ) {
                    ((TagBar)child).setColors(inputColor,panelColor);
                } else if (child instanceof TemplateEditor) {
                    ((TemplateEditor)child).setColors(inputColor,panelColor);
                } else if (child instanceof InputRow) {
                    ((InputRow)child).setColors(inputColor,panelColor);
                } else if (child instanceof ColorPicker) {
                    ((ColorPicker)child).setStyle("-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;");
                } else if (child instanceof InlineTextArea) {
                } else if (child instanceof ToggleSwitch) {

                } else if (child instanceof Button) {
                    // A lone button is wrapped in a list, since styleButtons only takes lists.
                    ArrayList<Node> toStyle = new ArrayList<>();
                    toStyle.add(child);
                    styleButtons(toStyle);
                } else if (child instanceof HBox) {
                    ArrayList<Node> toStyle = new ArrayList<>();
                    // Only buttons found below a nested HBox are styled; no other control inside
                    // it is touched here.
                    for (int x = 0; x < ((Pane)child).getChildren().size(); x++) {
                        toStyle.add(((Pane)child).getChildren().get(x));
                    }
                    styleButtons(toStyle);
                }
            }
        }
    }
    /**
     * Depth-first walk that gives every Button a fixed input style and a 12px right margin. It
     * only descends into Pane subclasses (HBox, VBox, StackPane, BorderPane), so controls such as
     * combo boxes are never searched inside; each level's children are copied into a new list
     * before the recursive call.
     */
    private void styleButtons(ArrayList<Node> toSearch) {
        String style = "-fx-text-fill: #ffffff;-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;" +
                "\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;-fx-min-width: 40px;-fx-font-size: 13px;";

        for (Node n : toSearch) {
            if (n instanceof Button) {
                ((Button)n).setStyle(style);
                HBox.setMargin(n, new Insets(0,12,0,0));
            }
            if (n instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int i = 0; i < ((Pane)n).getChildren().size(); i++) {
                    children.add(((Pane)n).getChildren().get(i));
                }
                styleButtons(children);
            }
        }
    }
    /**
     * Styles the HBox rows found in VBoxes of the general branch: the row becomes transparent, and
     * its labels get the wide style with ip true. Example: a plugin action with line indentation
     * 24 gives its labels "-fx-padding: 0px 0px 0px 24px;".
     */
    private void styleHBoxChildren(Node node, String mainColor, String darkerColor,Action2 action) {
        if (node instanceof HBox) {
            node.setStyle("-fx-background-color: transparent;");
            ArrayList<Node> toRemove = new ArrayList<>();
            for (int i = 0; i < ((Pane)node).getChildren().size(); i++) {
                Node child =  ((Pane)node).getChildren().get(i);
                if (child instanceof StackPane) {
                    styleStackPane(child,mainColor,darkerColor);
                } else if (child instanceof Label) {
                    styleWideLabel(child,action,true);
                } else if (child instanceof TextField) {
                    ((TextField)child).setStyle("-fx-text-fill: #ffffff;-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;-fx-min-width: 40px;" +
                            "\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
                } else if (child instanceof TagBar) {
                    ((TagBar)child).setColors(inputColor,panelColor);
                } else if (child instanceof TemplateEditor) {
                    ((TemplateEditor)child).setColors(inputColor,panelColor);
                } else if (child instanceof InputRow) {
                    ((InputRow)child).setColors(inputColor,panelColor);
                } else if (child instanceof ColorPicker) {
                    ((ColorPicker)child).setStyle("-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;");
                }
            }
        }
    }

    /**
     * Appends a transparent background and zero padding, then styles only the first child by type,
     * so any later children are left as they are. The pane's margin is set whether or not it has
     * children.
     */
    private void styleStackPane(Node n, String mainColor, String darkerColor) {
        if (n instanceof StackPane) {
            n.setStyle(n.getStyle()+"-fx-background-color: transparent;-fx-padding: 0px;");
            if (((StackPane)n).getChildren().size()>0) {
                Node firstChild = ((StackPane)n).getChildren().get(0);
                if (firstChild instanceof  TextField) {
                    styleTextField(firstChild,mainColor,darkerColor);
                } else if (firstChild instanceof ComboBox) {
                    styleComboBox(firstChild,mainColor,darkerColor);
                } else if (firstChild instanceof Label) {
                    styleWideLabel(firstChild,null,false);
                } else if (firstChild instanceof InlineTextArea ) {
                    ((InlineTextArea)firstChild).setColors(inputColor,panelColor);
                } else if (firstChild instanceof DropdownField ) {
                    ((DropdownField)firstChild).setColors(inputColor,panelColor);
                } else if (firstChild instanceof OptionsField ) {
                    ((OptionsField)firstChild).setColors(inputColor,panelColor);
                } else if (firstChild instanceof TagBar) {
                    ((TagBar)firstChild).setColors(inputColor,panelColor);
                } else if (firstChild instanceof TemplateEditor) {
                    ((TemplateEditor)firstChild).setColors(inputColor,panelColor);
                } else if (firstChild instanceof  PickerField) {
                    ((PickerField)firstChild).setColors(inputColor,panelColor);
                } else if (firstChild instanceof StyledField) {
                    ((StyledField)firstChild).setColors(inputColor,panelColor);
                } else if (firstChild instanceof NumericSpinner) {
                    ((NumericSpinner)firstChild).setColors(inputColor,panelColor);
                } else if (firstChild instanceof InputRow) {
                    ((InputRow)firstChild).setColors(inputColor,panelColor);
                } else if (firstChild instanceof ColorPicker) {
                    ((ColorPicker)firstChild).setStyle("-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;");
                }
            }
            HBox.setMargin(n, new Insets(0,12,0,0));
        }
    }

    /**
     * Gives the combo box the shared input style and a 12px right margin; the two colour arguments
     * do not change the result.
     */
    private void styleComboBox(Node n, String mainColor, String darkerColor) {
        ((ComboBox)n).setStyle("-fx-text-fill: #ffffff;-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;" +
                "\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;-fx-min-width: 40px;-fx-font-size: 13px;");
        HBox.setMargin(n, new Insets(0,12,0,0));
    }

    /**
     * Same input look as combo boxes but with no margin, so any margin the caller set on the field
     * stays.
     */
    private void styleTextField(Node n, String mainColor, String darkerColor) {
        ((TextField)n).setStyle("-fx-text-fill: #ffffff;-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;-fx-min-width: 40px;" +
                "-fx-pref-height: 26px;-fx-min-height: 26px;-fx-max-height: 26px;-fx-font-size: 13px;");
    }

    /**
     * Builds the padding from ip. With ip true the right side is 0 and the left is the plugin's
     * line indentation when that is 0 or more, otherwise 0; with ip false it is 20px right and 0
     * left. Example: ip false gives "-fx-padding: 0px 20px 0px 0px;". The new rules are appended
     * to the existing style, with a 28px minimum height and a 200px preferred width.
     */
    private void styleLabel(Node n, Action2 action,boolean ip) {
        String xstyle = n.getStyle();
        String padding = "0px;";
        String spadding = "0px";
        if (ip) {
            if (action!=null && action instanceof PluginAction pluginAction && pluginAction.getLineIndentation()>-1) {
                padding = pluginAction.getLineIndentation() +"px;";
            }
        } else {
            spadding = "20px";
        }
        n.setStyle(xstyle + "-fx-text-fill: #ffffff;" +
                "-fx-min-height: 28px;-fx-font-family: 'Roboto', Arial, sans-serif;"+
                "-fx-background-color: transparent;" +
                "-fx-font-size: 13px;" +
                "-fx-background-radius: 0px;"+
                "-fx-pref-width: 200px;"+
                "-fx-padding: 0px "+spadding+" 0px "+padding);
        HBox.setMargin(n, new Insets(0,12,0,0));
    }

    /**
     * Same padding rules as styleLabel, but the minimum height is blockHeight (44px) and there is
     * no preferred width. Example: ip true with indentation -1 leaves the left padding at "0px;".
     */
    private void styleWideLabel(Node n, Action2 action,boolean ip) {
        String xstyle = n.getStyle();
        String padding = "0px;";
        String spadding = "0px";
        if (ip) {
            if (action!=null && action instanceof PluginAction pluginAction && pluginAction.getLineIndentation()>-1) {
                padding = pluginAction.getLineIndentation() +"px;";
            }
        } else {
            spadding = "20px";
        }
        n.setStyle(xstyle + "-fx-text-fill: #ffffff;" +
                "-fx-min-height: "+blockHeight+"px;-fx-font-family: 'Roboto', Arial, sans-serif;"+
                "-fx-background-color: transparent;" +
                "-fx-font-size: 13px;" +
                "-fx-background-radius: 0px;"+
                "-fx-padding: 0px "+spadding+" 0px "+padding);
        HBox.setMargin(n, new Insets(0,12,0,0));
    }

    /**
     * Recursively replaces the style of every node whose user data equals the given value. A
     * matching Pane is still searched, so its children can match too. Any non-null user data must
     * be an Integer, or the cast throws ClassCastException.
     */
    private void styleByUserData(ArrayList<Node> toSearch, int userData, String style) {
        for (Node n : toSearch) {
            if (n.getUserData()!=null && ((int)n.getUserData())==userData) {
                  n.setStyle(style);
            }
            if (n instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int i = 0; i < ((Pane)n).getChildren().size(); i++) {
                    children.add(((Pane)n).getChildren().get(i));
                }
                styleByUserData(children,userData,style);
            }
        }
    }


    /**
     * Recursively calls setColors(inputColor, panelColor) on each custom input control it finds. A
     * control that is also a Pane has its children searched as well.
     */
    private void styleEmbeddedControls(ArrayList<Node> toSearch) {
        for (Node n : toSearch) {
            if (n instanceof InlineTextArea ) {
                ((InlineTextArea)n).setColors(inputColor,panelColor);
            } else if (n instanceof DropdownField ) {
                ((DropdownField)n).setColors(inputColor,panelColor);
            } else if (n instanceof OptionsField ) {
                ((OptionsField)n).setColors(inputColor,panelColor);
            } else if (n instanceof TagBar) {
                ((TagBar)n).setColors(inputColor,panelColor);
            } else if (n instanceof  TemplateEditor) {
                ((TemplateEditor)n).setColors(inputColor,panelColor);
            } else if (n instanceof  PickerField) {
                ((PickerField)n).setColors(inputColor,panelColor);
            } else if (n instanceof StyledField) {
                ((StyledField)n).setColors(inputColor,panelColor);
            } else if (n instanceof NumericSpinner) {
                ((NumericSpinner)n).setColors(inputColor,panelColor);
            } else if (n instanceof InputRow) {
                ((InputRow)n).setColors(inputColor,panelColor);
            }
            if (n instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int i = 0; i < ((Pane)n).getChildren().size(); i++) {
                    children.add(((Pane)n).getChildren().get(i));
                }
                styleEmbeddedControls(children);
            }
        }
    }

    /**
     * Recursively gives every ComboBox under Pane nodes the shared input style and a 12px right
     * margin.
     */
    private void styleComboBoxes(ArrayList<Node> toSearch) {
        String style = "-fx-text-fill: #ffffff;-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;" +
                "\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;-fx-min-width: 40px;-fx-font-size: 13px;";

        for (Node n : toSearch) {
            if (n instanceof ComboBox) {
                ((ComboBox)n).setStyle(style);
                HBox.setMargin(n, new Insets(0,12,0,0));
            }
            if (n instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int i = 0; i < ((Pane)n).getChildren().size(); i++) {
                    children.add(((Pane)n).getChildren().get(i));
                }
                styleComboBoxes(children);
            }
        }
    }
    /**
     * Recursively gives every ColorPicker under Pane nodes the shared picker style and a 12px
     * right margin.
     */
    private void styleColorPickers(ArrayList<Node> toSearch) {
        String style = "-fx-background-color: "+inputColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;";

        for (Node n : toSearch) {
            if (n instanceof ColorPicker) {
                ((ColorPicker)n).setStyle(style);
                HBox.setMargin(n, new Insets(0,12,0,0));
            }
            if (n instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int i = 0; i < ((Pane)n).getChildren().size(); i++) {
                    children.add(((Pane)n).getChildren().get(i));
                }
                styleColorPickers(children);
            }
        }
    }

    /**
     * Recursively sets the given style and a 12px right margin on every StackPane; a StackPane is
     * itself a Pane, so its contents are searched too.
     */
    private void styleStackPanes(ArrayList<Node> toSearch, String style) {
        for (Node n : toSearch) {
            if (n instanceof StackPane ) {
                ((StackPane)n).setStyle(style);
                HBox.setMargin(n, new Insets(0,12,0,0));
            }
            if (n instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int i = 0; i < ((Pane)n).getChildren().size(); i++) {
                    children.add(((Pane)n).getChildren().get(i));
                }
                styleStackPanes(children,style);
            }
        }
    }
    /**
     * Recursively styles every Label except those whose user data is 301, which keep their own
     * style and margin. Label user data must be null or an Integer for the cast to work.
     */
    private void styleLabels(ArrayList<Node> toSearch, String style) {
        for (Node n : toSearch) {
            if (n instanceof Label) {
                Label l = (Label)n;
                if (l.getUserData() == null || (int)l.getUserData() != 301) {
                    ((Label)n).setStyle(style);
                    HBox.setMargin(n, new Insets(0,12,0,0));
                }
            }
            if (n instanceof Pane) {
                ArrayList<Node> children = new ArrayList<>();
                for (int i = 0; i < ((Pane)n).getChildren().size(); i++) {
                    children.add(((Pane)n).getChildren().get(i));
                }
                styleLabels(children,style);
            }
        }
    }

    /**
     * Returns the left block of a row, but for spacer actions it returns buildFooter with
     * mainColor for both colours. The starting icon id is the theme colour index, replaced by a
     * fixed id for events, and may be replaced again by a type-specific id below. Example: an
     * event that is also a MouseClickAction ends with 99901.
     */
    private Pane buildIcon(Action2 action, String mainColor, String darkerColor) {
        // icon ids understood by the image cache
        int icon = action.getThemeColorIndex();
        if (action.isEvent()) {
            icon = 99907;
        }
        StackPane body = new StackPane();
        if (action instanceof SpacerAction) {
            return buildFooter(mainColor,mainColor, action.isDisabled());
        }
        // Base style with rounded left corners and the 44px minimum height; later branches append
        // to it.
        String style = "-fx-background-radius: 4 0 0 4;-fx-min-height: "+( blockHeight ) +"px;";

        if (action instanceof  IfStatementAction) {
            // If and extended-if blocks show an "IF" label on mainColor, keeping the rounded left
            // corners of the base style.
            Label l = new Label("IF");
            l.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 10px;" +
                    "\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            l.setPadding(new Insets(0,16,0,16));
            body.getChildren().add(l);
            style = style + "-fx-background-color: "+ mainColor +";";
        } else if (action instanceof ExtendedIfStatement) {
            Label l = new Label("IF");
            l.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 10px;" +
                    "\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            l.setPadding(new Insets(0,16,0,16));
            body.getChildren().add(l);
            style = style + "-fx-background-color: "+ mainColor +";";

        } else if (action instanceof LogicElseAction) {
            Label l = new Label("ELSE");
            l.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            l.setPadding(new Insets(0,16,0,16));
            body.getChildren().add(l);
            // Appended after the base radius; within one inline style the later declaration takes
            // effect, so else and end-if blocks are rounded on all four corners.
            style = style + "-fx-background-radius: 4 4 4 4;";
            style = style + "-fx-background-color: "+ mainColor +";";
        } else if (action instanceof LogicIfEndAction) {
            Label l = new Label("END IF");
            l.setStyle("-fx-text-fill: #ffffff;" +
                    "-fx-min-width: 40px;" +
                    "\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            l.setPadding(new Insets(0,16,0,16));
            body.getChildren().add(l);
            style = style + "-fx-background-radius: 4 4 4 4;";
            style = style + "-fx-background-color: "+ mainColor +";";
        } else if (action instanceof LogicRepeatAmountAction || action instanceof LogicRepeatAmountEndAction) {
            // Repeat start and end blocks get a 16px preferred width, mainColor and no label or
            // image.
            style = style + "-fx-background-radius: 4 0 0 4;";
            style = style + "-fx-background-color: "+ mainColor +";";
            style = style + "-fx-pref-width: 16;";
        } else {
            // Events use mainColor; all other types use darkerColor, which buildRow sets to
            // panelColor for enabled rows and grey for disabled ones.
            if (action.isEvent()) {
                style = style + "-fx-background-color: "+ mainColor +";";
            } else {
                style = style + "-fx-background-color: "+ darkerColor +";";
            }
            // Gives the icon block a width of 50 through StageControls.
            StageControls.setPaneWidth(body,50);
            if (action instanceof MouseClickAction) {
                icon = 99901;
            } else if (action instanceof LockWindowsAction ||
                    action instanceof ShutdownWindowsAction ||
                    action instanceof CloseApplicationAction ||
                    action instanceof ActivateWindowAction
            ) {
                icon = 99902;
            } else if (action instanceof ClipboardToValueAction ||
                    action instanceof CopyFileToClipboardAction ||
            action instanceof SetClipboardContentAction || action instanceof CopyImageToClipboardAction) {
                icon = 99903;
            } else if (action instanceof OpenFolderAction) {
                icon = 99904;
            } else if (action instanceof PowerShellScriptAction) {
                icon = 99905;
            } else if (action instanceof TimerAction) {
                icon = 99906;
            }

            Node iconNode = null;
            // Plugin actions use the plugin's icon file, tinted white at 24x24, but only when a
            // plugin is found, the file exists and its path ends in ".png" in any letter case.
            // Otherwise a fixed category id is used.
            if (action instanceof PluginAction) {
                PluginAction pa = (PluginAction) action;
                Plugin plugin = PluginManager.getInstance().getPluginById(pa.getPluginId());
                if (plugin != null) {
                    File file = new File(plugin.getActionIconPath((PluginAction) action));
                    if (file!=null && file.exists() && file.getAbsolutePath().trim().toLowerCase().endsWith(".png")) {
                        iconNode = new ImageView(ImageCache.getInstance().getTintedFileImage(file,24,24,Color.WHITE));
                    } else {
                        iconNode = new ImageView(ImageCache.getInstance().getCategoryIcon(-9876, null));
                    }
                } else {
                    iconNode = new ImageView(ImageCache.getInstance().getCategoryIcon(-9876, null));
                }
            } else {
                // Non-plugin actions take their image from the image cache by the icon id chosen
                // above.
                iconNode = new ImageView(ImageCache.getInstance().getCategoryIcon(icon, null));
            }
            body.getChildren().add(iconNode);
        }
        // The style is set once, after every append, so all the branch additions end up in it.
        body.setStyle(style);
        return body;
    }


    /**
     * Returns a 200px-wide, 12px-high bar in mainColor with all corners rounded and 20px right
     * padding. The darkerColor and disabled arguments do not change it.
     */
    @Override
    public HBox buildFooter(String mainColor, String darkerColor,boolean disabled) {
        HBox footer = new HBox();
        int height = 12;
        String style = "-fx-background-color: "+ mainColor +";";
        style += "-fx-background-radius: 5 5 5 5; -fx-pref-height: "+height+"px;";
        style += "-fx-padding: 0 20 0 0;";

        style += "-fx-text-fill: #ffffff;";
        style += "-fx-pref-width: 200px;";
        style += "-fx-min-width: 200px;";
        style += "-fx-max-width: 200px;";

        footer.setStyle(style);
        // The 40px bottom margin takes effect only when the footer's parent is a VBox.
        VBox.setMargin(footer, new Insets(0,0,40,0));
        return footer;
    }
}
