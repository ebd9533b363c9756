/*
 * Models an "if" action as an ordered list of conditions joined by logical connectors, stored in
 * `conditions` and shared by serialization, evaluation and the editor. `toJson` and `loadJson`
 * round-trip the list under the keys "kL" and "kIEn", and `getNameText` renders it as an indented
 * text summary. `evaluate` computes every condition's result and folds them left to right through
 * the connectors; `execute` does nothing. `buildView` creates `rowsBox` and must run before
 * `rebuildRows`, which every row callback calls after changing `conditions`, followed by posting a
 * `RedrawEvent`.
 */
package app.actions;

import app.rule.condition.Condition;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.actions.editor.events.RedrawEvent;
import app.core.model4.ChoiceItem;
import app.core.model4.Coordinate;
import app.core.model4.StringMap;
import app.core.ui.DropdownField;
import app.core.ui.FittedContextMenu;
import app.core.variables.DynamicVariable;
import app.core.variables.MenuLevel;
import app.core.variables.StateRegistry;
import app.frames.ButtonEditorFrame;
import app.frames.Messages;
import app.photoshop.PhotoshopTool;
import app.plugin.PluginManager;
import app.state.StateDef;
import app.util.EventBusHolder;

import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtendedIfStatement extends Action2
{
/**
 * Holds the integer codes 0, 1, 4 and 5 added by the static block below; the set is public and can
 * be changed from outside.
 */
public static final HashSet<Integer> IS_ALLOWED_IN=new HashSet<Integer>();

/**
 * Ordered conditions; the connector on row i joins row i's result with row i+1's.
 */
private ArrayList<Condition> conditions=new ArrayList<>();
/**
 * The operator lists below are fixed after the constructor and map operator ids to display labels
 * for each variable position.
 */
private ArrayList<ChoiceItem> stringOperators=new ArrayList<>();
private ArrayList<ChoiceItem> basicOperators=new ArrayList<>();
private ArrayList<ChoiceItem> numberOperators=new ArrayList<>();
private ArrayList<ChoiceItem> dateOperators=new ArrayList<>();
private ArrayList<ChoiceItem> logicalConnectors=new ArrayList<>();
private ArrayList<ChoiceItem> containsOperators=new ArrayList<>();
private VBox rowsBox;
private String deviceName="";
private Coordinate position=new Coordinate(-1, -1);

static
{
	IS_ALLOWED_IN.add(0);
	IS_ALLOWED_IN.add(1);
	IS_ALLOWED_IN.add(5);
	IS_ALLOWED_IN.add(4);
}

public ExtendedIfStatement()
{
	super();
	setProperty("kActionType", "EXTENDED_IF_STATEMENT");
	setProperty("kName", "If Statement");
	setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_logic_if"));
	setProperty("kCI", 0x0c);
	setProperty("kColorIndex", 0);
	setProperty("kIsEvent", false);
	setProperty("kIsEdit", false);
	setProperty("kIsOnHoldReady", false);
	setProperty("link_ref", "logic_if_extended");
	setProperty("orderNr", 2);
	
	// stringOperators reuses these two entries, so ids 0 and 1 share one label in both lists.
	basicOperators.add(new ChoiceItem(0, Messages.getMessage("Compare.is_equal")));
	basicOperators.add(new ChoiceItem(1, Messages.getMessage("Compare.is_not_equal")));
	
	stringOperators.addAll(basicOperators);
	stringOperators.add(new ChoiceItem(2, Messages.getMessage("Compare.is_greater_than")));
	stringOperators.add(new ChoiceItem(3, Messages.getMessage("Compare.is_less_than")));
	stringOperators.add(new ChoiceItem(4, Messages.getMessage("Compare.contains")));
	stringOperators.add(new ChoiceItem(5, Messages.getMessage("Compare.does_not_contain")));
	stringOperators.add(new ChoiceItem(6, Messages.getMessage("Compare.begins_with")));
	stringOperators.add(new ChoiceItem(7, Messages.getMessage("Compare.ends_with")));
	stringOperators.add(new ChoiceItem(8, Messages.getMessage("Compare.size_is")));
	stringOperators.add(new ChoiceItem(9, Messages.getMessage("Compare.size_is_not")));
	stringOperators.add(new ChoiceItem(10, Messages.getMessage("Compare.size_less_than")));
	stringOperators.add(new ChoiceItem(11, Messages.getMessage("Compare.size_greater_than")));
	stringOperators.add(new ChoiceItem(12, Messages.getMessage("Compare.is_equal_case_sensitive")));
	stringOperators.add(new ChoiceItem(13, Messages.getMessage("Compare.is_not_equal_case_sensitive")));
	
	// Number operators reuse ids 0–7 with the same labels as the first eight string operators.
	numberOperators.add(new ChoiceItem(0, Messages.getMessage("Compare.is_equal")));
	numberOperators.add(new ChoiceItem(1, Messages.getMessage("Compare.is_not_equal")));
	numberOperators.add(new ChoiceItem(2, Messages.getMessage("Compare.is_greater_than")));
	numberOperators.add(new ChoiceItem(3, Messages.getMessage("Compare.is_less_than")));
	numberOperators.add(new ChoiceItem(4, Messages.getMessage("Compare.contains")));
	numberOperators.add(new ChoiceItem(5, Messages.getMessage("Compare.does_not_contain")));
	numberOperators.add(new ChoiceItem(6, Messages.getMessage("Compare.begins_with")));
	numberOperators.add(new ChoiceItem(7, Messages.getMessage("Compare.ends_with")));
	
	dateOperators.add(new ChoiceItem(0, Messages.getMessage("Compare.is_equal")));
	dateOperators.add(new ChoiceItem(1, Messages.getMessage("Compare.is_not_equal")));
	dateOperators.add(new ChoiceItem(2, Messages.getMessage("Compare.is_later_than")));
	dateOperators.add(new ChoiceItem(3, Messages.getMessage("Compare.is_earlier_than")));
	// Date ids jump from 3 to 30, so an operator id such as 8 has no date entry, and findChoice
	// falls back to "is equal".
	dateOperators.add(new ChoiceItem(30, Messages.getMessage("Compare.is_equal_to_hour")));
	dateOperators.add(new ChoiceItem(31, Messages.getMessage("Compare.is_equal_to_minute")));
	dateOperators.add(new ChoiceItem(32, Messages.getMessage("Compare.is_equal_to_second")));
	dateOperators.add(new ChoiceItem(33, Messages.getMessage("Compare.is_not_equal_to_hour")));
	dateOperators.add(new ChoiceItem(34, Messages.getMessage("Compare.is_not_equal_to_minute")));
	dateOperators.add(new ChoiceItem(35, Messages.getMessage("Compare.is_not_equal_to_second")));
	dateOperators.add(new ChoiceItem(36, Messages.getMessage("Compare.is_later_than_minute")));
	dateOperators.add(new ChoiceItem(37, Messages.getMessage("Compare.is_later_than_second")));
	dateOperators.add(new ChoiceItem(38, Messages.getMessage("Compare.is_earlier_than_minute")));
	dateOperators.add(new ChoiceItem(39, Messages.getMessage("Compare.is_earlier_than_second")));
	
	// The only operator offered for position 6, matching what applyFieldChoice sets.
	containsOperators.add(new ChoiceItem(4, Messages.getMessage("Compare.contains")));
	
	// Id 0 with an empty label means "no connector" and marks the end of a condition chain.
	logicalConnectors.add(new ChoiceItem(0, ""));
	logicalConnectors.add(new ChoiceItem(1, "AND"));
	logicalConnectors.add(new ChoiceItem(2, "OR"));
	logicalConnectors.add(new ChoiceItem(3, "XOR"));
	logicalConnectors.add(new ChoiceItem(4, "NAND"));
	logicalConnectors.add(new ChoiceItem(5, "NOR"));
	logicalConnectors.add(new ChoiceItem(6, "XNOR"));
}

@Override
public String toJsonString()
{
	return toJson().toString();
}

/**
 * Writes exactly the keys loadJson reads, with conditions kept in list order under "kL".
 */
@Override
public JSONObject toJson()
{
	JSONObject json=new JSONObject();
	json.put("KEY_TYPE", "EXTENDED_IF_STATEMENT");
	
	JSONArray jsonArray=new JSONArray();
	for(Condition condition:conditions)
	{
		jsonArray.put(condition.toJson());
	}
	json.put("kL", jsonArray);
	json.put("kIEn", isEnabled());
	
	return json;
}

@Override
public void loadJson(String json)
{
	JSONObject jo=new JSONObject(json);
	
	// Loaded conditions are appended to the current list; nothing clears it first.
	if(jo.has("kL"))
	{
		JSONArray lines=jo.getJSONArray("kL");
		if(lines!=null)
		{
			for(int i=0; i<lines.length(); i++)
			{
				Condition condition=new Condition();
				condition.fromJson(lines.getJSONObject(i));
				conditions.add(condition);
			}
		}
	}
	
	if(jo.has("kIEn"))
	{
		// An absent "kIEn" key leaves the enabled flag as it was, and a present but non-boolean
		// one gives true.
		setEnabled(jo.optBoolean("kIEn", true));
	}
}

@Override
public String getNameText(int state)
{
	// Builds "[name]" followed by one indented line per condition and an extra line for each
	// non-zero connector, e.g. a number variable, operator 2, value "5" and connector 1 give
	// "label <is_greater_than label> 5", then "AND" on the next line.
	String finalOutput="["+(String)getProperty("kName")+"]";
	
	if(conditions!=null&&conditions.size()>0)
	{
		for(Condition condition:conditions)
		{
			finalOutput+="\n                                                         ";
			
			if(condition.getVariable()!=null)
			{
				finalOutput+=condition.getVariable().getLabel()+" ";
				
				// Positions other than 1 and 3, including 2 and 6, take their operator label from
				// the string list.
				switch(condition.getVariable().getPosition())
				{
					case 1:
						finalOutput+=findChoice(numberOperators, condition.getOperator()).getLabel()+" ";
						break;
					case 3:
						finalOutput+=findChoice(dateOperators, condition.getOperator()).getLabel()+" ";
						break;
					default:
						finalOutput+=findChoice(stringOperators, condition.getOperator()).getLabel()+" ";
						break;
				}
				finalOutput+=condition.getValue();
				
				if(condition.getLogicalConnector()>0)
				{
					finalOutput+="\n                                                         ";
					finalOutput+=findChoice(logicalConnectors, condition.getLogicalConnector()).getLabel()+" ";
				}
				continue;
			}
			
			// Reached only by a condition with no variable, because the branch above ends with
			// continue.
			finalOutput+="[Invalid If Statement Line]";
		}
		return finalOutput;
	}
	
	finalOutput+="- No statements to compare, extended IF is empty";
	
	return finalOutput;
}

@Override
public void execute(StringMap state)
{
//No-op
}

/**
 * Every condition is evaluated before combining, so each condition's evaluate runs even when its
 * result is never used.
 */
public boolean evaluate(Coordinate p, String id, boolean extendedState, StringMap parameterMap)
{
	ArrayList<Boolean> result=new ArrayList<>();
	for(Condition condition:conditions)
	{
		result.add(condition.evaluate(id, p, extendedState, parameterMap));
	}
	
	if(result.size()<1)
	{
		return false;
	}
	// A single condition decides alone; its connector is not read.
	if(result.size()==1)
	{
		return result.get(0);
	}
	
	// Trace: results [true, false, true] with connectors [2, 1, 0] give true||false = true, then
	// true&&true = true, then connector 0 returns true.
	boolean evaluation=result.get(0);
	
	// Results are combined left to right; a row without a connector ends the chain
	for(int i=0; i<conditions.size(); i++)
	{
		Condition c=conditions.get(i);
		if(c!=null)
		{
			switch(c.getLogicalConnector())
			{
				case 0:
					return evaluation;
					
				case 1:
					evaluation=evaluation&&result.get(i+1);
					break;
				
				case 2:
					evaluation=evaluation||result.get(i+1);
					break;
				
				case 3:
					evaluation=evaluation^result.get(i+1);
					break;
				
				case 4:
					evaluation=!(evaluation&&result.get(i+1));
					break;
					
				case 5:
					// Equivalent to !(evaluation||next), the NOR of the two values.
					evaluation=!evaluation&&!result.get(i+1);
					break;
					
				case 6:
					evaluation=evaluation==result.get(i+1);
					break;
				
				default:
					break;
			}
		}
	}
	
	return false;
}

/**
 * Only the rows box is built here; the size and margin arguments are not passed on.
 */
public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra)
{
	HBox expressionPane=new HBox();
	rowsBox=new VBox();
	expressionPane.getChildren().add(rowsBox);
	rebuildRows();
	
	return expressionPane;
}

