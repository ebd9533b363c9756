/*
 * Builds a fixed-width information pane: one VBox holding a styled title, a wrapping description
 * and a tutorial link is added to this panel. When the connection manager reports it is not ready
 * and no upgrade panel exists yet, the inherited upgrade panel is shown as well. On hide, all
 * children are removed before the parent's hide handling runs, and nothing in this class adds them
 * back.
 */
package app.flow.browser;

import app.core.connection.ConnectionManager;
import app.core.theme.ThemeManager;
import app.frames.Messages;
import app.main.UpgradePanel;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Pane showing information about Flows.
 * It displays information, even as it extends the Upgrade Panel.
 *
 */
public class FlowsInfoPane extends UpgradePanel {
		
	public FlowsInfoPane() {
		VBox box = new VBox();
		box.getStyleClass().add("panel");
		box.setStyle(ThemeManager.getInstance().getPaletteDescription());
		box.setPadding(new Insets(0, 0, 20, 0));

		this.getStyleClass().add("generalTabBackground");
		this.setStyle(ThemeManager.getInstance().getPaletteDescription());
		// Preferred, maximum and minimum widths all share the value 242, so the layout can neither
		// stretch nor shrink the pane.
		this.setPrefWidth(242);
		this.setMaxWidth(242);
		this.setMinWidth(242);

		Label title = new Label(Messages.getMessage("MainStage.sub_title_flows_info"));
		title.getStyleClass().add("panelSubTitle");			
		title.setStyle(ThemeManager.getInstance().getPaletteDescription());
		box.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 8, 5));

		Label descr = new Label(Messages.getMessage("FlowTemplates.explain_text"));
		descr.setStyle("-fx-text-fill: white;"
				+ " -fx-font-family: 'Poppins'; -fx-line-spacing: 0.1em; -fx-font-size:12px; ");
		descr.setWrapText(true);
		VBox.setMargin(descr, new Insets(10, 15, 20, 15));
		box.getChildren().add(descr);
		
		addLink(box, Messages.getMessage("Tutorial.introduction_to_flows"), "https://www.app-vendor.example/blog/post/tutorials/understanding-flows.php");
		
		this.getChildren().add(box);
		this.setPadding(new Insets(16, 16, 16, 0));

		// upgradePanel is inherited, and the null check keeps a second upgrade panel from being
		// shown when one is already present.
		if(!ConnectionManager.getInstance().getReady() && this.upgradePanel==null) {
			this.showUpgradePanel(true);
		}
	}
	
	private void addLink(VBox box, String name, String url) {
		Hyperlink link = new Hyperlink(name);
		link.setWrapText(true);
		link.setStyle(
				"\t-fx-text-fill: #4682b4;"
						+ "\t-fx-font-size: 12px;-fx-font-family: 'Poppins';"
						+ "\t-fx-padding: 4 0 0 0;");
		// Each link gets its own handler that stores only its URL.
		link.setOnAction(new LinkClickHandler(this, url));
		box.getChildren().add(link);
		VBox.setMargin(link, new Insets(0, 15, 10, 15));
	}
	

	@Override
	public void onHide() {
		// Clearing the children before super.onHide() drops the VBox and its nodes, leaving the
		// pane empty afterwards.
		getChildren().clear();
		super.onHide();
	}

}
