package app.options;

import app.util.Action;

/**
 * Deferred action that re-applies the button currently stored at a fixed row and column of the
 * page.
 */
class ButtonApplyAction implements Action {

    /**
     * Creates a new instance.
     *
     * @param g The owning grid.
     * @param r The row.
     * @param c The column.
     */
    ButtonApplyAction(ButtonGridPane g, int r, int c) {
        grid = g;
        row = r;
        column = c;
    }

    @Override
    public void execute() {
        // The button is looked up when executed, so later changes to that slot are picked up.
        grid.page.setButton(column, row, grid.page.getButton(column, row));
    }

    /**
     * The owning grid.
     */
    final ButtonGridPane grid;

    /**
     * The row.
     */
    private final int row;

    /**
     * The column.
     */
    private final int column;
}
