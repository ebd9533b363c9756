/*
 * Builds a fixed-width side panel with a subtitle, a wrapped explanation text and one hyperlink to
 * an events tutorial, all text taken from Messages and styled from the ThemeManager palette. When
 * the connection manager is not ready and no upgrade panel exists yet, the constructor asks the
 * UpgradePanel base to show one. onHide empties the pane before handing over to the base class.
 */
package app.event;

import app.core.connection.ConnectionManager;
import app.core.theme.ThemeManager;
import app.frames.Messages;
import app.main.UpgradePanel;
import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class EventsInfoPane extends UpgradePanel {
	public EventsInfoPane() {
		VBox panel = new VBox();
		panel.getStyleClass().add("panel");
		panel.setStyle(ThemeManager.getInstance().getPaletteDescription());
		panel.setPadding(new Insets(0, 0, 20, 0));
		
		getStyleClass().add("generalTabBackground");
		setStyle(ThemeManager.getInstance().getPaletteDescription());
		// Setting the preferred, maximum and minimum widths to the same value keeps the pane at
		// exactly 242 pixels.
		setPrefWidth(242);
		setMaxWidth(242);
		setMinWidth(242);
		
		Label s = new Label(Messages.getMessage("MainStage.sub_title_events_info"));
		s.getStyleClass().add("panelSubTitle");
		s.setStyle(ThemeManager.getInstance().getPaletteDescription());
		panel.getChildren().add(s);
		VBox.setMargin(s, new Insets(0,0,8,5));

        s = new Label(Messages.getMessage("GlobalEvents.explain_text"));
        s.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-line-spacing: 0.1em; -fx-font-size:12px; ");
        s.setWrapText(true);
        VBox.setMargin(s, new Insets(10, 15, 20, 15));
        panel.getChildren().add(s);
        
        addLink(panel,Messages.getMessage("Tutorial.introduction_to_events"), "https://www.vendor.example/tutorials/understanding-global-events.php" );

    	getChildren().add(panel);
    	
    	setPadding(new Insets(16, 16, 16, 0));
    	
    	// upgradePanel is inherited from UpgradePanel; the null check keeps this constructor from
    	// showing a second upgrade panel when one already exists.
    	if (!ConnectionManager.getInstance().getReady()) {
    		if (upgradePanel == null) {
    			showUpgradePanel(true);
    		}
    	}
    	
	}
	/**
	 * The handler captures url and opens it through ThreadUtils.openLink each time the link fires.
	 */
	private void addLink(VBox panel, String text, String url) {
		Hyperlink link = new Hyperlink(text);
		link.setWrapText(true);
		link.setStyle("\t-fx-text-fill: #4682b4;"
				+ "\t-fx-font-size: 12px;"
				+ "-fx-font-family: 'Poppins';"
				+ "\t-fx-padding: 4 0 0 0;");
		link.setOnAction(new EventHandler<ActionEvent>() {
		    @Override public void handle(ActionEvent e) {
		    	ThreadUtils.openLink(url);
		    }
		});
		panel.getChildren().add(link);
		VBox.setMargin(link, new Insets(0,15,10,15));
	}
	@Override
	public void onHide() {
        // Content is built only in the constructor, so once hidden this pane stays empty.
        getChildren().clear();
		super.onHide();
	}
}
