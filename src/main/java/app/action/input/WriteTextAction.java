package app.action.input;

import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.core.ui.InlineTextArea;
import app.core.ui.TagTextEditor;
import app.core.ui.TextListener;
import app.core.utilities.Pref;
import app.util.Colors;
import app.util.DesktopUtils;
import app.util.StageControls;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class WriteTextAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static{
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private String text = "";
    private int rowHeight = 36;
    private InlineTextArea textBox;
    private TagTextEditor suggestionField;
    private Label label;
    private StackPane container;

    public WriteTextAction(){
        super();
        setProperty("link_ref", "write_text");
    }

    /**
     * Execute the action.
     *
     * @param variables The StringMap used to pass parameters between actions and the state machine.
     */
    @Override
    public void execute(StringMap variables) {

        // The text is pasted through the system clipboard rather than typed key by key. This
        // replaces whatever the user had on the clipboard.
        StringSelection stringSelection = new StringSelection(StateManager.resolvePlaceholders(text, variables));
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, stringSelection);
        try {

            // A new Robot is made on each run. If it cannot be created, the text stays on the
            // clipboard but nothing is pasted.
            Robot robot=new Robot();
            // Windows and Linux paste with Ctrl+V, and every other platform is treated as macOS
            // and uses Command+V.
            if(DesktopUtils.isWindows() || DesktopUtils.isLinux()){
                robot.keyPress(KeyEvent.VK_CONTROL);
                robot.keyPress(KeyEvent.VK_V);
                // V is held briefly so the target application sees the chord before the keys are
                // released. Releasing in reverse order keeps Ctrl or Meta down for the whole
                // keystroke.
                ThreadUtils.sleep(100);
                robot.keyRelease(KeyEvent.VK_V);
                robot.keyRelease(KeyEvent.VK_CONTROL);
            }else{
                // osx.
                robot.keyPress(KeyEvent.VK_META);
                robot.keyPress(KeyEvent.VK_V);
                ThreadUtils.sleep(100);
                robot.keyRelease(KeyEvent.VK_V);
                robot.keyRelease(KeyEvent.VK_META);
            }
        } catch (AWTException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the text to write.
     * @param inText The text to set.
     */
    public void setText(String inText){
        text = inText;
    }

    /**
     * Get the text to write.
     * @return The text of the action.
     */
    public String getText(){
        return text;
    }

    /**
     * Serialise to a JSON string.
     * @return The action as a JSON string.
     */
    @Override
    public String toJsonString(){
        return toJson().toString();
    }

    /**
     * Serialise to a JSON object.
     * @return A JsonObject.
     */
    @Override
    public JSONObject toJson(){
        // The JSON shape uses KEY_TYPE and KEY_TEXT_TO_WRITE, and loadJson reads back the same
        // names.
        JSONObject obj = new JSONObject();
        obj.put("KEY_TYPE", "KEY_TEXT_WRITE");
        obj.put("kIEn", isEnabled());
        obj.put("KEY_TEXT_TO_WRITE", text);
        return obj;
    }

    /**
     * Load from a JSON string
     * @param  inJsonString the JSON to load.
     */
    @Override
    public void loadJson(String inJsonString){
        JSONObject obj = new JSONObject(inJsonString);
        // Missing keys leave the current text and enabled state unchanged. A stored kIEn that is
        // not a boolean falls back to enabled.
        if(obj.has("KEY_TEXT_TO_WRITE"))text = obj.getString("KEY_TEXT_TO_WRITE");
        if(obj.has("kIEn")){
            setEnabled(obj.optBoolean("kIEn", true));
        }
    }

    /**
     * A legacy version of the getName function.
     * @return The legacy name.
     */
    @Override
    public String getLegacyName(){
        // For example, the text "hello" gives "[Write text] hello".
        return "[" + getTitle() + "] " + getName2();
    }

    /**
     * Get the title of this action.
     * @return The title of the action.
     */
    @Override
    public String getTitle(){
        return "Write text";
    }

    /**
     * Get the descriptive name for the action.
     * @return The name of the action.
     */
    @Override
    public String getName2(){
        return text;
    }

    /**
     * Get the color of the action item.
     * @return The color for the row.
     */
    @Override
    public Color getColor(){
        return ThemeColors.getColor(4);
    }

    /**
     * Get the background color of the action item.
     * @return The background color for the row.
     */
    @Override
    public Color getAltColor(){
        return ThemeColors.getAltColor(4);
    }

    /**
     * Is this action editable by the user?
     * @return True if it supports editing.
     */
    @Override
    public boolean isEdit(){
        return false;
    }

    /**
     * Build the row for JavaFX display.
     * @param  w  The height of the row in pixels (not used).
     * @param  marginTop  Space in PX above the row.
     * @param  marginBottom  Space in PX below the row.
     * @param  r Radius of the top left corner of the title.
     * @param  extra Radius of the bottom left corner of the title.
     * @return An HBox that represents this action.
     */
    public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {


        final Color brush = getColor();
        final String fill = Colors.fromFxColor(brush);
        final String altFill = Colors.fromFxColor(getAltColor());
        // The row is the title label followed by a container holding either a tag editor or a
        // plain text area, chosen by preference.
        HBox box = new HBox(0.0);

        label = new Label(getTitle());
        label.setStyle("-fx-background-color: " + fill + ";"+
                "-fx-background-radius: "+r+" 0 0 "+extra+"; " +
                "-fx-pref-height: 36px;"+
                "-fx-padding: 0 0 0 20;"+
                "-fx-text-fill: #ffffff;");
        box.getChildren().add(label);

        container = new StackPane();
        container.setStyle(
                "-fx-background-color: " + fill + ";" +
                        "\t-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;"+
                        "-fx-background-radius: 0 10 10 0;"+
                        "-fx-text-fill: #ffffff;");
        // In tag mode, textBox is never created, so updateHeight must only run in the text-area
        // branch.
        if(Pref.getInstance().getShowCodesAsTags()){
            suggestionField = new TagTextEditor(new TextListener() {
                @Override
                public void onValue(String value) {
                    setText(value);
                }
            });
            suggestionField.setColors(altFill,fill);
            suggestionField.setText(getText());
            container.getChildren().add(suggestionField);
            StackPane.setMargin(suggestionField, new Insets(6, 0, 6, 0));
        }else {
            textBox = new InlineTextArea();

            textBox.setColors(altFill, fill);
            textBox.getTextArea().textProperty().addListener((observable, oldText, newText) -> {
                // The comparison is case-sensitive, so an edit that only changes letter case is
                // saved to text.
                if (oldText.equals(newText) == false) {
                    this.setText(newText);
                    updateHeight();
                    updateLink(link);

                }
            });

            // The content is set after the listener is attached, so the initial load also passes
            // through setText and updateHeight when it differs.
            textBox.setContent(getText());
            // Scroll bars and sizing are deferred until the area has been laid out, since the text
            // height is not known before then.
            Platform.runLater(() -> {
                textBox.hideScrollBars();
                updateHeight();
            });

            container.getChildren().add(textBox);
            StackPane.setMargin(textBox, new Insets(6, 0, 6, 0));
        }
        box.getChildren().add(container);

        HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(container, new Insets(marginTop, 0, marginBottom, 0));

        return box;
    }

    /**
     * Text has changed, so update the height
     */
    private void updateHeight(){

        textBox.updateSize();

        // The extra 13 px covers the 6 px top and bottom container margins plus 1. For example, a
        // text height of 40 gives a row height of 53.
        rowHeight = textBox.getTextHeight() + 13;

        StageControls.setNodeHeight(label, rowHeight);
        StageControls.setNodeHeight(container, rowHeight);
    }

    /**
     * Is this action supposed to show a button?
     * @return TRUE if it should.
     */
    @Override
    public boolean isShown(){
        // A blank or whitespace-only text hides the button whatever the superclass would decide.
        if(text == null || text.trim().isEmpty()){
            return false;
        }else{
            return super.isShown();
        }
    }


    /**
     * Get the toolbar node.
     *
     * @return The node to show on the toolbar.
     */
    @Override
    public Node getToolbarNode(){
        final ActionToolbar bar = new ActionToolbar(this);
        return bar.addEnableToggle().addDocsButton().getContainer();
    }

    /**
     * Create the label pane.
     */
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra){
        return buildRow(w, marginTop, marginBottom, r, extra);
    }
}
