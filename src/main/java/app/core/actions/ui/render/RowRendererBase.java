/*
 * Supplies default renderer hooks that ActionRowRenderer overrides. The color bar and row hooks
 * return null here, while buildFooter returns a new empty HBox, so a footer node is available even
 * from the base class.
 */
package app.core.actions.ui.render;

import app.core.actions.ActionTable;
import app.core.actions.Action2;
import app.core.context.ActionContext;
import app.core.model4.SortState;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

public class RowRendererBase {
	private boolean collapsed = false;
	private Node headerNode = null;
	
	public HBox buildColorBar(ArrayList<SortState> sortedViewColors, int i, HBox collapsedWrapper, Action2 before, Action2 action, Action2 after) { return null;}
	public HBox buildRow(Action2 a, String firstColor, String secondcolor, ActionTable table, ActionContext context) { return null;}
	public HBox buildFooter(String firstColor, String secondColor, boolean disabled) { return new HBox();}
}
