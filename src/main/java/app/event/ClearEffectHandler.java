/*
 * Action handler that removes any visual effect from the given node by setting it to null; it only
 * stores the view reference.
 */
package app.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

class ClearEffectHandler implements EventHandler<ActionEvent> {
    final GlobalEventView view; private final Node node;
    ClearEffectHandler(GlobalEventView view, Node node) { this.view = view; this.node = node; }
    public void handle(ActionEvent e) { node.setEffect(null); }
}
