/*
 * Turns positional value arrays into configured action objects and builds the JavaFX row that
 * shows one action. createAction creates an instance of a definition's action class and, for
 * plug-in actions, hands the values and the definition's params to populateAction.
 * populatePluginAction fills event actions in the same positional way. buildActionRow asks a theme
 * renderer for the row content and wraps it by action kind, while getNodeText and extractNodeText
 * turn a built row back into plain text.
 */
package app.core.actions;

import app.action.handlers.KeepIconAsFileAction;
import app.obs.event.AutoUpdateEvent;
import app.actions2.StartApplicationAction;
import app.core.actions.ui.render.RowRendererBase;
import app.core.context.ActionContext;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.theme.ThemeSchemes;
import app.core.theme.ThemeSchemes.ThemeColors;
import app.core.ui.InputRow;
import app.core.ui.OptionsField;
import app.core.ui.PickerField;
import app.core.ui.StyledField;
import app.core.ui.TagBar;
import app.core.ui.TemplateEditor;
import app.core.ui.TemplateField;
import app.core.utilities.Pref;
import app.obs.conditions.ObsCpuEvent;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.plugin.PluginAction;
import app.plugin.PluginEventAction;
import app.plugin.PluginVariable;
import app.plugin.ValueEntry;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionBuilder {
   /**
    * Reads values by fixed position: 0 action id, 1 plug-in id, 2 name, 3 prefix, 4 type, 5
    * command, 6 and 7 light and dark colors, 8 execution type. These nine slots must exist or
    * indexing throws. Slots 9 hold flag, 10 format, 11 data, 12 values and 13 description are
    * optional and are skipped when the array is shorter or the slot is null.
    */
   public static void populateAction(PluginAction action, Object[] values, ArrayList<Pair<String, Object>> params) {
      action.setActionId((String)values[0]);
      action.setPluginId((String)values[1]);
      action.setName((String)values[2]);
      action.setPrefix((String)values[3]);
      action.setType((Integer)values[4]);
      // A command may be missing as a Java null or as the JSON null marker, and either way the
      // action keeps its current command.
      if (values[5] != null && !JSONObject.NULL.equals(values[5])) {
         action.setCommand((String)values[5]);
      }

      // A color arrives as a Color object or as a packed RGB integer; for example 0xFF8000 becomes
      // red 255, green 128, blue 0 at full opacity, and any other type fails the Integer cast.
      if (values[6] instanceof Color) {
         action.setLightColor((Color)values[6]);
      } else {
         action.setLightColor(new Color((Integer)values[6]));
      }

      if (values[7] instanceof Color) {
         action.setDarkColor((Color)values[7]);
      } else {
         action.setDarkColor(new Color((Integer)values[7]));
      }

      action.setExecutionType((Integer)values[8]);
      if (values.length > 9 && values[9] != null) {
         action.setHoldEnabled((Boolean)values[9]);
      }

      if (values.length > 10 && values[10] != null) {
         action.setFormat((String)values[10]);
      }

      // The data at index 11 is only read when the array has more than 11 entries.
      if (values.length > 11) {
         if (values[11] instanceof JSONArray) {
            JSONArray dataArray = (JSONArray)values[11];
            ArrayList data = new ArrayList();

            // Null slots are skipped silently, and an entry that PluginVariable.parse rejects is
            // logged and dropped, so the stored list can be shorter than the JSON array.
            for(int i = 0; i < dataArray.length(); ++i) {
               if (!dataArray.isNull(i)) {
                  JSONObject entry = dataArray.getJSONObject(i);
                  if (entry != null) {
                     PluginVariable variable = PluginVariable.parse(entry);
                     if (variable != null) {
                        data.add(variable);
                     } else {
                        Logger.getInstance().logWarnWithSource("Actions", "Could not load plug-in actions data from string: " + entry.toString());
                     }
                  } else {
                     Logger.getInstance().logWarnWithSource("Actions", "Plug-in data entry exists but seems to be null.");
                  }
               }
            }

            action.setData(data);
         } else if (values[11] != null) {
            action.setData((ArrayList)values[11]);
         }
      }

      // The values at index 12 likewise need more than 12 entries; a JSON array is parsed entry by
      // entry, and anything else is taken as a ready list.
      if (values.length > 12) {
         if (values[12] instanceof JSONArray) {
            JSONArray valueArray = (JSONArray)values[12];
            ArrayList entries = new ArrayList();

            // Null slots are skipped, and the result of ValueEntry.fromJson for every other slot
            // is added as is.
            for(int i = 0; i < valueArray.length(); ++i) {
               if (!valueArray.isNull(i)) {
                  JSONObject entry = valueArray.getJSONObject(i);
                  entries.add(ValueEntry.fromJson(entry));
               }
            }

            action.setValues(entries);
         } else if (values[12] != null) {
            action.setValues((ArrayList)values[12]);
         }
      }

      if (values.length > 13 && values[13] != null) {
         action.setDescription((String)values[13]);
      }

      // The on-hold format is looked up only for actions that report themselves ready for holding,
      // and this check runs after the hold flag and the other fields above have been set.
      if (action.isOnHoldReady()) {
         String onHoldFormat = (String)ThreadUtils.findValue("onholdFormat", params);
         if (onHoldFormat != null) {
            action.setFormatOnHold(onHoldFormat);
         }
      }

      // Each of the three multi-line settings is fetched from params under its key and applied
      // only when the lookup is non-null; an empty or null params list skips all three.
      if (params != null && params.size() > 0) {
         String formatLines = (String)ThreadUtils.findValue("formatMultiline", params);
         if (formatLines != null) {
            action.setFormatLines(formatLines);
         }

         String actionLines = (String)ThreadUtils.findValue("linesActionJsonArray", params);
         if (actionLines != null) {
            action.setActionLines(actionLines);
         }

         String onHoldLines = (String)ThreadUtils.findValue("linesOnholdJsonArray", params);
         if (onHoldLines != null) {
            action.setOnHoldLines(onHoldLines);
         }
      }

   }

   /**
    * Uses the same positional scheme for event actions: 0 event id, 1 plug-in id, 2 type, 3 name,
    * 4 description, 5 options, 6 format, and an optional JSON data array at 7.
    */
   public static void populatePluginAction(PluginEventAction eventAction, Object[] values) {
      eventAction.setEventId((String)values[0]);
      eventAction.setPluginId((String)values[1]);
      eventAction.setType((Integer)values[2]);
      eventAction.setName((String)values[3]);
      eventAction.setDescription((String)values[4]);
      // Options given as a JSON array become a list of its non-null strings.
      if (values[5] instanceof JSONArray) {
         JSONArray optionArray = (JSONArray)values[5];
         ArrayList options = new ArrayList();

         for(int i = 0; i < optionArray.length(); ++i) {
            if (!optionArray.isNull(i)) {
               options.add(optionArray.getString(i));
            }
         }

         eventAction.setOptions(options);
      } else if (values[5] instanceof String) {
         // A plain string in the options slot is not parsed, and the action gets an empty list
         // instead.
         eventAction.setOptions(new ArrayList<String>());
      } else {
         // Anything else is cast to a list as is, so a null slot sets null options.
         eventAction.setOptions((ArrayList)values[5]);
      }

      eventAction.setFormat((String)values[6]);
      if (values.length > 7) {
         eventAction.setData((JSONArray)values[7]);
      }

   }

   /**
    * Creates a fresh action through the no-argument constructor of the definition's action class
    * and fills it when values are given. Any exception, such as a missing constructor or a failed
    * cast during population, is logged and gives null, so callers must handle null.
    */
   public static Action2 createAction(Action definition, Object[] values) {
      try {
         Action2 action = (Action2)definition.getActionClass().getConstructor().newInstance();
         if (values != null && values.length > 0) {
            // Plug-in actions get the full positional fill plus the definition's params, and a
            // start-application action reads only its run type from slot 0. Other types ignore
            // values.
            if (action instanceof PluginAction) {
               populateAction((PluginAction)action, values, definition.getParams());
            } else if (action instanceof StartApplicationAction) {
               ((StartApplicationAction)action).setRunType((Integer)values[0]);
            }
         }

         return action;
      } catch (Exception e) {
         Logger.getInstance().logError("Actions", "Could not add action: " + e.getLocalizedMessage());
         return null;
      }
   }

   /**
    * Renders with the theme renderer chosen in preferences. An action with no nodes for the
    * context gets a placeholder pane. Otherwise, events with a related action sit under a header,
    * spacers show only a footer, and all other actions show the content directly.
    */
   public static HBox buildActionRow(Action2 action, Action2 relatedAction, Action2 otherAction, ActionContext context) {
      RowRendererBase renderer = ThemeSchemes.createRenderer(Pref.getInstance().getActionTheme());
      HBox row = new HBox();
      row.setStyle("-fx-background-color: transparent;-fx-background-insets: 0 0 0 0;-fx-border-style: none, none, none, none;-fx-table-cell-border-color: #0000FF;-fx-background-insets: 0;-fx-padding: 0;");
      if (action.getNodes(context) == null) {
         Pane pane = action.createPaneWithLink(0, 0, 0, 0, 0, null, 0);
         row.getChildren().add(pane);
      } else {
         String color;
         String altColor;
         // A kColorIndex property selects a theme palette entry; without it the action's own
         // colors are used, and both are turned into color strings for the renderer.
         if (action.hasProperty("kColorIndex")) {
            color = Colors.fromFxColor(ThemeColors.getColor((Integer)action.getProperty("kColorIndex")));
            altColor = Colors.fromFxColor(ThemeColors.getAltColor((Integer)action.getProperty("kColorIndex")));
         } else {
            color = Colors.fromFxColor(action.getColor());
            altColor = Colors.fromFxColor(action.getAltColor());
         }

         HBox content = renderer.buildRow(action, color, altColor, null, context);
         if (action.isEvent() && relatedAction != null) {
            VBox column;
            HBox headerBox;
            HBox contentBox;
            // These four related-action types get an empty header box with a 40-pixel bottom
            // margin in place of a rendered footer. Every other related action gets a footer drawn
            // as not disabled.
            if (!(relatedAction instanceof ObsCpuEvent) && !(relatedAction instanceof AutoUpdateEvent) && !(relatedAction instanceof KeepIconAsFileAction) && !(relatedAction instanceof ObsSourceOutputToIcon)) {
               column = new VBox();
               headerBox = renderer.buildFooter(color, altColor, false);
               column.getChildren().add(headerBox);
               contentBox = new HBox();
               contentBox.getChildren().addAll(new Node[]{content});
               column.getChildren().add(contentBox);
               row.getChildren().addAll(new Node[]{column});
            } else {
               column = new VBox();
               headerBox = new HBox();
               column.getChildren().add(headerBox);
               VBox.setMargin(headerBox, new Insets(0.0D, 0.0D, 40.0D, 0.0D));
               contentBox = new HBox();
               contentBox.getChildren().addAll(new Node[]{content});
               column.getChildren().add(contentBox);
               row.getChildren().addAll(new Node[]{column});
            }
         } else if (action instanceof SpacerAction) {
            // A spacer shows only its footer, drawn with its disabled state, and the content
            // rendered above is not added.
            VBox column = new VBox();
            HBox footer = renderer.buildFooter(color, altColor, action.isDisabled());
            column.getChildren().add(footer);
            row.getChildren().addAll(new Node[]{column});
         } else {
            row.getChildren().addAll(new Node[]{content});
         }
      }

      return row;
   }

   /**
    * The node must be a Pane because its children are read after a cast; a null node gives an
    * empty string.
    */
   public static String getNodeText(Node node) {
      String text = "";
      if (node != null) {
         // Each child adds a space and then its text, so the result starts with a space and
         // unsupported children still add one. For example, labels "A" and "B" around a plain Pane
         // give " A  B".
         for(Iterator iterator = ((Pane)node).getChildren().iterator(); iterator.hasNext(); text = text + " " + extractNodeText((Node)iterator.next())) {
         }

         return text;
      } else {
         return text;
      }
   }

   /**
    * The first matching type wins, so the order of these checks matters for subclasses. Each
    * supported control yields its trimmed shown or entered text, and any other node gives an empty
    * string.
    */
   private static String extractNodeText(Node node) {
      if (node instanceof Label) {
         return ((Label)node).getText().trim();
      } else if (node instanceof ComboBox) {
         Object value = ((ComboBox)node).getValue();
         // A combo box value counts only as a String or as a ChoiceItem, whose label is used; any
         // other value, or no selection, gives an empty string.
         return value instanceof String ? ((String)value).trim() : (value instanceof ChoiceItem ? ((ChoiceItem)value).getLabel().trim() : "");
      } else if (node instanceof TagBar) {
         return ((TagBar)node).getText().trim();
      } else if (node instanceof TemplateEditor) {
         return ((TemplateEditor)node).getValue().trim();
      } else if (node instanceof StyledField) {
         return ((StyledField)node).getTextField().getText().trim();
      } else if (node instanceof OptionsField) {
         return ((OptionsField)node).getTextField().getText().trim();
      } else if (node instanceof PickerField) {
         return ((PickerField)node).getTextField().getText().trim();
      } else if (node instanceof TemplateField) {
         return ((TemplateField)node).getLabel().getText().trim();
      } else if (node instanceof InputRow) {
         return ((InputRow)node).getInput().getText().trim();
      } else {
         // A stack pane is searched recursively by adding each child's text and a space, then
         // trimming, so children "x" and "y" give "x y".
         if (node instanceof StackPane) {
            String text = "";

            for(Iterator iterator = ((StackPane)node).getChildren().iterator(); iterator.hasNext(); text = text + extractNodeText((Node)iterator.next()).trim() + " ") {
            }

            return text.trim();
         }

         return "";
      }
   }
}
