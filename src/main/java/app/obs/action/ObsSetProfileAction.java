/*
 * Defines an action that, when executed, asks ObsManager to activate a profile looked up by a
 * stored name. That name lives in the profile field. It is saved and restored through toJson and
 * loadJson, and edited through the row that buildView creates: a label plus a ComboBox whose
 * handler writes the selection back and passes the caller's hyperlink to updateLink. The
 * ComboBox's choices are added later by a task queued with Platform.runLater, so the box must
 * still exist when that task runs. dispose releases the box, and isShown hides the action while
 * the name is blank or matches a localized no-profiles message.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSetProfileAction extends Action2 {
	/**
	 * Four integer codes added once in the static initializer; nothing in this class reads the
	 * set.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN;
	/**
	 * Name of the profile to activate; it starts empty and changes only through setProfile, the
	 * ComboBox handler or loadJson, with no check against the live profile list.
	 */
	String profile;
	/**
	 * Null until the first buildView call and again after dispose; ProfileChoiceHandler and
	 * ProfileListFiller require it to be set when they run.
	 */
	ComboBox<String> profileBox;

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ObsSetProfileAction() {
		this.profile = "";
		this.setProperty("link_ref", "obs-set-profile");
	}

	@Override
	public void dispose() {
		// Guarded because dispose can run on an action whose view was never built; clearing items
		// and the cell factory drops the box's hold on the names and on the ProfileCell instances
		// that point back to this action.
		if (this.profileBox != null) {
			this.profileBox.getItems().clear();
			this.profileBox.setCellFactory(null);
			this.profileBox = null;
		}
		super.dispose();
	}

	@Override
	public void execute(final StringMap sharedDataObject) {
		// The profile is looked up by its stored name each time the action runs, not kept from the
		// moment it was chosen.
		ObsManager.getInstance().findProfile(this.profile).activate();
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		final JSONObject obj = new JSONObject();
		// loadJson does not read KEY_TYPE back; only the profile name and the enabled flag
		// round-trip.
		obj.put("KEY_TYPE", "OBS_PROFILE_SELECTION_ACTION");
		obj.put("kIEn", this.isEnabled());
		obj.put("KEY_PROFILE", this.profile);
		return obj;
	}

	@Override
	public void loadJson(final String jsonString) {
		final JSONObject object = new JSONObject(jsonString);
		if (object.has("KEY_PROFILE")) {
			this.profile = object.getString("KEY_PROFILE");
		}
		if (object.has("kIEn")) {
			// A kIEn value that cannot be read as a boolean falls back to true, while a missing
			// key leaves the current enabled state untouched.
			this.setEnabled(object.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		return "[" + this.getTitle() + "] " + this.getName2();
	}

	public void setProfile(final String profile) {
		this.profile = profile;
	}

	@Override
	public String getTitle() {
		return "OBS Set Profile";
	}

	@Override
	public String getName2() {
		return this.profile;
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.ThemeColors.getColor(9);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.ThemeColors.getAltColor(9);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	@Override
	public boolean isShown() {
		// A blank name counts as nothing chosen, so "   " hides the row before the superclass
		// check is reached, as does the localized no-profiles text compared ignoring case.
		if (this.profile == null || this.profile.trim().isEmpty()) {
			return false;
		}
		if (this.profile.equalsIgnoreCase(Messages.getMessage("ObsSetProfileAction.error_no_profiles_obs"))) {
			return false;
		}
		return super.isShown();
	}

	public HBox buildView(final int inset, final int paneInset, final int insetBottom, final int radiusTop,
			final int radiusBottom, final Hyperlink link, final int level) {
		this.setLevel(level);
		final String color = Colors.fromFxColor(this.getColor());
		final String altColor = Colors.fromFxColor(this.getAltColor());
		// Level and colors are computed before the cache check, but an existing row is returned as
		// is, so later calls with other insets, radii or link change only the level.
		if (this.row != null) {
			return this.row;
		}
		this.row = new HBox(0.0);
		final Label lbl = new Label(this.getTitle());
		// Only the left corners are rounded, using radiusTop at top-left and radiusBottom at
		// bottom-left. The pane rounds the right corners (0 10 10 0), so together they form one
		// pill.
		lbl.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + radiusTop + " 0 0 " + radiusBottom
				+ "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		this.row.getChildren().add(lbl);
		final StackPane pane = new StackPane();
		pane.setStyle("-fx-background-color: " + color
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		this.profileBox = new ComboBox<String>();
		this.profileBox.setStyle("-fx-background-color: " + altColor
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		this.profileBox.setCellFactory(param -> new ProfileCell(this, altColor));
		this.profileBox.setOnAction(new ProfileChoiceHandler(this, link));
		// The action handler is already installed, and a ComboBox fires it when its value changes;
		// going from the initial null to the stored name therefore runs ProfileChoiceHandler once,
		// writing the same name back and calling updateLink.
		this.profileBox.setValue(this.profile);
		// the profile list is filled later on the FX thread
		Platform.runLater(new ProfileListFiller(this));
		pane.getChildren().add(this.profileBox);
		this.row.getChildren().add(pane);
		HBox.setMargin(lbl, new Insets(paneInset, 0.0, insetBottom, 0.0));
		HBox.setMargin(pane, new Insets(paneInset, 0.0, insetBottom, 0.0));
		return this.row;
	}

	@Override
	public Pane createPaneWithLink(final int inset, final int paneInset, final int insetBottom, final int radiusTop,
			final int radiusBottom, final Hyperlink link, final int level) {
		return this.buildView(inset, paneInset, insetBottom, radiusTop, radiusBottom, link, level);
	}

	static class ProfileCell extends ListCell<String> {
		private final String color;
		final ObsSetProfileAction owner;

		ProfileCell( final ObsSetProfileAction action, final String color) {
			this.owner = action;
			this.color = color;
		}

		/**
		 * Calls the ListCell base updateItem first, as its contract requires; empty or null cells
		 * reset text and style because cells are reused for different rows.
		 */
		protected void applyItem(final String item, final boolean empty) {
			super.updateItem(item, empty);
			if (!empty && item != null) {
				this.setText(item);
				this.setStyle("-fx-background-color: " + this.color + ";");
			} else {
				this.setText(null);
				this.setStyle(null);
			}
		}

		@Override
		protected  void updateItem(String item, boolean bEmpty) {
			applyItem(item, bEmpty);
		}
	}

	static class ProfileChoiceHandler implements EventHandler<ActionEvent> {
		private final Hyperlink link;
		final ObsSetProfileAction owner;

		ProfileChoiceHandler( final ObsSetProfileAction action, final Hyperlink link) {
			this.owner = action;
			this.link = link;
		}

		/**
		 * Copies the box's current value into the action before updateLink runs, so the link is
		 * refreshed against the new name.
		 */
		public void onAction(final ActionEvent actionEvent) {
			this.owner.setProfile(this.owner.profileBox.getValue());
			this.owner.updateLink(this.link);
		}

		@Override
		public void handle( ActionEvent event) {

			onAction(event);

		}
	}

	static class ProfileListFiller implements Runnable {
		final ObsSetProfileAction owner;

		ProfileListFiller( final ObsSetProfileAction action) {
			this.owner = action;
		}

		@Override
		public void run() {
			// Runs on the FX thread after buildView returns; names are appended without clearing,
			// which holds up because the box is created only once.
			this.owner.profileBox.getItems().addAll(ObsManager.getInstance().getProfileNames());
			// The placeholder shows only when ObsManager gave no names and no profile was stored;
			// a stored name stays visible even with an empty list.
			if (this.owner.profileBox.getItems().size() < 1 && ThreadUtils.isEmpty(this.owner.profile)) {
				this.owner.profileBox.setValue(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
			}
		}
	}
}