private void rebuildRows()
{
	// Reads the host window before the rows are rebuilt so deviceName and position reflect the
	// current editor.
	refreshWindowState();
	rowsBox.getChildren().clear();
	// An empty list gets one blank condition so the editor always shows at least the "IF" row.
	if(conditions.size()==0)
	{
		conditions.add(new Condition());
	}
	
	// lastShownIndex is the index of the first row whose connector is 0, or the last index if every
	// row has one. Only rows up to and including it are shown. For example, connectors [1, 0, 2]
	// show rows 0 and 1.
	int lastShownIndex=conditions.size()-1;
	int rowIndex=0;
	for(Condition c:conditions)
	{
		if(c.getLogicalConnector()==0)
		{
			lastShownIndex=rowIndex;
			break;
		}
		rowIndex++;
	}
	
	int count=0;
	for(Condition condition:conditions)
	{
		// The first row gets the "IF" label, and the row at lastShownIndex is flagged as last.
		rowsBox.getChildren().add(buildRow(count, condition, count==0, count==lastShownIndex));
		
		if(count==lastShownIndex)
		{
			break;
		}
		count++;
	}
}

/**
 * Only a ButtonEditorFrame host updates the fields; any other window, or no scene yet, keeps the
 * previous values.
 */
private void refreshWindowState()
{
	if(rowsBox.getScene()!=null)
	{
		Window window=rowsBox.getScene().getWindow();
		if(window instanceof ButtonEditorFrame)
		{
			deviceName=((ButtonEditorFrame)window).getDeviceName();
			position=((ButtonEditorFrame)window).getPosition();
		}
	}
}

