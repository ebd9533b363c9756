package app.obs.conditions;

import javafx.scene.control.ListCell;

class VisibilityCell extends ListCell<String> {
    final ObsSourceFilterEvent owner;
    private final String fgColor;
    VisibilityCell(ObsSourceFilterEvent owner, String fgColor){
        super();
        this.owner = owner;
        this.fgColor = fgColor;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        // Cells are reused, so empty rows must clear both text and style or they keep an earlier
        // item's look.
        if (empty || item == null) {
            setText(null);
            setStyle(null);
        } else {
            setText(item);
            setStyle("-fx-background-color: "+fgColor+";");
        }
    }
}
