/*
 * An action that holds tweet text and an optional image file path, saved to JSON under a type tag
 * and two keys. buildRow draws a summary card from these values: a header, a text row that is only
 * shown for non-empty text, an image row with a thumbnail that is only shown for a non-empty path,
 * and a footer. AddTwitterTweetStage changes these values through the setters and reads them
 * through the getters. isEdit returns true, and the toolbar offers an enable toggle and a docs
 * button.
 */
package app.twitter;

import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.util.Colors;

import java.io.File;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class TwitterTweetAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {

        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private String tweetText;
    private String filePath;

    @Override
    public void execute(StringMap _stringList) {

    }

    public void setTweetText(String tweetText) {

        this.tweetText = tweetText;
    }

    public String getTweetText() {

        return this.tweetText;
    }

    @Override
    public String toJsonString() {

        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "KEY_TWITTER_TWEET");

        // A null text or path removes that key from the JSON, because org.json drops keys put with
        // null.
        json.put("KEY_TEXT_TO_TWEET", this.tweetText);
        json.put("KEY_FILE_TO_TWEET", this.filePath);

        return json;
    }

    @Override
    public void loadJson(String json) {

        JSONObject obj = new JSONObject(json);

        // Each key is read on its own, and a missing key leaves that field unchanged.
        if (obj.has("KEY_TEXT_TO_TWEET")) {
            this.tweetText = obj.getString("KEY_TEXT_TO_TWEET");
        }

        if (obj.has("KEY_FILE_TO_TWEET")) {
            this.filePath = obj.getString("KEY_FILE_TO_TWEET");
        }
    }

    @Override
    public String getLegacyName() {

        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {

        return "Twitter Tweet";
    }

    @Override
    public String getName2() {

        // Same truncation as the profile-name action: text under 35 characters is returned whole,
        // and longer text keeps its first 35 characters plus "...".
        if (this.tweetText == null) {
            return "";
        }

        String ellipsis = "...";
        int length = 35;

        if (this.tweetText.length() < 35) {
            ellipsis = "";
            length = this.tweetText.length();
        }

        return this.tweetText.substring(0, length) + ellipsis;
    }

    @Override
    public java.awt.Color getColor() {
        return ThemeSchemes.current.getColor(8);
    }

    @Override
    public java.awt.Color getAltColor() {
        return ThemeSchemes.current.getAltColor(8);
    }

    public String getFilePath() {

        return this.filePath;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    @Override
    public boolean isEdit() {
        // Reports true, unlike TwitterSetProfileNameAction.
        return true;
    }

    /**
     * column1_R_padding and column2_R_padding set the header's top-left and top-right radii. The
     * footer reverses them, using column1_R_padding for the bottom-right corner and
     * column2_R_padding for the bottom-left. padding_TOP becomes the card's top margin.
     */
    public HBox buildRow(int x, int padding_TOP, int padding_BOTTOM, int column1_R_padding, int column2_R_padding) {

        String color = Colors.fromFxColor(this.getColor());
        String altColor = Colors.fromFxColor(this.getAltColor());

        int WIDTH_SIDE = 200;
        int RIGHT_PADDING = 20;
        // The widths give 180 for the value column and a total of 400 (200 + 180 + 20), so the
        // three columns of each row add up to the width of the header and footer.
        int WIDTH_SIDE_VALUE = WIDTH_SIDE - RIGHT_PADDING;
        int TOTAL_WIDTH = WIDTH_SIDE + WIDTH_SIDE_VALUE + RIGHT_PADDING;

        HBox main = new HBox(0);
        VBox container = new VBox();
        main.getChildren().add(container);

        Label content = new Label(Messages.getMessage("TwitterTweetAction.changes_prefix"));
        String s = "";
        s += "-fx-background-color: " + color + ";";
        s += "-fx-background-radius: " + column1_R_padding + " " + column2_R_padding + " 0 0;";
        s += "\t-fx-pref-height: 36px;";
        s += "-fx-padding: 0 0 0 20;";
        s += "-fx-pref-width: " + TOTAL_WIDTH + "px;";
        s += "-fx-text-fill: #ffffff;";
        s += "-fx-font-weight: bold;";
        s += "-fx-font-size: 13px;";

        content.setStyle(s);

        container.getChildren().add(content);

        HBox onLabel;
        Label title;
        Label textLabel;

        // The existing 18px-per-line rule splits on CRLF, CR or LF. For example, "a\nb\nc" gives 3
        // lines and a height of 54px. Java's split drops trailing empty parts, so "a\n" counts as
        // 1 line.
        String textTweet = this.getTweetText();
        // one line of tweet text takes 18px
        int TEXT_HEIGHT = textTweet == null ? 0 : textTweet.split("\r\n|\r|\n").length * 18;

        // The text row is added only when the text is non-null and non-empty, so the zero height
        // used for null text never reaches a style.
        if (this.getTweetText() != null && !this.getTweetText().isEmpty()) {

            onLabel = new HBox();

            title = new Label(Messages.getMessage("TwitterTweetAction.title_will_be"));
            title.setStyle("-fx-background-color: " + color + ";" +
                    "\t-fx-pref-height: " + TEXT_HEIGHT + "px;" +
                    "-fx-padding: 0 20 0 20;-fx-pref-width: " + WIDTH_SIDE + "px;" +
                    "-fx-text-fill: #ffffff;-fx-font-size: 13px;");
            onLabel.getChildren().add(title);
            textLabel = new Label(textTweet);
            textLabel.setStyle("-fx-background-color: " + altColor + ";" +
                    "\t-fx-pref-height: " + TEXT_HEIGHT + "px;" +
                    "-fx-pref-width: " + WIDTH_SIDE_VALUE + "px;" +
                    "-fx-text-fill: #ffffff;-fx-font-size: 13px;");
            onLabel.getChildren().add(textLabel);
            // An empty label fills the right 20px column in the base color, so the row matches the
            // header width.
            Label c_padding = new Label("");
            c_padding.setStyle("-fx-background-color: " + color + ";" +
                    "\t-fx-pref-height: " + TEXT_HEIGHT + "px;" +
                    "-fx-pref-width: " + RIGHT_PADDING + "px;");
            onLabel.getChildren().add(c_padding);
            container.getChildren().add(onLabel);
        }

        // The image row is added only when the path is non-null and non-empty; the stage's remove
        // button sets the path to "".
        if (this.getFilePath() != null && !this.getFilePath().isEmpty()) {

            // The row is 72px tall and the thumbnail is 64px, which leaves space around the image.
            final int IMAGE_HEIGHT = 72;
            final int IMAGE_IMAGE_HEIGHT = 64;

            onLabel = new HBox();
            VBox.setMargin(onLabel, new Insets(10, 0, 0, 0));
            title = new Label(Messages.getMessage("TwitterTweetAction.attached_image"));
            title.setStyle("-fx-background-color: " + color + ";" +
                    "\t-fx-pref-height: " + IMAGE_HEIGHT + "px;" +
                    "-fx-padding: 0 20 0 20;-fx-pref-width: " + WIDTH_SIDE + "px;" +
                    "-fx-text-fill: #ffffff;-fx-font-size: 13px;");
            onLabel.getChildren().add(title);
            HBox imageContainer = new HBox();
            String s2 = "";
            s2 += "-fx-background-color: " + altColor + "; ";
            s2 += "-fx-pref-height: " + IMAGE_HEIGHT + "px;";
            s2 += "-fx-padding: 0 20 0 20;";
            s2 += "-fx-pref-width: " + WIDTH_SIDE_VALUE + "px;";
            s2 += "-fx-text-fill: #ffffff;";
            imageContainer.setStyle(s2);
            imageContainer.setUserData(254);
            onLabel.getChildren().add(imageContainer);
            ImageView image = new ImageView();
            File f = new File(this.getFilePath());
            // The image is scaled to fit within 400 x 64 while keeping its aspect ratio, with
            // smoothing. For example, an 800 x 400 image becomes 128 x 64.
            Image _image = new Image(f.toURI().toString(), TOTAL_WIDTH, IMAGE_IMAGE_HEIGHT, true, true);
            image.setImage(_image);
            image.setPreserveRatio(true);
            imageContainer.getChildren().add(image);
            textLabel = new Label("");
            textLabel.setStyle("-fx-background-color: " + color + ";" +
                    "\t-fx-pref-height: " + IMAGE_HEIGHT + "px;" +
                    "-fx-pref-width: " + RIGHT_PADDING + "px;");
            onLabel.getChildren().add(textLabel);
            container.getChildren().add(onLabel);
        }

        // The footer is an empty 16px strip whose lower corners use the reversed radii.
        content = new Label("");

        s = "";

        s += "-fx-background-color: " + color + ";";
        s += "-fx-background-radius: 0 0 " + column1_R_padding + " " + column2_R_padding + "; ";
        s += " -fx-pref-height: 16px;";
        s += "-fx-padding: 0 0 0 20;";
        s += "-fx-pref-width: " + TOTAL_WIDTH + "px;";
        s += "-fx-text-fill: #ffffff;";
        s += "-fx-font-weight: bold;";

        content.setStyle(s);

        container.getChildren().add(content);
        // Only the top margin is applied; padding_BOTTOM is not used.
        HBox.setMargin(container, new Insets(padding_TOP, 0, 0, 0));

        return main;
    }

    @Override
    public Node getToolbarNode() {
        // Each call builds a new toolbar for this action with an enable toggle and a docs button.
        return new ActionToolbar(this)
                .addEnableToggle()
                .addDocsButton()
                .getContainer();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

        return this.buildRow(w, marginTop, marginBottom, r, extra);
    }
}
