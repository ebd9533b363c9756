package app.obs.action;

import javafx.scene.control.ListCell;

class ObsSetProfileAction$1 extends ListCell<String> {
    private final String color;
    final ObsSetProfileAction owner;
    
    /**
     * Each cell is painted with the colour given here. The profile row passes altColor.
     */
    ObsSetProfileAction$1( final ObsSetProfileAction rObsSetProfileAction, final String color) {
        this.owner = rObsSetProfileAction;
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
    protected  void updateItem(String item, boolean bEmpty) {
    	applyItem(item, bEmpty);
    }
}
