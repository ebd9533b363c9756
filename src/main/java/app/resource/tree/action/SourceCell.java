package app.resource.tree.action;

import javafx.scene.control.ListCell;

/**
 * Draws the source labels, including any orientation suffix, in the alternate color and clears
 * empty cells.
 */
class SourceCell extends ListCell<String>{
	private final String color;
	final SourceVisibilityAction owner;
	SourceCell(SourceVisibilityAction owner, String color) {
		super();
		this.owner =  owner;
		this.color = color;
	}

	protected void applyItem(String obj, boolean bln) {
		super.updateItem(obj, bln);
        if(bln || obj == null)
         {
        	setText(null);
            setStyle(null);
         }
         else
         {
        	setText(obj);
        	setStyle("-fx-background-color: "+color+";");
         }
	}

	@Override
	protected void updateItem(String obj, boolean bln) {
		applyItem(obj, bln);
	}
}
