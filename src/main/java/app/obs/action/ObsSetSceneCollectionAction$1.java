package app.obs.action;

import javafx.scene.control.ListCell;

class ObsSetSceneCollectionAction$1 extends ListCell<String> {
    private final String color;
    final ObsSetSceneCollectionAction owner;
    
    /**
     * Each cell is painted with the colour given here. The scene collection row passes altColor.
     */
    ObsSetSceneCollectionAction$1( final ObsSetSceneCollectionAction rObsSetSceneCollectionAction, final String color) {
        this.owner = rObsSetSceneCollectionAction;
        this.color = color;
    }
    
    protected void applyItem(final String item, final boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused, so empty or null items must reset the text and style, or stale entries
        // would show.
        if (!empty && item != null) {
            this.setText(item);
            this.setStyle("-fx-background-color: " + this.color + ";");
        } else {
            this.setText(null);
            this.setStyle(null);
        }
    }
    
    @Override
    protected void updateItem(String item, boolean bEmpty) {
        applyItem(item, bEmpty);
    }
}
