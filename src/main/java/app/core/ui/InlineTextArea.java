/*
 * Lays out a text area with a "+" button to its right that opens a context menu of DynamicVariable
 * options and splices the chosen option's token into the text at the caret. After each content
 * change, updateSize measures the text with a Text node in the area's font and sets the area's
 * width and height and the row's height through StageControls. setColors stores both colors and
 * runs applyStyle, which is also the only place the monospace flag is read, so useMonospace must
 * come before setColors to take effect. Once hideScrollBars has run, every later resize hides the
 * scroll bars again. The text area's own right-click menu is suppressed.
 */
package app.core.ui;

import java.awt.MouseInfo;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextArea;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;
import app.core.updater.ContextMenuBuilder;
import app.util.StageControls;
import app.util.ThreadUtils;

public class InlineTextArea extends HBox
{
	TextArea textArea = new TextArea();
	Button addButton = new Button("+");
	
	private String background = "#aa4466";
	private String borderColor = "#aa6688";
	
	/**
	 * Last height computed by updateSize; the constructor's call to updateSize replaces the
	 * initial 36, and getTextHeight returns it truncated to an int.
	 */
	private double textHeight = 36;
	private boolean monospace = false;
	
	/**
	 * Passed to ContextMenuBuilder.buildContextMenu as its third argument; it stays true when the
	 * no-argument constructor is used.
	 */
	boolean allowCustom = true;
	
	/**
	 * Becomes false only in hideScrollBars and is never set back to true.
	 */
	private boolean scrollBarsEnabled = true;
	
//--------------------------------------------------------------------------------------
	public InlineTextArea(boolean allowCustom)
	{
		this.allowCustom = allowCustom;
		
		init();
	}
//--------------------------------------------------------------------------------------
	public InlineTextArea() 
	{
		init();
	}
	private void init()
	{
		addButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event) 
			{
				// The menu opens at the AWT pointer location in screen coordinates, and
				// getScene().getWindow() is dereferenced, so the button must already be in a shown
				// window.
				ContextMenuBuilder.buildContextMenu(ThreadUtils.getMenuItems(InlineTextArea.this), new OptionClickListener()
				{
					@Override
					public void onClickedOption(DynamicVariable option) 
					{
						int position = textArea.getCaretPosition();
						String t = textArea.getText();
						// The token is placed between the text before and after the caret, e.g.
						// text "ab", caret 1, token "T" gives "aTb"; a caret of 0 puts it first
						// and a caret at the length appends it.
						String newText = t.substring(0, position) + option.getToken() + t.substring(position, t.length());
						textArea.setText(newText);
						updateSize();
					}
				}, allowCustom).show(addButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
				
			}
		});
		
		// prevent right click edit functions
		this.textArea.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> 
		{
		    // kill the event so its never passed on to parent nodes
		    event.consume();      
		});
		
		// The text area comes first, so the button sits at its right edge, where applyStyle rounds
		// the button's right corners.
		getChildren().addAll(textArea, addButton);
		// The first sizing uses the default font, because no style has been applied yet.
		updateSize();
	}
//--------------------------------------------------------------------------------------
	public TextArea getTextArea()
	{
		return textArea;
	}
