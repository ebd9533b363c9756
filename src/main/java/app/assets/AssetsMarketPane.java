/*
 * Builds the assets side panel of the main window: a subtitle, a wrapped welcome text and a link
 * that opens the full asset catalogue in the browser. Everything is created once in the
 * constructor and styled from the current theme palette. Hiding the pane removes that content.
 */
package app.assets;

import app.core.theme.ThemeManager;
import app.frames.Messages;
import app.main.UpgradePanel;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * This is the control that makes up the assets panel in the main window.
 */
public class AssetsMarketPane extends UpgradePanel {

    /**
     * Constructor
     */
    public AssetsMarketPane() {
        VBox panel = new VBox();
        panel.getStyleClass().add("panel");
        panel.setStyle(ThemeManager.getInstance().getPaletteDescription());
        panel.setPadding(new Insets(0, 0, 20, 0));
        getStyleClass().add("generalTabBackground");
        setStyle(ThemeManager.getInstance().getPaletteDescription());
        // Pref, min and max width are all 270, so the parent layout can neither stretch nor
        // squeeze the panel.
        setPrefWidth(270);
        setMaxWidth(270);
        setMinWidth(270);

        Label desc = new Label(Messages.getMessage("MainStage.sub_title_assets_info"));
        desc.getStyleClass().add("panelSubTitle");
        desc.setStyle(ThemeManager.getInstance().getPaletteDescription());
        panel.getChildren().add(desc);
        VBox.setMargin(desc, new Insets(0,0,8,5));

        Label instructions = new Label(Messages.getMessage("AssetsMarket.welcome_message"));
        instructions.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-line-spacing: 0.1em; -fx-font-size:12px;");
        instructions.setWrapText(true);
        panel.getChildren().add(instructions);
        VBox.setMargin(instructions, new Insets(10, 15, 20, 15));

        addLink(panel, Messages.getMessage("AssetsMarket.label_button_more_assets_link"), "https://www.vendor-site.example/assetsdb/index.php");

        getChildren().add(panel);
        setPadding(new Insets(16,16,16,16));
    }

    /**
     * Each link gets its own LinkClickHandler holding the target URL. A click opens that URL
     * through ThreadUtils instead of navigating inside the app.
     */
    private void addLink(VBox panel, String label, String url) {
        Hyperlink link = new Hyperlink(label);
        link.setWrapText(true);
        link.setStyle("\t-fx-text-fill: #4682b4;" +
                "\t-fx-font-size: 12px;" +
                "-fx-font-family: 'Poppins';" +
                "\t-fx-padding: 4 0 0 0;");
        link.setOnAction(new LinkClickHandler(this, url));
        panel.getChildren().add(link);
        VBox.setMargin(link, new Insets(0,15,10,15));
    }

    @Override
    public void onHide() {
        getChildren().clear();
        super.onHide();
    }
}
