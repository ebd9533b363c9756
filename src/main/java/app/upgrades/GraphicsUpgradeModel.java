/*
 * Builds the settings UI for one graphics upgrade: a combo box lists the options whose slot
 * matches a button slot, and a panel below it shows the chosen option's fields. Picking a name
 * fills that option's unset fields with defaults, rebuilds its panel and posts an IntHolder
 * carrying the option's slot on the event bus. State is saved as JSON holding the chosen option's
 * id and its field values. The expected order is loadState to restore the choice, then addControls
 * to draw it, then applyValues to copy the stored values into the controls that buildPanel
 * created.
 */
package app.upgrades;

import app.core.animation.TimelineManager;
import app.core.ui.TileView;
import app.upgrades.util.IntHolder;
import app.util.EventBusHolder;

import java.util.ArrayList;

import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONObject;

public abstract class GraphicsUpgradeModel {
	/**
	 * Each option carries its own slot, so one model can hold options for several slots;
	 * addControls and hasOption filter them by slot.
	 */
	protected ArrayList<UpgradeOption> options = new ArrayList<UpgradeOption>();
	private VBox optionsBox = new VBox(5);
	private ComboBox<String> selector = new ComboBox<String>();
	/**
	 * The one option whose panel is shown and whose values saveState writes; it stays null until a
	 * name is picked or loadState finds a matching id.
	 */
	private UpgradeOption selectedOption = null;
	
	public abstract String getName();
	public abstract int getId();
	
	public GraphicsUpgradeModel() {
	}
	
	/**
	 * Builds a new combo box on each call, so the change listener attached to an earlier box is
	 * dropped along with that box; with no selection the box shows an empty string.
	 */
	public void addControls(VBox vboxContainer, int buttonSlot, Stage parent) {
		optionsBox.getChildren().clear();
		vboxContainer.getChildren().clear();
		selector = new ComboBox<String>();
		selector.getStyleClass().add("StandardComboBox");
		selector.setPrefWidth(160);
		selector.setMaxWidth(160);
		selector.setMinWidth(160);
		for(UpgradeOption option : options) {
			if(option.matchesSlot(buttonSlot)) {
				selector.getItems().add(option.getName());
			}
		}
		if(selectedOption != null) {
			selector.setValue(selectedOption.getName());
		} else {
			selector.setValue("");
		}
		// The first change has a null old value; after that, only a real name change (ignoring
		// case) rebuilds the panel.
		selector.getSelectionModel().selectedItemProperty().addListener((ov, oldVal, newVal) -> {
			if(oldVal == null || !oldVal.equalsIgnoreCase(newVal))
				selectByName(newVal, parent);
		});
		vboxContainer.getChildren().add(selector);
		optionsBox = new VBox(5);
		vboxContainer.getChildren().add(optionsBox);
		VBox.setMargin(selector, new Insets(0,0,0,10));
		// Redraws the restored choice; because the name equals the current selection, selectByName
		// posts no event for it.
		if(selectedOption != null) {
			selectByName(selectedOption.getName(), parent);
		}
	}
	
	/**
	 * isFirst is true when the name matches the current selection, so re-showing "Glow" while Glow
	 * is selected rebuilds the panel without posting. The loop does not stop at the first match,
	 * so options that share a name (ignoring case) each add a panel, and the last one becomes the
	 * selection.
	 */
	private void selectByName(String name, Stage stage) {
		boolean isFirst = false;
		
		if(selectedOption != null && selectedOption.getName().equalsIgnoreCase(name))
			isFirst = true;
		
		optionsBox.getChildren().clear();
		for(UpgradeOption option : options) {
			if(option.getName().equalsIgnoreCase(name)) {
				selectedOption = option;
				// Only fields that are still null get a default, so values the user already set
				// are kept.
				option.resetToDefaults();
				optionsBox.getChildren().add(option.buildPanel(stage));
				
			}
		}
		if(!isFirst && selectedOption != null)
			EventBusHolder.getBus().post(new IntHolder(selectedOption.getSlot()));		
	}
	
	/**
	 * An empty string does nothing; the option is found by "optionId", and its field values under
	 * "data" are loaded only when that key is present.
	 */
	public void loadState(String rawjson) {
		if(rawjson.isEmpty())
			return;
		
		JSONObject saved = new JSONObject(rawjson);
		if(saved.has("optionId")) {
			for(UpgradeOption option : options) {
				if(option.getId() == saved.getInt("optionId")) {
					selectedOption = option;
					selector.setValue(option.getName());
					if(saved.has("data")) { // Optional.
						option.loadValues(saved.getJSONObject("data"));
					}
				}
			}
		}
	}
	
	/**
	 * Writes "optionId" and "data" in the same form that loadState reads.
	 */
	public String saveState() {
		JSONObject data = new JSONObject();
		data.put("optionId", selectedOption.getId());
		data.put("data", selectedOption.toJson());
		
		return data.toString();
	}
	
	/**
	 * Acts only on fields whose control was set, which happens in buildPanel.
	 */
	public void applyValues() {
		for(UpgradeOption option : options) {
			option.applyToControls();
		}
	}
	
	public boolean hasOption(int buttonSlot) {
		for(UpgradeOption option : options) {
			if(option.matchesSlot(buttonSlot)) {
				return true;
			}
		}
		return false;
	}

	public UpgradeOption getSelectedOption() {
		return this.selectedOption;
	}

	public void clearSelection() {
		selectedOption = null;
	}
	
	public GraphicsUpgradeModel getParent() {
		return null;
	}
	
	@Override
	public String toString() {
		String getSelectedId = "Not Set";
		if(getSelectedOption() != null) {
			getSelectedId = getSelectedOption().getId() + "";
		}
		return "GU Model -> Id:" + this.getId() + ", option id: " + getSelectedId;
	
	}

	public UpgradeInfo getProUpgradePromo() {
		return new UpgradeInfo(-1, -1, "Pro Upgrade Required", "You can buy this Graphics Upgrade through the mobile app.", "/resources/promo_page_pro_upgrade.png", "https://www.upgrade-help.example/faq.php?faqId=what-are-upgrades");
	}
	
	/**
	 * Registers the timeline with TimelineManager under the row and column of the enclosing
	 * TileView; nothing is registered if the parent is not a TileView or either index is -1.
	 */
	protected static void playAnimation(StackPane imitationAnimationPanel, Timeline timeline) {
		if(imitationAnimationPanel.getParent() instanceof TileView) {
			TileView tv = ((TileView)imitationAnimationPanel.getParent());
			int page = tv.getRow();
			int tile = tv.getColumn();
			if(page != -1 && tile != -1) {
			TimelineManager.getInstance().add(page, tile, timeline);
			}
			
		}
		
	}
	
}
