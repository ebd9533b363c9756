/*
 * Builds a fixed-width side panel about values: a title, a wrapping description and two tutorial
 * links that open in the browser. Each link is made by addLink, which styles a hyperlink and
 * attaches a handler that calls ThreadUtils.openLink. When ConnectionManager is not ready, the
 * inherited upgrade panel is shown over the content. Hiding the pane removes all of its children.
 */
package app.folders.menu;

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

public class ValuesInfoPane extends UpgradePanel {

    public ValuesInfoPane() {
        super();
        VBox panelContents = new VBox();
        panelContents.getStyleClass().add("panel");
        panelContents.setStyle(ThemeManager.getInstance().getPaletteDescription());
        panelContents.setPadding(new Insets(0,0,20,0));

        getStyleClass().add("generalTabBackground");
        setStyle(ThemeManager.getInstance().getPaletteDescription());

        // Equal preferred, minimum and maximum widths pin the panel at 242 pixels whatever its
        // parent offers.
        setPrefWidth(242);
        setMaxWidth(242);
        setMinWidth(242);

        Label title = new Label(Messages.getMessage("MainStage.sub_title_values_info"));
        title.getStyleClass().add("panelSubTitle");
        title.setStyle(ThemeManager.getInstance().getPaletteDescription());
        panelContents.getChildren().add(title);
        VBox.setMargin(title, new Insets(0, 0, 8, 5));

        Label description = new Label(Messages.getMessage("GlobalStates.description"));
        description.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-line-spacing: 0.1em; -fx-font-size:12px; ");
        description.setWrapText(true);

        VBox.setMargin(description, new Insets(10, 15, 20, 15));
        panelContents.getChildren().add(description);

        // add tutorial links
        addLink(panelContents, Messages.getMessage("Tutorial.introduction_to_values"), "https://www.deckstudio.example/blog/post/tutorials/using-values-in-deck-studio-v3.php");
        addLink(panelContents, Messages.getMessage("Tutorial.differences_global_and_local"), "https://www.deckstudio.example/blog/post/tutorials/explaining-local-states-and-values.php");

        getChildren().add(panelContents);
        setPadding(new Insets(16, 16, 16, 0));

        // The upgradePanel null check keeps the inherited upgrade overlay from being shown twice.
        if (!ConnectionManager.getInstance().getReady()) {
            // Disable this Pane
            if (upgradePanel == null) {
                showUpgradePanel(true);
            }
        }
    }

    /**
     * Each call appends one wrapped hyperlink, with its own margins, at the end of the given box.
     */
    private void addLink(VBox result, String description, final String link) {
        Hyperlink descLink = new Hyperlink(description);
        descLink.setWrapText(true);
        descLink.setStyle("" +
                "\t-fx-text-fill: #4682b4;" +
                "\t-fx-font-size: 12px;" +
                "-fx-font-family: 'Poppins';" +
                "\t-fx-padding: 4 0 0 0;");
        descLink.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ThreadUtils.openLink(link);
            }
        });
        result.getChildren().add(descLink);
        VBox.setMargin(descLink, new Insets(0, 15, 10, 15));
    }

    /**
     * The contents are built only in the constructor, so after onHide clears them nothing in this
     * class puts them back.
     */
    @Override
    public void onHide() {
        getChildren().clear();
        super.onHide();
    }
}
