package app.main;

import app.frames.Messages;
import app.upgrades.UpgradeDialogs;

import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Base for tab content. It offers empty hooks (cancel, delete, copy, paste, selectAll, onShow,
 * onHide) that StageKeyHandler calls, and subclasses override only the ones they support. It also
 * appends a "go pro" warning panel below its content, built on first use.
 */
public class UpgradePanel extends VBox {

    /**
     * Stays null until the first build; updateUpgradePanel relies on this to build the panel only
     * once.
     */
    protected VBox upgradePanel = null;

    public void cancel() {

    }

    public void delete() {

    }

    public void copy() {

    }

    public void paste() {

    }

    public void onShow() {

    };

    public void onHide() {

    };

    public void selectAll() {

    }

    /**
     * Every call builds a fresh panel, appends it and overwrites the field, so direct calls add
     * one panel each time; updateUpgradePanel calls this only while the field is null.
     */
    public void showUpgradePanel(boolean show) {
        upgradePanel = new VBox();

        VBox warning = new VBox();
        warning.getStyleClass().add("warningPanel");

        Label titleLabel = new Label(Messages.getMessage("Upgrades.pro_version_short"));
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;-fx-font-family: 'Roboto', Arial, sans-serif;");
        warning.getChildren().add(titleLabel);

        VBox.setMargin(titleLabel, new Insets(0, 0, 10, 0));

        Label bodyLabel = new Label(Messages.getMessage("MainFrame.Text_using_free_version_upgrade_for_full_functions"));
        bodyLabel.setWrapText(true);
        // A fixed minimum and preferred height keeps room for the wrapped text.
        bodyLabel.setMinHeight(110);
        bodyLabel.setPrefHeight(110);

        warning.getChildren().add(bodyLabel);

        VBox.setVgrow(bodyLabel, Priority.ALWAYS);

        Hyperlink button = new Hyperlink();

        button.setStyle(
                "\t-fx-text-fill: #ffffff;" +
                        "\t-fx-font-size: 12;" +
                        "\t-fx-padding: 4 10 4 10;" +
                        "-fx-border-color: #dddddd;" +
                        "-fx-border-size: 1px;" +
                        "-fx-border-radius: 6px;");
        button.setText(Messages.getMessage("ProUpgradePanel.go_pro_button_label").toUpperCase());
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Opens the go-pro dialog over the main stage.
                UpgradeDialogs.showGoProDialog(MainStage.instance);
            }
        });

        warning.getChildren().add(button);

        VBox.setMargin(button, new Insets(10, 0, 0, 0));

        upgradePanel.getChildren().add(warning);

        getChildren().add(upgradePanel);
        // On first build only visibility is set, not managed, so a hidden panel still takes layout
        // space until updateUpgradePanel is called again.
        upgradePanel.setVisible(show);
        VBox.setMargin(warning, new Insets(20, 0, 0, 0));
    }

    /**
     * If the panel exists, visible and managed are toggled together so a hidden panel frees its
     * space; otherwise the panel is built with the requested visibility.
     */
    public void updateUpgradePanel(boolean show) {
        Optional.ofNullable(upgradePanel).ifPresentOrElse((e) -> {
            e.setVisible(show);
            e.setManaged(show);
        }, () -> {
            showUpgradePanel(show);
        });
    }

}
