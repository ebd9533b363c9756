/*
 * A do-nothing action drawn as a short bar in theme color 0. createLabelPane returns a strip 100
 * pixels wide and 18 pixels tall, rounded at the bottom, with a 30 pixel bottom margin, and the
 * action offers no toolbar.
 */
package app.core.actions;

import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.util.Colors;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SpacerAction extends Action2 {
    
    /**
     * Here hidden disables the action through setEnabled; it does not set the base hidden flag
     * that isShown checks.
     */
    public SpacerAction(boolean hidden) {
        setEnabled(!hidden);
    }
    
    @Override
    public void execute(StringMap argument_map) {
        
    }

    @Override
    public Color getColor() {

        return ThemeColors.getColor(0);
    }

    @Override
    public Color getAltColor() {

        return ThemeColors.getAltColor(0);
    }
    
    public HBox createSpacer(int w, int marginTop, int marginBottom, int r, int extra) {
        
        String hexColor = Colors.fromFxColor(getColor());
        String hexAltColor = Colors.fromFxColor(getAltColor());
        // Stored in the inherited row field so dispose clears it; each call replaces it with a new
        // row.
        row = new HBox(0.0);
        HBox space = new HBox();
        space.setStyle(
                "-fx-background-color: " + hexColor + ";"
                        + "-fx-background-radius: 0 0 10 10; "
                        + "-fx-pref-height: 18px;" + "-fx-padding: 0 20 0 20;"
                        + "-fx-text-fill: #ffffff;" + "-fx-pref-width: 100px;"
                        + "-fx-min-width: 100px;" + "-fx-max-width: 100px;");
        row.getChildren().add(space);
        HBox.setMargin(space, new Insets(0, 0, 30, 0));
        return row;
    }
    
    /**
     * Returns null instead of a toolbar, so callers must handle a missing node.
     */
    @Override
    public Node getToolbarNode() {
        return null;
    }
    
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return createSpacer(w, marginTop, marginBottom, r, extra);
    }
    
}