private FormRow buildRow(int index, Condition condition, boolean isFirstRow, boolean isLastRow)
{
	// A single row is both first and last and takes value 1, because the checks for 2 and 3
	// require a non-first row.
	int roundingParam=0;
	if(isFirstRow)
	{
		roundingParam=1;
	}
	if(!isFirstRow&&isLastRow)
	{
		roundingParam=2;
	}
	if(!isFirstRow&&!isLastRow)
	{
		roundingParam=3;
	}
	
	FormRow row=new FormRow(this, roundingParam, isLastRow);
	
	if(isFirstRow)
	{
		row.addLabelWithFlag(1, "IF", true);
	}
	else
	{
		row.addSwatch(1, 30);
	}
	
	// Clicking the chip opens the variable menu for this condition; a missing variable shows an
	// empty label.
	row.addChipField(2, condition!=null&&condition.getVariable()!=null?condition.getVariable().getLabel():"", (DropdownField f)->
	{
		openFieldMenu(f, condition);
	});
	
	// The variable's position picks the operator list: 2 basic, 1 number, 3 date, 6 contains, any
	// other string.
	if(condition.getVariable()!=null&&condition.getVariable().getPosition()==2)
	{
		row.addComboBox(2, ChoiceItem.class, findChoice(basicOperators, condition.getOperator()), basicOperators, (data)->
		{
			condition.setOperator(((ChoiceItem)data).getId());
		});
	}
	else
	{
		if(condition.getVariable()!=null&&condition.getVariable().getPosition()==1)
		{
			row.addComboBox(2, ChoiceItem.class, findChoice(numberOperators, condition.getOperator()), numberOperators, (data)->
			{
				condition.setOperator(((ChoiceItem)data).getId());
			});
		}
		else if(condition.getVariable()!=null&&condition.getVariable().getPosition()==3)
		{
			row.addComboBox(2, ChoiceItem.class, findChoice(dateOperators, condition.getOperator()), dateOperators, (data)->
			{
				condition.setOperator(((ChoiceItem)data).getId());
			});
		}
		else if(condition.getVariable()!=null&&condition.getVariable().getPosition()==6)
		{
			row.addComboBox(2, ChoiceItem.class, findChoice(containsOperators, condition.getOperator()), containsOperators, (data)->
			{
				condition.setOperator(((ChoiceItem)data).getId());
			});
		}
		else
		{
			row.addComboBox(2, ChoiceItem.class, findChoice(stringOperators, condition.getOperator()), stringOperators, (data)->
			{
				condition.setOperator(((ChoiceItem)data).getId());
			});
		}
	}
	
	if(condition.getVariable()!=null)
	{
		switch(condition.getVariable().getPosition())
		{
			case 2:
				addTypedValueInput(row, condition);
				break;
			case 1:
			default:
				addValueInput(row, condition);
				break;
		}
	}
	
	// The connector is set before pruning, so the loop below sees the new value.
	row.addComboBox(3, ChoiceItem.class, findChoice(logicalConnectors, condition.getLogicalConnector()), logicalConnectors, (data)->
	{
		condition.setLogicalConnector(((ChoiceItem)data).getId());
		// Trace for a middle row: connectors [1, 0, 2, 1] after row 1 is set to 0 keep rows 0 and
		// 1 and remove rows 2 and 3.
		if(index!=conditions.size()-1)
		{
			// Drop every row after the first one that has no connector
			boolean next=false;
			for(Iterator<Condition> itr=conditions.iterator(); itr.hasNext();)
			{
				if(next)
				{
					itr.next();
					itr.remove();
				}
				else
				{
					// Once a row with connector 0 is passed, `next` stays true and every later row
					// is removed.
					next=itr.next().getLogicalConnector()==0;
				}
			}
		}
		else
		{
			// Choosing a connector on the last row appends an empty condition for the following
			// operand.
			conditions.add(new Condition());
		}
		
		// The rows are rebuilt so the visible range follows the new connectors, then a RedrawEvent
		// event is posted so listeners see the change.
		rebuildRows();
		EventBusHolder.getBus().post(new RedrawEvent());
	});
	
	return row;
}

