package app.hue.action;

import javafx.scene.control.ListCell;

class RowLightListCell extends ListCell<String> {
    private final String color;

    RowLightListCell(HueSetBrightnessAction main, String colorParam) {
        this.outer = main;
        this.color = colorParam;
    }

    final HueSetBrightnessAction outer;

    /**
     * An empty or null item clears the text and style, because reused cells would otherwise keep
     * the previous item's look.
     */
    protected void updateCell(String str, boolean bln) {
        super.updateItem(str, bln);
        if (bln || str == null) {
            setText(null);
            setStyle(null);
        } else {
            this.setText(str);
            this.setStyle("-fx-background-color: " + color + ";");
        }
    }

    @Override
    protected void updateItem(String obj, boolean bln) {
        updateCell(obj, bln);
    }
}
