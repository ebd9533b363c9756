/*
 * Edits a template string shown as a row of pieces: text segments become borderless TextFields and
 * segments from "$" up to the next "}" become TagChip nodes. The template string is the source of
 * truth: refresh splits it with parseTemplate and rebuilds the row, and any text edit reassembles
 * the string from all pieces through buildText. The "+" button inserts a chosen option's token
 * into the active field at the saved caret, then rebuilds the string and re-parses it so a
 * complete token turns into a chip. buildText also notifies the listener when one is set.
 */
package app.core.ui;

import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;
import app.core.updater.ContextMenuBuilder;
import app.util.StageControls;
import app.util.ThreadUtils;

@Deprecated
public class TemplateField extends HBox
{
	/**
	 * The vertical container holds the row of pieces, and the "+" button sits beside the
	 * container.
	 */
	private VBox container = new VBox();
	private HBox fieldRow = new HBox();
	private Button addButton = new Button("+");
	
	private String template = "";
	
	/**
	 * Text field that receives inserted tokens; it is reset on each rebuild and set on focus
	 * changes or to the first text part.
	 */
	private TextField activeField = null;
	private int caretPos = 0;
	
	private TextListener2 listener = null;
	
//--------------------------------------------------------------------------------------
	public TemplateField()
	{
		getChildren().add(this.container);
		this.container.getChildren().add(this.fieldRow);
		// The first build runs on an empty template, which yields a single empty text field.
		refresh();
		this.addButton.setOnAction(event ->
		{
			insertOption();
		});
		getChildren().add(this.addButton);
		// The whole control's height is fixed at 27 px.
		StageControls.setPaneHeight(this, 27);
	}
//--------------------------------------------------------------------------------------
	private void insertOption()
	{
		ContextMenuBuilder.buildContextMenu(ThreadUtils.getMenuItems(this), new OptionClickListener()
		{
			@Override
			public void onClickedOption(DynamicVariable option) 
			{
				// Inserts into whichever field last changed focus, or the first text field after a
				// rebuild, then rebuilds the template and the row.
				activeField.insertText(caretPos, option.getToken());
				template = buildText();
				refresh();
			}
		}, true).show(addButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
	}
//--------------------------------------------------------------------------------------
	private String buildText()
	{
		String text = "";
		// Pieces are joined in row order; text fields contribute their text and chips their
		// getValueText.
		for(Node n : this.fieldRow.getChildren())
		{
			if(n instanceof TextField)
			{
				text += ((TextField)n).getText();
			}
			else if(n instanceof TagChip)
			{
				text += ((TagChip)n).getValueText();
			}
		}
		
		if(listener != null)
		{
			listener.onValueChanged(template);
		}
		
		return text;
		
	}
//--------------------------------------------------------------------------------------
	private void refresh()
	{
		rebuildFields();
	}
//--------------------------------------------------------------------------------------
	private void rebuildFields()
	{
		// Clearing the row drops the old fields along with their listeners before new ones are
		// made.
		this.fieldRow.getChildren().clear();
		this.activeField = null;
		
		ArrayList<String> parts = parseTemplate();
		for(String part : parts)
		{
			// is tag
			if(part.startsWith("$"))
			{
				// The chip's change callback is empty, so a chip's value is read only when
				// buildText runs.
				TagChip newChip = new TagChip(part, 0, newValue -> 
				{
				}, "c1");
				this.fieldRow.getChildren().add(newChip);
			}
			else
			{
				TextField newField = new TextField();
				// Transparent, white-text fields with a small top inset, so only the text shows
				// between chips.
				newField.setStyle("-fx-text-fill:#ffffff; -fx-background-color:transparent;");
				newField.setPadding(new Insets(4, 0, 0, 0));
				
				// set text to the new template
				newField.setText(part);
				
				// Any focus change, gained or lost, makes this field the insertion target and
				// saves its caret.
				newField.focusedProperty().addListener((final ObservableValue<? extends Boolean> observable, 
				final Boolean oldValue, final Boolean newValue) ->
				{
					this.activeField = newField;
					this.caretPos = this.activeField.getCaretPosition();
				});
				
				
				newField.textProperty().addListener((ObservableValue<? extends String> observable, 
				final String oldVal, final String newVal) ->
				{
					// The comparison ignores case, so changing only letter case, e.g. "ab" to
					// "AB", neither rebuilds the template nor resizes the field.
					if(oldVal == null || !oldVal.equalsIgnoreCase(newVal))
					{
						this.template = buildText();
						// Refits the field to its new text, but at least 5 px wide.
						fitWidth(newField, 5);
					}
				});
				
				fitWidth(newField, 5);
				
				this.fieldRow.getChildren().add(newField);
				
				// initialize as active field
				if(this.activeField == null) 
				{
					// Only the first text part becomes active, with the caret at its end, e.g.
					// "ab" gives caretPos 2.
					this.activeField = newField;
					this.caretPos = this.activeField.getText().length();
				}
			}
		}
	}
//--------------------------------------------------------------------------------------
	private ArrayList<String> parseTemplate()
	{
		ArrayList<String> parts = new ArrayList<>();
		
		int tagStart = -1;
		int tagEnd = -1;
		
		String temp = this.template;
		
		// Each pass cuts off any text before the next "$", then one tag through the first "}",
		// e.g. "ab${x}cd" gives "ab", "${x}" and "cd".
		while((tagStart = temp.indexOf("$")) > -1)
		{
			// push preceding text
			if(tagStart > 0) 
			{
				parts.add(temp.substring(0, tagStart));
				temp = temp.substring(tagStart);
				tagStart = 0;
			}
			
			tagEnd = temp.indexOf("}");
			
			// With no closing brace, the rest from "$" stays as one final part, which still starts
			// with "$" and so becomes a chip.
			if(tagEnd < 0) break;
			
			// add the tag
			parts.add(temp.substring(tagStart, tagEnd + 1));
			
			// remove the tag
			temp = temp.substring(tagEnd + 1);
		}
		// push any remaining text
		parts.add(temp);
		
		// A trailing tag leaves an empty final part, e.g. "${x}" gives "${x}" and "", so there is
		// always an empty field to type after that chip.
		return parts;
	}
//--------------------------------------------------------------------------------------
	public Labeled getLabel()
	{
		// Provides no label and always returns null.
		return null;
	}
//--------------------------------------------------------------------------------------
	public void fitWidth(TextField field, int minWidth) 
	{
		// The width is taken from a Text node measured in the field's font.
		Text _t = new Text(field.getText()); 
        _t.setFont(field.getFont()); // Set the same font, so the size is the same
		
		// add padding from size by field padding
		double widthForText = Math.max(
        		_t.getLayoutBounds().getWidth() + 
        		field.getPadding().getLeft() + 
        		field.getPadding().getRight(),
        		minWidth
        		); 
		
		// set the new known width of the field
		field.setPrefWidth(widthForText);
		// Preferred, minimum and maximum widths are all set to the same value, so the row cannot
		// stretch or squeeze the field; e.g. text 40 px wide with no padding gives 40, and empty
		// text gives minWidth.
		field.setMinWidth(widthForText); 
		field.setMaxWidth(widthForText);
		// Positions the caret at its current index again after the resize.
		field.positionCaret(field.getCaretPosition());
    }
//--------------------------------------------------------------------------------------
}