//--------------------------------------------------------------------------------------
	public void updateSize()
	{
		// calculate the size of the given text when using the textarea's font size/family
		Text _t = new Text(textArea.getText()); 
		_t.setFont(textArea.getFont()); // Set the same font, so the size is the same 
		
		// A fixed 50 px is added to the measured width on top of the area's left and right
		// padding.
		double fontPadding = 50;
		// add the textarea padding and a fixed extra margin
		double widthForText = _t.getLayoutBounds().getWidth() + 
				textArea.getPadding().getLeft() + 
				textArea.getPadding().getRight() + fontPadding; 
		
		// set the new known width of the textarea
		StageControls.setControlWidth(textArea, (int) widthForText);
		
		// lines counter
		int count = textArea.getText().split("\r\n|\r|\n").length; 
		
		// add padding from size by textarea padding
		textHeight = _t.getLayoutBounds().getHeight() + 
				textArea.getPadding().getTop() + 
				textArea.getPadding().getBottom() + 
				(1 * count) +
				10;
		
		// Text height plus padding plus one pixel per line plus 10 is kept at no less than 27, the
		// height applyStyle gives the area; e.g. a measured height of 15, no padding and one line
		// gives 26, which is raised to 27.
		if(textHeight < 27) textHeight = 27;
		
		StageControls.setControlHeight(textArea, (int) textHeight);
		// The row gets the same height as the area so the button row grows with the text.
		StageControls.setPaneHeight(this, (int) textHeight);
		
		// unblock caret position
		textArea.positionCaret(textArea.getCaretPosition());
		
		// Repeats the hiding on every resize once it has been asked for.
		if(scrollBarsEnabled == false) hideScrollBars();
	}
//--------------------------------------------------------------------------------------
	public void setContent(String content)
	{
		textArea.setText(content);
		updateSize();
	}
//--------------------------------------------------------------------------------------
	public void setColors(String baseColor, String borderColor)
	{
		this.background = baseColor;
		this.borderColor = borderColor;
		applyStyle();
	}
//--------------------------------------------------------------------------------------
	private void applyStyle()
	{
		textArea.getStyleClass().add("InlineTextarea");
		if(this.monospace)
		{
			textArea.setFont(new Font("Monospaced", 13));
		}
		else
		{
			textArea.setFont(new Font("Roboto Regular", 13));
		}
		
		// The background goes to the text area as the looked-up color text-area-background rather
		// than through -fx-background-color.
		textArea.setStyle("text-area-background: "+background+";");
		// The button is a 26 px square with only a left border in borderColor and rounded right
		// corners, so it reads as the end of the text area.
		addButton.setStyle(
				"-fx-background-color: "+background+";"
				
				+ "\t-fx-pref-height: 26px;"
				
				+ "\t-fx-min-height: 26px;"
				+ "\t-fx-max-height: 26px;"
				
				+ "\t-fx-pref-width: 26px;"+"-fx-padding: 0 0 0 0;-fx-border-width: 0px 0px 0px 1px;"
				
				+ "-fx-border-color: white white white "+borderColor+";"
				
				+ "-fx-border-style: hidden hidden hidden solid;"
				
				+ "-fx-background-radius: 0 10 10 0;"
				
				+ "-fx-text-fill: #ffffff;"
				);
		
		// These fixed heights are applied before updateSize, which then sets the text area to its
		// computed height of at least 27.
		StageControls.setControlHeight(textArea, 27);
		StageControls.setControlHeight(addButton, 26);
		
		updateSize();
	}
//--------------------------------------------------------------------------------------
	public int getTextHeight()
	{
		return (int) textHeight;
	}
//--------------------------------------------------------------------------------------
	public void useMonospace()
	{
		this.monospace = true;
	}
//--------------------------------------------------------------------------------------
	public void hideScrollBars() 
	{
		this.scrollBarsEnabled = false;
		// Hide scrollbars (not elegant as there's no proper public API,
        // but it's simple and works)
        Set<Node> nodes = this.textArea.lookupAll(".scroll-bar");
        // Nodes found by the .scroll-bar style class are cast to ScrollBar, so only scroll bars
        // already present in the text area's skin are affected.
        for (Node node : nodes) 
        {
        	ScrollBar bar = ((ScrollBar)node);
        	
        	bar.setDisable(true);
        	// Each bar is disabled, made invisible and fully transparent, and capped at zero size,
        	// while it stays managed.
        	bar.setManaged(true);
        	bar.setVisible(false);
        	bar.setOpacity(0);
        	bar.setMaxWidth(0);
        	bar.setMaxHeight(0);
        }
	}
//--------------------------------------------------------------------------------------
}
