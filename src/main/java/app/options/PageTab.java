/*
 * Hosts the page editor in a tab: the tab creates one button grid and passes it to a new
 * PageEditorPanel, so both show the same grid. Tab commands such as copy, paste, select-all,
 * cancel and delete are forwarded to the grid or the editor, and onHide disposes the editor and
 * empties the tab.
 */
package app.options;

import app.core.model4.ButtonConfig;
import app.core.theme.ThemeManager;
import app.main.MainStage;
import app.main.UpgradePanel;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class PageTab extends UpgradePanel {
	private PageEditorPanel pageEditor;
	private ButtonGridPane buttonGrid;
	private MainStage host;
	public PageTab(MainStage host) 
	{
		this.host = host;
		buttonGrid = new ButtonGridPane();
		// The same grid pane is handed to the editor as its canvas and added to this tab below it.
		pageEditor = new PageEditorPanel(host,  buttonGrid);
		this.getStyleClass().add("generalTabBackground");

		setStyle(ThemeManager.getInstance().getPaletteDescription());
		
		getChildren().add(pageEditor);
		getChildren().add(buttonGrid);
		
		VBox.setVgrow(buttonGrid, Priority.ALWAYS);
	}

	@Override
	public void onHide() {
		// Takes the editor off the event bus before the children are removed.
		pageEditor.dispose();
		host = null;
		getChildren().clear();
		super.onHide();
	}

	@Override
	public void cancel() {
		buttonGrid.clearSelection();
	}

	@Override
	public void delete() {
		pageEditor.deleteSelectedButtons();
	}

	@Override
	public void selectAll() {
		buttonGrid.selectAll();
	}

	@Override
	public void copy() {
		buttonGrid.copySelection();
	}

	@Override
	public void paste() {
		buttonGrid.pasteSelection();
	}

	@Override
	public void onShow() {
		// Each time the tab is shown, the page is redrawn without a full refresh.
		refreshPage(false);
	}

	public void openPage(String pagePath) {
		pageEditor.navigateTo(pagePath);
	}

	public void setPageListener(OptionsPanel pageListener) {
		pageEditor.setPageListener(pageListener);
		// Links both ways, so the options panel and the editor can each reach the other.
		pageListener.setListener(pageEditor);
	}

	public void refreshPage(boolean fullRefresh) {
		pageEditor.refreshView(fullRefresh);
	}

	public void addButtonAt(int row, int column, ButtonConfig button) {
		pageEditor.addButtonAt(row, column, button);
	}

	/**
	 * Takes column before row, unlike addButtonAt.
	 */
	public void openEditorAt(int column, int row) {
		buttonGrid.openEditorAt(column, row);
	}

	public void setOverlay(PlugAndPlayPanel actionPanel) {
		pageEditor.setOverlay(actionPanel);
		// The action panel gets the editor as its host, and the editor calls its onShow on each
		// refresh.
		actionPanel.setHost(pageEditor);
	}

}
