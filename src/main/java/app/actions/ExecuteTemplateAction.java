/*
 * Stores a flow by its numeric id and, when triggered, runs that flow's items through an
 * ActionFlowRunner. Apart from the enabled flag, the id is the only setting saved: toJson writes
 * it under kFI and loadJson reads it back. getName2, buildView and runFlow each look the flow up
 * again through FlowManager, so a deleted flow shows a placeholder name and logs an error instead
 * of running. buildView creates the row once and caches it, and its dropdown opens a FlowSelector
 * whose choice updates flowId and the shown text.
 */
package app.actions;

import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.controls.ActionFlowRunner;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.flow.ui.FlowSelector;
import app.core.log.Logger;
import app.core.model4.Coordinate;
import app.core.model4.StringMap;
import app.core.pages.PageManager;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.flow.browser.Flow;
import app.flow.browser.FlowManager;
import app.frames.Messages;
import app.main.MainStage;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ExecuteTemplateAction extends Action2 {

	/**
	 * Set of integer codes filled once by the static block below and shared by every instance of
	 * this class.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	/**
	 * Id of the flow to run; it starts at -1 until setFlowId, loadJson or the picker changes it.
	 * Every use resolves it through FlowManager at that moment rather than keeping a Flow object.
	 */
	private int flowId = -1;
	private ComboBox<Flow> templateBox;
	/**
	 * Created in buildView; the picker callback writes the chosen name into it, and the picker can
	 * only be opened from this field's own handler.
	 */
	private DropdownField flowPicker = null;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ExecuteTemplateAction() {
		setProperty("link_ref", "execute_flow");
	}

	/**
	 * Releases the JavaFX nodes held by this action.
	 */
	@Override
	public void dispose() {
		// Clears the combo box state before handing off to the superclass dispose, and nulls the
		// field so a second call skips this block.
		if (templateBox != null) {
			templateBox.getItems().clear();
			templateBox.setCellFactory(null);
			templateBox = null;
		}
		super.dispose();
	}

	@Override
	public void execute(StringMap templateMap) {
		// Flows should not be triggered through execute; a warning is logged and the flow runs without context.
		Logger.getInstance().logError("Action Flow", "A flow should not be triggered directly. Button specific functionality may not function properly.");
		// Passes no click location, no forced response and no explicit destination, so runFlow
		// falls back to the active device.
		runFlow(null, false, templateMap, null);
	}

	/**
	 * Resolves the target page first, then looks the flow up by flowId; if found, its items go to
	 * a new ActionFlowRunner along with the page path, its file name, the template map and the
	 * optional destination.
	 */
	public void runFlow(Coordinate locationInMessage, boolean forceResponse, StringMap templateMap, ClientConnection optDestination) {
		// optDestination (if given) becomes the destination for actions in the flow. Otherwise use activeDev name.
		String activeDev = ConnectionManager.getInstance().getActiveDeviceName();
		// A given destination overrides the active device: its current page becomes the path used
		// as the target and, after fileNameFromPath, as the name.
		if(optDestination != null) activeDev = optDestination.getCurrentPage();
		String activeDevName = PageManager.getInstance().fileNameFromPath(activeDev);

		Flow f = FlowManager.getInstance().findFlowById(flowId);
		if (f != null) {
			// activeDev is passed twice, as the target path and again as the last argument.
			new ActionFlowRunner(f.getFlowItems(), activeDev, locationInMessage, forceResponse, activeDevName, templateMap, optDestination, activeDev).run();
		} else {
			Logger.getInstance().logError("Actions", "Cannot run template flow with id " + flowId + " as it does not exist.");
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		// kIEn and kFI match the keys read by loadJson, so a save and reload keeps both the
		// enabled flag and the flow id.
		obj.put("KEY_TYPE", "EXECUTE_TEMPLATE_ACTION");
		obj.put("kIEn", isEnabled());
		obj.put("kFI", flowId);
		return obj;
	}

	@Override
	public void loadJson(String json) {
		JSONObject jsonAction = new JSONObject(json);

		// flow id
		if (jsonAction.has("kFI")) {
			flowId = jsonAction.getInt("kFI");
		}

		// enabled
		if (jsonAction.has("kIEn")) {
			// optBoolean falls back to true when the key is present but its value cannot be read
			// as a boolean.
			setEnabled(jsonAction.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		return "Executing flow: " + getName2();
	}

	public int getFlowId() {
		return flowId;
	}

	public void setFlowId(int flowId) {
		this.flowId = flowId;
	}

	@Override
	public String getTitle() {
		return "Execute Template";
	}

	@Override
	public String getName2() {
		Flow f = FlowManager.getInstance().findFlowById(flowId);
		// With flowId 7 and no such flow this yields "Flow with id 7 (does not exist anymore)",
		// which getLegacyName also picks up.
		if (f == null) {
			return "Flow with id " + flowId + " (does not exist anymore)";
		}
		return f.getName();
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.primaryColor(0);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.accentColor(0);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	public HBox buildView(int w, int marginTop, int marginBottom, int radiusTopLeft, int radiusBottomLeft, Hyperlink link, int level) {
		// setLevel runs before the cache check, so the level is updated even when the existing row
		// is returned.
		setLevel(level);
		String color = Colors.fromFxColor(getColor());
		String altColor = Colors.fromFxColor(getAltColor());

		// Later calls return the cached row unchanged; the width, margins and radii passed in
		// apply only to the first build.
		if (row != null) return row; // return existing node on rebuild

		row = new HBox(0);

		Label label = new Label(Messages.getMessage("ExecuteTemplateAction.prefix"));
		// The label's left corners take the given radii while the stack pane's right corners are
		// fixed at 10, so the two read as one rounded shape.
		label.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + radiusTopLeft + " 0 0 " + radiusBottomLeft + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		row.getChildren().add(label);

		StackPane stackPane = new StackPane();
		stackPane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius:"
				+ " 0 10 10 0;-fx-text-fill: #ffffff;");

		// initialize flow
		Flow loaded = FlowManager.getInstance().findFlowById(flowId);

		flowPicker = new DropdownField(e -> showFlowPicker());
		flowPicker.setColors(altColor, color);

		// With no matching flow the dropdown keeps its default text.
		if (loaded != null) {
			flowPicker.setDisplayText(loaded.getName());
		}

		// Deferred with runLater so the fitting happens after this method has finished attaching
		// the field to the row.
		Platform.runLater(() -> {
			flowPicker.fitWidth();
		});
		stackPane.getChildren().add(flowPicker);

		row.getChildren().add(stackPane);
		HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(stackPane, new Insets(marginTop, 0, marginBottom, 0));

		return row;
	}

	private void showFlowPicker() {
		String color = Colors.fromFxColor(ThemeSchemes.primaryColor(0));
		String altColor = Colors.fromFxColor(ThemeSchemes.accentColor(0));
		// The callback stores the selected flow's id and shows its name in the dropdown; only the
		// id is saved by toJson.
		FlowSelector flowSelector = new FlowSelector(400, 400, color, altColor, true, selection -> {
			String name;
			name = selection.getValue().getName();
			setFlowId(selection.getValue().getId());
			flowPicker.setDisplayText(name);
		});
		// The 400 by 400 selector is placed near the dropdown and owned by the main stage before
		// it is shown.
		ThreadUtils.positionNear(flowSelector, 400, 400, flowPicker);
		flowSelector.initOwner(MainStage.instance);
		flowSelector.show();
	}

	@Override
	public Node getToolbarNode() {
		return new ActionToolbar(this)
				.addEnableToggle().addDocsButton().getContainer();
	}

	@Override
	public Pane createPaneWithLink(int w, int marginTop, int marginBottom, int radiusTopLeft, int radiusBottomLeft, Hyperlink link, int level) {
		return buildView(w, marginTop, marginBottom, radiusTopLeft, radiusBottomLeft, link, level);
	}
}
