package app.core.ui;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.Region;
import javafx.stage.WindowEvent;

public class FittedContextMenu extends ContextMenu {

    /**
     * Once the menu is shown, caps its skin node at the menu's max height.
     */
    public FittedContextMenu() {
        // The skin exists only after the menu is shown, so the cap is applied in WINDOW_SHOWN and
        // not in the constructor.
        this.addEventHandler(WindowEvent.WINDOW_SHOWN, (e) -> {
                final Node n = this.getSkin().getNode();
                if (n instanceof Region) {
                    ((Region)n).setMaxHeight( this.getMaxHeight() );
                }
        });
    }

}
