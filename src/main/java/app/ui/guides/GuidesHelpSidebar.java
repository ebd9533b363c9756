/*
 * Builds the side panel of the guides and help page: a themed VBox with a localized subtitle above
 * a wrapping explanation label. All content is created in the constructor, and onHide removes it
 * before the base class hide logic runs.
 */
package app.ui.guides;

import app.core.theme.ThemeManager;
import app.frames.Messages;
import app.main.UpgradePanel;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class GuidesHelpSidebar
extends UpgradePanel {
    public GuidesHelpSidebar() {
        VBox vBox = new VBox();
        vBox.getStyleClass().add("panel");
        vBox.setStyle(ThemeManager.getInstance().getPaletteDescription());
        vBox.setPadding(new Insets(0.0, 0.0, 20.0, 0.0));
        this.getStyleClass().add("generalTabBackground");
        this.setStyle(ThemeManager.getInstance().getPaletteDescription());
        // Minimum, preferred and maximum width are all 270, so the parent layout can neither widen
        // nor narrow the sidebar.
        this.setPrefWidth(270.0);
        this.setMaxWidth(270.0);
        this.setMinWidth(270.0);
        Label label = new Label(Messages.getMessage("MainStage.sub_title_guide_and_help_info"));
        label.getStyleClass().add("panelSubTitle");
        label.setStyle(ThemeManager.getInstance().getPaletteDescription());
        vBox.getChildren().add(label);
        VBox.setMargin(label, new Insets(0.0, 0.0, 8.0, 5.0));
        Label label2 = new Label(Messages.getMessage("GuidesAndHelp.explain_text"));
        // Unlike the subtitle, this label gets fixed inline white text styling rather than the
        // theme palette.
        label2.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-line-spacing: 0.1em; -fx-font-size:12px; ");
        label2.setWrapText(true);
        VBox.setMargin(label2, new Insets(10.0, 15.0, 20.0, 15.0));
        vBox.getChildren().add(label2);
        this.getChildren().add(vBox);
        this.setPadding(new Insets(16.0, 16.0, 16.0, 16.0));
    }

    @Override
    public void onHide() {
        // Nothing in this class rebuilds the children, so the panel stays empty after it has been
        // hidden.
        this.getChildren().clear();
        super.onHide();
    }
}