/**
 * Free-text value; the typed text is stored as is, with no rebuild or redraw.
 */
private void addValueInput(FormRow row, Condition condition)
{
	row.addTextInput(2, condition.getValue(), (Object newValue)->
	{
		condition.setValue((String)newValue);
	});
}

/**
 * Used for position 2; the variable's value type decides which kind of combo box is shown.
 */
private void addTypedValueInput(FormRow row, Condition condition)
{
	if(condition.getVariable().getValueType()==PhotoshopTool.class)
	{
			// Preselects the tool whose label matches the stored value and stores the chosen
			// tool's toString.
			row.addComboBox(2, PhotoshopTool.class, PhotoshopTool.findByLabel(condition.getValue()), PhotoshopTool.sortedTools, (Object newValue)->
			{
				condition.setValue(newValue.toString());
				rebuildRows();
				EventBusHolder.getBus().post(new RedrawEvent());
			});
	}
	else if(condition.getVariable().getValueType()==ChoiceItem.class)
	{
		ArrayList<ChoiceItem> choicesList=new ArrayList<>();
		for(Object listItem:condition.getVariable().getOptions())
		{
			choicesList.add((ChoiceItem)listItem);
		}
		
		// A value that does not parse, such as "", leaves 0, so findById looks up id 0; "3"
		// selects id 3.
		int existingIdAsInt=0;
		try
		{
			existingIdAsInt=Integer.parseInt(condition.getValue());
		}
		catch(Exception e)
		{
			//Ignore
		}
		
		row.addComboBox(2, ChoiceItem.class, ChoiceItem.findById(existingIdAsInt, choicesList), choicesList, (Object newValue)->
		{
			// The choice is stored as its id in text form, matching the parse above.
			condition.setValue(""+((ChoiceItem)newValue).getId());
			rebuildRows();
			EventBusHolder.getBus().post(new RedrawEvent());
		});
	}
	else
	{
		// Any other value type is offered as the toString of each option, and the chosen string is
		// stored directly.
		ArrayList choices=(ArrayList)condition.getVariable().getOptions().stream().map(Object::toString).collect(Collectors.toList());
		row.addComboBox(2, String.class, condition.getValue(), choices, (Object newValue)->
		{
			condition.setValue(newValue.toString());
			rebuildRows();
			EventBusHolder.getBus().post(new RedrawEvent());
		});
	}
}

