/*
 * Defines an action that sends "SDT|" followed by the name of a tool chosen from
 * LightroomConnector.developTools. The panel's combo box shows that shared list and stores the
 * picked item's id under "toolId". At run time execute turns that id back into a name with
 * IdItem.getNameById, so only the id is kept between panel and execution.
 */
package app.lightroom.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.IdItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.lightroom.LightroomConnector;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SetDevelopToolAction extends Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public SetDevelopToolAction() {
		setProperty("kActionType", "LR_SET_DEVELOP_TOOL");
		setProperty("kName", Messages.getMessage("Lightroom.menu_item_set_develop_tool"));
		setProperty("kMN", Messages.getMessage("Lightroom.menu_item_set_develop_tool"));
		setProperty("kCI", 20);
		setProperty("kColorIndex", 15);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);

		// Default id 0 selects whichever tool in developTools carries id 0.
		putValue("toolId", 0);
	}

	@Override
	public void execute(final StringMap eventDetails) {
		// Whatever getNameById returns for the stored id is appended as is; no blank check is made
		// before sending.
		String toolName = IdItem.getNameById((int) getValue2("toolId"), LightroomConnector.developTools);
		LightroomConnector.getInstance().sendMessage("SDT|" + toolName);
	}

	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow formRow = new FormRow(this);

		formRow.addLabel(1,
			Messages.getMessage("LightroomDevelopSetToolAction.prefix_set_develop_tool"));

		// Choices and the preselected item both come from developTools, and the listener writes
		// the picked id back to "toolId".
		formRow.addComboBox(3,
			IdItem.class,
			IdItem.findById((int) getValue2("toolId"), LightroomConnector.developTools),
			LightroomConnector.developTools,
			(item) -> {
				putValue("toolId", ((IdItem) item).getId());
			}
		);

		return formRow;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
}
