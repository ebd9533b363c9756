/*
 * Defines an action that adds or removes a keyword by sending "PAK|" or "PRK|" followed by the
 * keyword text. The panel edits two stored values, "option" through a combo box and "keyword"
 * through a text input, and execute reads both when it runs. The keyword goes through
 * StateManager.resolvePlaceholders with the event details before it is sent, and a blank keyword
 * stops execution with a logged error.
 */
package app.lightroom.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.lightroom.LightroomConnector;
import app.util.StateManager;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoAddRemoveKeywordAction extends Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public PhotoAddRemoveKeywordAction() {
		setProperty("kActionType", "LR_PHOTO_ADD_REMOVE_KEYWORD_ACTION");
		setProperty("kName", Messages.getMessage("Lightroom.menu_item_photo_add_remove_keyword"));
		setProperty("kMN", Messages.getMessage("Lightroom.menu_item_photo_add_remove_keyword"));
		setProperty("kCI", 20);
		setProperty("kColorIndex", 15);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);

		putValue("option", 0);
		// Empty default means execute logs an error and sends nothing until a keyword is typed in
		// the panel.
		putValue("keyword", "");
	}

	@Override
	public void execute(final StringMap eventDetails) {
		int option = (int) getValue2("option");
		String keyword = (String) getValue2("keyword");

		// Null, empty and whitespace-only text is rejected here. The test runs on the keyword as
		// typed, before placeholder resolution, so it checks the raw text rather than the resolved
		// result.
		if (keyword == null || keyword.isBlank()) {
			Logger.getInstance().logError("Lightroom", "You have not specified a keyword, action is not executed.");
			return;
		}
		// The resolved text, not the typed one, is what gets appended after the pipe.
		keyword = StateManager.resolvePlaceholders(keyword, eventDetails);

		// Option 1 sends the remove code and any other value the add code. Example: option 1 with
		// keyword "sunset" sends "PRK|sunset"; option 0 sends "PAK|sunset".
		if (option == 1) {
			LightroomConnector.getInstance().sendMessage("PRK|" + keyword);
		} else {
			LightroomConnector.getInstance().sendMessage("PAK|" + keyword);
		}
	}

	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow formRow = new FormRow(this);

		ArrayList<ChoiceItem> options = new ArrayList<>();
		options.add(new ChoiceItem(0, Messages.getMessage("General_add")));
		options.add(new ChoiceItem(1, Messages.getMessage("General.remove")));
		// The listener stores the picked item's id, 0 for add and 1 for remove, matching the test
		// in execute.
		formRow.addComboBox(1,
			ChoiceItem.class,
			ChoiceItem.findById((int) getValue2("option"), options),
			options,
			(item) -> {
				putValue("option", ((ChoiceItem) item).getId());
			}
		);

		formRow.addLabel(2,
			Messages.getMessage("LightroomPhotoAddRemoveKeywordAction.action_label_add_remove_keyword_postfix"));

		// Each change in the text field is written to "keyword", so execute sees the latest text
		// without any separate save step.
		formRow.addTextInput(3,
			(String) getValue2("keyword"),
			(ValueChangeListener) (item) -> {
				putValue("keyword", item);
			}
		);

		return formRow;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
}