/**
 * Returns the first entry with the id, or the list's first entry when none matches; an empty list
 * would throw.
 */
private ChoiceItem findChoice(ArrayList<ChoiceItem> choices, int id)
{
	for(ChoiceItem operatorItem:choices)
	{
		if(operatorItem.getId()==id)
		{
			return operatorItem;
		}
	}
	
	return choices.get(0);
}

private void openFieldMenu(DropdownField f, Condition assoc)
{
	FittedContextMenu menu=new FittedContextMenu();
	menu.setMaxHeight(500);
	
	// Changed plugins are published before the menu is filled so the plugin section lists their
	// variables.
	if(PluginManager.getInstance().isAnyPluginChanged())
	{
		PluginManager.getInstance().publishPlugins();
	}
	
	// A disabled "IF" item serves as the menu heading.
	javafx.scene.control.MenuItem ifLabel=new javafx.scene.control.MenuItem();
	ifLabel.setText("IF");
	ifLabel.setDisable(true);
	menu.getItems().add(ifLabel);
	
	// Four sources feed the menu, and all route a pick through applyFieldChoice for this condition
	// and field.
	StateRegistry.getInstance().addOption(menu, (DynamicVariable v) -> applyFieldChoice(v, assoc, f), DynamicVariable.buttonState);
	StateRegistry.getInstance().populateLocalMenu(new MenuLevel(2), menu, (DynamicVariable v) -> applyFieldChoice(v, assoc, f));
	StateRegistry.getInstance().populateRootMenu(new MenuLevel(2), menu, (DynamicVariable v) -> applyFieldChoice(v, assoc, f));
	StateRegistry.getInstance().populatePluginMenu(new MenuLevel(2), menu, (DynamicVariable v) -> applyFieldChoice(v, assoc, f));

	// Opens at the pointer, shifted left by the field's display width.
	menu.show(f.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x-f.getDisplay().getWidth(), MouseInfo.getPointerInfo().getLocation().y);
}

