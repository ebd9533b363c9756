package app.options;

import app.core.model4.ButtonConfig;
import app.core.theme.ThemeManager;
import app.main.MainStage;
import app.main.UpgradePanel;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Tab that holds the page editor above the button grid and passes the tab edit commands on to
 * them.
 */
public class PageTab extends UpgradePanel {
	private PageEditorPanel pageEditor;
	private ButtonGridPane sidebar;
	private MainStage host;
	public PageTab(MainStage host) 
	{
		this.host = host;
		sidebar = new ButtonGridPane();
		// The same grid pane is handed to the editor as its canvas and added to this tab as the
		// sidebar.
		pageEditor = new PageEditorPanel(host,  sidebar);
		this.getStyleClass().add("generalTabBackground");

		setStyle(ThemeManager.getInstance().getPaletteDescription());
		
		getChildren().add(pageEditor);
		getChildren().add(sidebar);
		
		VBox.setVgrow(sidebar, Priority.ALWAYS);
	}

	@Override
	public void onHide() {
		// Unregisters the editor from the event bus before the children are removed; the tab
		// cannot be shown again afterwards.
		pageEditor.dispose();
		host = null;
		getChildren().clear();
		super.onHide();
	}

	@Override
	public void cancel() {
		sidebar.clearSelection();
	}

	@Override
	public void delete() {
		pageEditor.deleteSelectedButtons();
	}

	@Override
	public void selectAll() {
		sidebar.selectAll();
	}

	@Override
	public void copy() {
		sidebar.copySelection();
	}

	@Override
	public void paste() {
		sidebar.pasteSelection();
	}

	@Override
	public void onShow() {
		refreshPage(false);
	}

	public void openPage(String pagePath) {
		pageEditor.navigateTo(pagePath);
	}

	public void setPageListener(OptionsPanel pageListener) {
		pageEditor.setPageListener(pageListener);
		// The link goes both ways: the editor notifies the options panel and the options panel
		// calls back into the editor.
		pageListener.setListener(pageEditor);
	}

	public void refreshPage(boolean fullRefresh) {
		pageEditor.refreshView(fullRefresh);
	}

	public void addButtonAt(int row, int column, ButtonConfig nullButton) {
		pageEditor.addButtonAt(row, column, nullButton);
	}

	public void resizeCanvas(int columns, int rows) {
		sidebar.openEditorAt(columns, rows);
	}

	public void setOverlay(PlugAndPlayPanel actionPanel) {
		pageEditor.setOverlay(actionPanel);
		actionPanel.setHost(pageEditor);
	}

}
