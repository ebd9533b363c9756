/*
 * Callback for toolbar icon clicks, receiving the clicked icon and mouse event.
 */
package app.core.actions;

import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public interface ClickHandler {
    void onClick(ImageView icon, MouseEvent e);
}
