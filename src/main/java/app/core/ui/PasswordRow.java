/*
 * Shows a password entry with an eye button that swaps between a masked PasswordField and a plain
 * TextField stacked in the same spot. The two fields share one text value through a bidirectional
 * binding, so typing in either shows in the other. The showPassword flag decides which field is
 * visible and laid out; the button only inverts the flag and a listener on it does the swap.
 * Border, background and text colors come from the constructor, and the icon size is derived from
 * the given height.
 */
package app.core.ui;

import app.util.ImageCache;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class PasswordRow extends HBox {
    private final PasswordField passwordField = new PasswordField();
    private final TextField plainField = new TextField();
    private final Button toggleButton = new Button();
    /**
     * Starts false, so the masked field is the one shown first.
     */
    private final SimpleBooleanProperty showPassword = new SimpleBooleanProperty(false);

    public PasswordRow(int height, String backgroundColor, String borderColor, String textColor) {
        setStyle("	-fx-text-fill: " + textColor + ";" + "	-fx-border-width: 1px;" + "	-fx-border-color: " + borderColor
                + "; -fx-background-radius: 10; -fx-border-radius: 10; -fx-font-family: 'Poppins'; -fx-font-size: 14px;"
                + "	-fx-background-color: " + backgroundColor + ";");
        plainField
                .setStyle("	-fx-text-fill: " + textColor + "; -fx-font-family: 'Poppins'; -fx-font-size: 14px; -fx-background-color: transparent;");
        passwordField
                .setStyle("	-fx-text-fill: " + textColor + "; -fx-font-family: 'Poppins'; -fx-font-size: 14px; -fx-background-color: transparent;");

        // Hidden and unmanaged, the plain field takes no layout space until the flag turns on.
        plainField.setManaged(false);
        plainField.setVisible(false);
        // Because of this binding, passwordProperty also reflects text typed into the plain field.
        plainField.textProperty().bindBidirectional(passwordField.textProperty());

        // The icon edge is the row height minus 8; a height of 30 gives a 22 by 22 icon.
        ImageView iconView = new ImageView(ImageCache.getInstance()
                .getTintedIconSnapshot("eye_on.png", height - 8, height - 8, Color.WHITE));
        iconView.setFitHeight(height - 8);
        iconView.setFitWidth(height - 8);
        toggleButton.setGraphic(iconView);
        toggleButton.setStyle("-fx-background-color: transparent;");

        // Visibility and the managed flag switch together, so the hidden field is also left out of
        // layout.
        showPassword.addListener((obs, oldVal, show) -> {
            if (show) {
                plainField.setVisible(true);
                plainField.setManaged(true);
                passwordField.setVisible(false);
                passwordField.setManaged(false);
            } else {
                plainField.setVisible(false);
                plainField.setManaged(false);
                passwordField.setVisible(true);
                passwordField.setManaged(true);
            }
        });

        toggleButton.setOnAction(e -> showPassword.set(!showPassword.get()));

        StackPane fieldStack = new StackPane(passwordField, plainField);
        StackPane.setAlignment(passwordField, Pos.CENTER_LEFT);
        StackPane.setAlignment(plainField, Pos.CENTER_LEFT);
        // The field stack takes all spare width, leaving the toggle button at its own size on the
        // right.
        HBox.setHgrow(fieldStack, Priority.ALWAYS);

        this.getChildren().addAll(fieldStack, toggleButton);
        this.setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * The binding already copies either value to the other field; both are set to the same text
     * here.
     */
    public void setPassword(String value) {
        passwordField.setText(value);
        plainField.setText(value);
    }

    public StringProperty passwordProperty() {
        return passwordField.textProperty();
    }

    public TextField getPlainField()
    {
        return plainField;
    }
}
