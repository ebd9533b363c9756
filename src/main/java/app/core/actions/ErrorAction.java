/*
 * Represents an action row that reads Error and Action does not exist on red: it runs nothing,
 * loads nothing, produces no JSON, and its label pane is built by createErrorPane.
 */
package app.core.actions;

import app.core.model4.StringMap;
import app.util.Colors;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ErrorAction extends Action2  {
    
    
    
    @Override
    public void execute(StringMap argument_map) {
        
    }

    /**
     * toJson returns null here, so toJsonString is overridden as well, since the base version
     * would call toString on that null.
     */
    @Override
    public String toJsonString() {

        return null;
    }

    @Override
    public JSONObject toJson() {

        return null;
    }

    /**
     * Ignores its input, so enabled stays true and onLoaded is never called.
     */
    @Override
    public void loadJson(String json) {

        
    }

    @Override
    public String getLegacyName() {

        return null;
    }

    @Override
    public String getTitle() {

        return "Error";
    }

    @Override
    public String getName2() {

        return "Action does not exist";
    }

    @Override
    public Color getColor() {

        return Color.RED;
    }

    @Override
    public Color getAltColor() {

        return Color.RED;
    }
    
    @Override
    public boolean isEdit() {
        return false;
    }
    
    @Override
    public String getType() {

        return Action2.TYPE_BASE;
    }
    
    /**
     * The title's left corners take radius r at the top and extra at the bottom, e.g. r=10,
     * extra=5 gives 10 0 0 5. rectLbl is added to container and then to rect, which moves it
     * because a JavaFX node has one parent, so the row ends as the title followed by rect holding
     * the name.
     */
    public HBox createErrorPane(int w, int marginTop, int marginBottom, int r, int extra) {
        String hexColor = Colors.fromFxColor(getColor());
        String hexAltColor = Colors.fromFxColor(getAltColor());
        HBox container = new HBox(0.0);
        Label button = new Label(getTitle());
        button.setStyle(
                "-fx-background-color: " + hexColor + ";" + "-fx-background-radius: " + r + " 0 0 "
                        + extra + "; " + "-fx-pref-height: 36px;"
                        + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
        container.getChildren().add(button);
        StackPane rect = new StackPane();
        rect.setStyle("-fx-background-color: " + hexColor + ";" + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");
        Label rectLbl = new Label(getName2());
        rectLbl.setStyle("-fx-background-color: " + hexAltColor + ";" + "-fx-background-radius: 10 10 10 10;"
                + "-fx-padding: 4 20 4 20;" + "-fx-text-fill: #ffffff;");
        container.getChildren().add(rectLbl);
        rect.getChildren().add(rectLbl);
        container.getChildren().add(rect);
        HBox.setMargin(button, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(rect, new Insets(marginTop, 0, marginBottom, 0));
        return container;
    }
    
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return createErrorPane(w, marginTop, marginBottom, r, extra);
    }
    
}
