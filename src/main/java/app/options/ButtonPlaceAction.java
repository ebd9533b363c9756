package app.options;

import app.core.model4.ButtonConfig;
import app.core.model4.NamedPoint;
import app.util.Action;

/**
 * Deferred action that writes a given button configuration into the page data at the target
 * point's row and column.
 */
class ButtonPlaceAction implements Action {

    /**
     * Creates a new instance.
     *
     * @param g The owning grid.
     * @param data The button data.
     * @param target A custom point where to place the item.
     */
    ButtonPlaceAction(ButtonGridPane g, ButtonConfig data, NamedPoint target) {
        grid = g;
        config = data;
        point = target;
    }

    @Override
    public void execute() {
        // The position comes from the point at execution time, not at construction.
        grid.page.setButton(point.getPosition().x, point.getPosition().y, config);
    }

    /**
     * The owning grid.
     */
    final ButtonGridPane grid;

    /**
     * The button data;
     */
    private final ButtonConfig config;

    /**
     * A custom point where to attach the button.
     */
    private final NamedPoint point;

}
