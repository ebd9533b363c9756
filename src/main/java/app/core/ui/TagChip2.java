/*
 * Displays a tag written as "$local2{Name{params}}" as a rounded chip holding a name label, a
 * compact field showing the params, and a close button. Construction parses the source text once
 * to find the tag name, label and a JSON structure describing the params, taken from one of two
 * built-in Twitch tags or from a plugin looked up by name. Clicking the params field opens a
 * JsonSelector on that structure; the chosen value replaces the shown params and is sent to the
 * TagListener2 as a full tag string. toTagString rebuilds the tag from the currently shown params.
 */
package app.core.ui;

import app.core.variables.DynamicVariable;
import app.core.model4.FormField;
import app.frames.JsonSelector;
import app.frames.Messages;
import app.main.MainStage;
import app.plugin.PluginManager;
import app.twitch.TwitchApi;
import app.util.ImageCache;
import app.util.StageControls;
import app.util.ThreadUtils;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

import org.json.JSONObject;

public class TagChip2 extends HBox {

	private FormField source;
	private String labelText = "";
	private int index = 0;
	private DynamicVariable tagValue;
	private Image icon = null;
	private Label labelView = new Label();
	private Button closeButton = new Button();
	private CompactDropdownField editor = null;
	private String backgroundColor = "";
	private String tagTitle = "";

	private JSONObject structure = null;
	private String tagName = "";

	public TagChip2(FormField source, int index, ValueListener listener, String backgroundColor) {
		this(source, index, listener, backgroundColor, "", null);
	}

	/**
	 * For callers that only want the chosen text; removal requests are ignored.
	 */
	public TagChip2(FormField source, int index, ValueListener listener, String backgroundColor, String tagTitle,
			javafx.scene.Node dragSource) {
		this(source, index, new TagListener2() {
			@Override
			public void onTagRemoved(TagChip2 chip) {
			}

			@Override
			public void onTagChanged(TagChip2 chip, Object value) {
				// The value arrives already rewrapped as a full tag string and is passed on as
				// text.
				listener.onValueChanged(String.valueOf(value));
			}
		}, backgroundColor, tagTitle, dragSource);
	}

	public TagChip2(FormField source, int index, TagListener2 listener, String backgroundColor, String tagTitle,
			javafx.scene.Node dragSource) {
		this.source = source;
		this.index = index;
		labelText = "Unknown Tag";
		this.backgroundColor = backgroundColor;
		this.tagTitle = tagTitle;

		// Must run before the label is set: parseParams() fills labelText, tagName and structure as
		// side effects.
		String tagParams = parseParams(source);

		this.setStyle("-fx-background-radius: 10;" + "-fx-cursor: hand;" + "-fx-background-color: " + backgroundColor
				+ ";");

		labelView.setUserData(301);
		labelView.setText(labelText);
		labelView.setStyle("-fx-text-fill: #ffffff;");
		labelView.setFont(new Font("Roboto", 13));
		labelView.setPadding(new Insets(0, 0, 2, 10));
		editor = new CompactDropdownField(e -> {
			openEditor(listener);
		});
		editor.setColors("#00000044", backgroundColor);
		editor.setDisplayText(tagParams);
		// Deferred with runLater so fitWidth runs after the constructor has returned and the chip
		// is built.
		Platform.runLater(() -> {
			editor.fitWidth();
		});
		HBox.setMargin(editor, new Insets(2, 0, 3, 4));

		closeButton.setOnAction(e -> {
			// With a null listener the close button does nothing.
			if (listener != null)
				listener.onTagRemoved(this);
		});

		closeButton.setStyle("-fx-background-color: transparent;");
		closeButton.setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("icon_close.png", 14, 14)));
		closeButton.setPadding(new Insets(0, 0, 2, 0));

		StageControls.setNodeHeight(this, 22);
		StageControls.setControlHeight(labelView, 22);
		StageControls.setButtonSize(closeButton, 22, 22);

		if (icon != null) {
			getChildren().add(new ImageView(icon));
		}

		getChildren().addAll(labelView, editor, closeButton);

	}

	private void openEditor(TagListener2 listener) {
		// The chosen value is rewrapped as "$local2{tagName{value}}", so tagName must already be
		// set by parseParams().
		JsonSelector selector = new JsonSelector(400, 400, tagTitle, backgroundColor, structure, value -> {
			editor.setDisplayText(value);
			// For example, tagName "TwitchPollChoices" and value "a,b" are sent as
			// "$local2{TwitchPollChoices{a,b}}".
			listener.onTagChanged(this, "$local2{" + tagName + "{" + value + "}}");
		});
		ThreadUtils.showPopupAt(selector, 400, 400, this.editor);
		selector.initOwner(MainStage.instance);
		selector.show();
	}

	private String parseParams(FormField source) {

		// $local2{PluginID{params}}

		String outer = source.getText();
		// Every occurrence of the prefix is removed, not just the leading one.
		outer = outer.replace("$local2{", "");
		String params = "";
		// i marks the end of the tag name. Without any "{" the method returns empty params and
		// leaves tagName, labelText and structure at their prior values ("", "Unknown Tag", null).
		int i = outer.indexOf("{");
		if (i > -1) {

			// j is the first "}}" in the text. If it is missing (or lies before the params), the
			// params run to the end of the text.
			int j = outer.indexOf("}}");
			if (j <= i)
				j = outer.length();
			// Worked example: "$local2{TwitchPollChoices{a,b}}" gives outer
			// "TwitchPollChoices{a,b}}", i = 17, j = 21, tag "TwitchPollChoices" and params
			// substring(18, 21) = "a,b".
			String tag = outer.substring(0, i);

			// Matching is case-insensitive; the two Twitch tags get a fixed spelling in tagName,
			// while plugin tags keep the spelling from the text.
			switch (tag.toLowerCase()) {
			case "twitchpollchoices":
				tagName = "TwitchPollChoices";
				labelText = Messages.getMessage("Twitch.local_poll_choices");
				params = outer.substring(tag.length() + 1, j);
				structure = TwitchApi.pollChoicesStructure;
				break;
			case "twitchpredictionoutcomes":
				tagName = "TwitchPredictionOutcomes";
				labelText = Messages.getMessage("Twitch.local_prediction_outcomes");
				params = outer.substring(tag.length() + 1, j);
				structure = TwitchApi.predictionOutcomesStructure;
				break;
			default:
				
				// Recomputed from the raw source text; for text of the form above it equals tag.
				String pluginName = source.getText();
				pluginName = pluginName.replace("$local2{", "");
				pluginName = pluginName.substring(0, pluginName.indexOf("{"));
				
				JSONObject plugin = PluginManager.getInstance().getPluginJson(pluginName);

				if (plugin != null) {
					tagName = tag;
					labelText = plugin.optString("name", "Unknown Plugin Tag");
					params = outer.substring(tag.length() + 1, j);
					structure = plugin.optJSONObject("structure");

				} else {
					tagName = tag;
					labelText = "Unknown Plugin Tag";
					params = outer.substring(tag.length() + 1, j);
					structure = new JSONObject();
				}
				break;
			}

		}

		return params;
	}

	/**
	 * Prefers a rebuild from tagName and the shown params when a source exists, then tagValue's
	 * token, then the bare label text.
	 */
	public String toTagString() {
		String tag = "";
		if (source != null) {
			tag = "$local2{" + tagName + "{" + editor.getDisplay().getText() + "}}";
		} else if (tagValue != null) {
			tag = tagValue.getToken();
		} else {
			tag = labelText;
		}
		return tag;
	}

}