private void applyFieldChoice(DynamicVariable v, Condition assoc, DropdownField f)
{
	assoc.setVariable(v);
	// The value and operator are reset because the previous ones may not fit the new variable's
	// type.
	assoc.setValue("");
	assoc.setOperator(0);
	
	// Position 6 offers only the "contains" operator, id 4, so it is selected here.
	if(v.getPosition()==6)
	{
		assoc.setOperator(4);
	}
	
	rebuildRows();
	EventBusHolder.getBus().post(new RedrawEvent());
}

/**
 * Returns the live list, so callers' changes affect evaluation, JSON and the editor.
 */
public ArrayList<Condition> getConditions()
{
	return conditions;
}

@Override
public Node getToolbarNode()
{
	// Toolbar with an enable toggle and a run button for this action.
	return new ActionToolbar(this).addEnableToggle().addRunButton().getContainer();
}

/**
 * Always false for this action, whatever the arguments.
 */
public boolean matchesPair(String action, String incomingDevice)
{
	return false;
}

/**
 * True as soon as any condition references the state; an empty list gives false.
 */
public boolean referencesState(StateDef state)
{
	for(Condition condition:conditions)
	{
		if(condition.referencesVariable(state))
		{
			return true;
		}
	}
	return false;
}

/**
 * Delegates to buildView, which creates a new rows box on each call.
 */
@Override
public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
{
	return buildView(w, marginTop, marginBottom, r, extra);
}
}
