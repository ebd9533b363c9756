/*
 * Abstract model for one action, where a subclass supplies execute and this class keeps two
 * string-keyed maps. The properties map holds descriptive flags such as name, color index and the
 * event and edit flags, and it is never written out. The values map is what toJson writes and
 * loadJson fills. Row UI is built from these: createLabelPane draws a two-color title/name pill
 * from the kColorIndex theme colors, getNodes caches that pane's children, and isShown with
 * updateLink decide when a link appears for a hidden row. Static helpers classify actions by
 * concrete type, and buildToolbar hands the action to ActionToolbar.
 */
package app.core.actions;

import app.action.writetofile.EndFileIfAction;
import app.action.writetofile.IfFileAction;
import app.action.handlers.KeepIconAsFileAction;
import app.action.input.HoldKeyPressAction;
import app.action.input.HoldKeyPressEndAction;
import app.obs.event.AutoUpdateEvent;
import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.actions.LogicElseAction;
import app.actions.LogicIfEndAction;
import app.actions.LogicRepeatAmountAction;
import app.actions.LogicRepeatAmountEndAction;
import app.core.controls.FormRow;
import app.core.config.Config;
import app.core.context.ActionContext;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.obs.conditions.ObsCpuEvent;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.util.Colors;
import app.util.StageControls;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Base model class for a single action.
 *
 * Holds property and value storage, JSON serialization of the values
 * and the UI pieces shown for the action's row.
 *
 * Subclasses implement the execution logic.
 */
public abstract class Action2 implements Serializable {

    /**
     * Type tag returned by getType unless a subclass overrides it; ErrorAction reports it as well.
     */
    public static String TYPE_BASE = "BASE_ACTION";
    /**
     * Row container a subclass may build (SpacerAction assigns it in createSpacer); dispose
     * empties it and drops the reference.
     */
    protected HBox row;
    /**
     * Form row holding this action; dispose calls clear2 on it and then releases the reference.
     */
    protected FormRow owner;
    /**
     * Optional node switched by hideWidget and showWidget; both do nothing while it is null.
     */
    protected Node widget;
    /**
     * Link last passed to createPaneWithLink, which may be null because getNodes passes null.
     */
    public Hyperlink link;
    /**
     * Nesting level; createPaneWithLink overwrites it with row_id, and isShown can only hide a row
     * at level 0.
     */
    private int level;
    private boolean hidden = false;
    private boolean readOnly = false;
    protected boolean enabled = true;
    /**
     * Descriptive flags set by subclasses through setProperty; toJson never writes this map and
     * loadJson never fills it.
     */
    private HashMap<String, Object> properties = new HashMap();
    /**
     * Serializable settings: toJson writes every entry, and loadJson merges every key of its input
     * into this map.
     */
    private HashMap<String, Object> values = new HashMap<String, Object>();
    /**
     * Cache for getNodes, null until first built and null again after clearNodes.
     */
    private ArrayList<Node> nodes = null;
    
    /**
     * Runs the action with the given variable map; the toolbar's run button passes null here.
     */
    public abstract void execute(StringMap argument_map);
    
    public String getType() {

        return TYPE_BASE;
    }
    
    public void setLevel(int l) {

        this.level = l;
    }
    
    public void setHidden(boolean hidden) {

        this.hidden = hidden;
    }
    
    public void setReadOnly(boolean readOnly) {

        this.readOnly = readOnly;
    }
    
    public boolean isSelected() {

        return readOnly;
    }
    
    public boolean isEnabled() {

        return enabled;
    }
    
    public boolean isDisabled() {

        return !enabled;
    }
    
    public void setEnabled(boolean e) {

        enabled = e;
    }
    
    /**
     * Stores the link and replaces level with row_id before building the label pane, so a later
     * isShown call sees the new level.
     */
    public Pane createPaneWithLink(int w, int marginTop, int marginBottom, int r, int extra, Hyperlink link, int row_id) {

        this.link = link;
        this.level = row_id;
        return createLabelPane(w, marginTop, marginBottom, r, extra);
    }
    
    /**
     * Builds a pill of two white-text labels: the title on getColor with rounded left corners,
     * then getName2 on getAltColor with rounded right corners. Both labels get the same top and
     * bottom margins.
     */
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

        String hexColor = Colors.fromFxColor(getColor());
        String hexAltColor = Colors.fromFxColor(getAltColor());
        HBox container = new HBox(0.0);
        Label label = new Label(getTitle());
        label.setStyle("-fx-background-color: " + hexColor + ";-fx-background-radius: 10 0 0 10;    " + "-fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
        Label label2 = new Label(getName2());
        label2.setStyle("-fx-background-color: " + hexAltColor + ";-fx-background-radius: 0 10 10 0;    " + "-fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
        container.getChildren().addAll(new Node[] { label, label2 });
        HBox.setMargin(label, new Insets(marginTop, 0.0, marginBottom, 0.0));
        HBox.setMargin(label2, new Insets(marginTop, 0.0, marginBottom, 0.0));
        return container;
    }
    
    public Pane createExtraPane() {

        return null;
    }
    
    /**
     * getNodes calls this for FOR_RANGE_CONNECTORS and iterates the result, so an action used in
     * that context must return a pane here.
     */
    public Pane createConnectorPane() {

        return null;
    }
    
    /**
     * The hidden flag only counts for a top-level, non-event action; hidden=true at level 2, or an
     * event at level 0, still returns true.
     */
    public boolean isShown() {

        if (hidden && level == 0 && !isEvent()) return false;
        return true;
    }
    
    /**
     * Shows the given link at width 50 only when the action is not shown; otherwise hides it and
     * sets width 0 so it takes no space. A null link is ignored.
     */
    public void updateLink(Hyperlink link) {

        if (link == null) return;
        if (isShown()) {
            link.setVisible(false);
            StageControls.setControlWidth(link, 0);
        } else {
            link.setVisible(true);
            StageControls.setControlWidth(link, 50);
        }
    }
    
    public void onShow() {

    }
    
    public void onHide() {

    }
    
    /**
     * Sets color1 and color2 as inline looked-up colors for the actionCheckbox style class to use.
     */
    public static CheckBox createCheckBox(String title, String hexColor, String hexAltColor) {

        CheckBox enabledCb = new CheckBox(title);
        enabledCb.getStyleClass().add("actionCheckbox");
        enabledCb.setStyle("color1: " + hexColor + ";color2: " + hexAltColor + "; -fx-font-size: 13px;");
        return enabledCb;
    }
    
    protected void setProperty(String p, Object v) {

        this.properties.put(p, v);
    }
    
    public Object getProperty(String name) {

        return this.properties.get(name);
    }
    
    protected void setValue(String p, Object v) {

        this.values.put(p, v);
    }
    
    public Object getValue2(String name) {

        return this.values.get(name);
    }
    
    /**
     * Same effect as setValue, but public, so callers outside the hierarchy can write serialized
     * values.
     */
    public void putValue(String p, Object v) {

        this.values.put(p, v);
    }
    
    /**
     * An absent key means false; a stored value must be a Boolean, since the cast and unboxing
     * throw on any other type or null. isEvent, isOnHoldReady, isIsc and isOmsEnabled follow the
     * same rule.
     */
    public boolean isEdit() {

        if (properties.containsKey("kIsEdit")) {
            return (Boolean) properties.get("kIsEdit");
        }
        return false;
    }
    
    public boolean isEvent() {

        if (properties.containsKey("kIsEvent")) {
            return (Boolean) properties.get("kIsEvent");
        }
        return false;
    }
    
    public boolean isOnHoldReady() {

        if (properties.containsKey("kIsOnHoldReady")) {
            return (Boolean) properties.get("kIsOnHoldReady");
        }
        return false;
    }
    
    public boolean isIsc() {

        if (properties.containsKey("kISC")) {
            return (Boolean) properties.get("kISC");
        }
        return false;
    }
    
    /**
     * Writes KEY_TYPE from kActionType first, then every value, then kIEn. Because loadJson copies
     * every input key into values, a loaded KEY_TYPE entry replaces the property written first,
     * while kIEn is put last so the live enabled flag wins over any stored copy.
     */
    public JSONObject toJson() {

        JSONObject obj = new JSONObject();
        obj.put("KEY_TYPE", getProperty("kActionType"));
        Iterator it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            obj.put((String) pair.getKey(), pair.getValue());
        }
        obj.put("kIEn", enabled);
        return obj;
    }
    
    /**
     * Merges into the existing values without clearing them, so keys absent from json keep their
     * old entries. kIEn sets enabled, defaulting to true if it cannot be read as a boolean, and is
     * also stored in values. onLoaded runs only after every key is copied.
     */
    public void loadJson(String json) {

        JSONObject obj = new JSONObject(json);

        if (obj.has("kIEn")) {
            setEnabled(obj.optBoolean("kIEn", true));
        }

        Iterator it = obj.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object val = obj.get(key);
            values.put(key, val);
        }
        onLoaded();
    }
    
    /**
     * Hook called at the end of loadJson, once values holds every loaded key.
     */
    public void onLoaded() {

    }
    
    public String toJsonString() {

        return toJson().toString();
    }
    
    /**
     * kColorIndex must be an Integer theme index; with no index, both getColor and getAltColor
     * return null.
     */
    public Color getColor() {

        if (properties.containsKey("kColorIndex")) {
            return ThemeColors.getColor((Integer) getProperty("kColorIndex"));
        }
        return null;
    }

    public Color getAltColor() {

        if (properties.containsKey("kColorIndex")) {
            return ThemeColors.getAltColor((Integer) getProperty("kColorIndex"));
        }
        return null;
    }
    
    /**
     * Returns the kName property converted to text, or an empty string when it is absent;
     * getLegacyName, getTitle and getDefaultName all use format 1.
     */
    public String getNameText(int action_format) {

        String label = "";
        if (action_format == 0) {
            if (properties.containsKey("kName")) label += properties.get("kName");
        } else {
            if (properties.containsKey("kName")) label += properties.get("kName");
        }

        return label;
    }
    
    @Deprecated
    public String getLegacyName() {

        return getNameText(1);
    }
    
    public String getTitle() {

        return getNameText(1);
    }
    
    public String getDefaultName() {

        return getNameText(1);
    }
    
    /**
     * Unlike getNameText, this casts kName to String and gives null rather than an empty string
     * when it is absent.
     */
    public String getName2() {

        if (properties.containsKey("kName")) return (String) getProperty("kName");
        return null;
    }
    
    public void onRefresh() {

    }
    
    /**
     * Empties and releases the row and the owner; the null checks make a second call a no-op.
     */
    public void dispose() {

        if (row != null) {
            row.getChildren().clear();
            row = null;
        }
        if (owner != null) {
            owner.clear2();
            owner = null;
        }
    }
    
    public void onScale(double scale) {

    }
    
    public String getHint() {

        return "";
    }

    /**
     * Accepts a numeric string, a Double or an Integer, tried in that order. "2.5" gives 2.5; a
     * Double 3.0 fails the String cast and returns 3.0; an Integer 7 falls through to 7.0. A
     * missing key, an unparsable string or any other type gives 0.0.
     */
    public Double getRangeStart() {

        if (values.containsKey("kRangeStart")) {
            try {
                // Try to parse as string
                return Double.parseDouble((String) getValue2("kRangeStart"));
            } catch (Exception e1) {
                try {
                    // Try to cast as double
                    return (Double) getValue2("kRangeStart");
                } catch (Exception e2) {
                    try {
                        // Try to cast as int and convert to double
                        return (double) ((int) getValue2("kRangeStart"));
                    } catch (Exception e3) {
                        // All parsing attempts failed, return default
                    }
                }
            }
        }
        return 0.0;
    }

    /**
     * Same conversion as getRangeStart, but a missing or unreadable value gives 100.0, so the
     * default range runs from 0 to 100.
     */
    public Double getRangeEnd() {

        if (values.containsKey("kRangeEnd")) {
            try {
                // Try to parse as string
                return Double.parseDouble((String) getValue2("kRangeEnd"));
            } catch (Exception e1) {
                try {
                    // Try to cast as double
                    return (Double) getValue2("kRangeEnd");
                } catch (Exception e2) {
                    try {
                        // Try to cast as int and convert to double
                        return (double) ((int) getValue2("kRangeEnd"));
                    } catch (Exception e3) {
                        // All parsing attempts failed, return default
                    }
                }
            }
        }
        return 100.0;
    }

    /**
     * Accepts only a numeric string or an Integer, e.g. "0.5" gives 0.5 and Integer 2 gives 2.0.
     * Any other type, including a Double, and a missing key give 0.0.
     */
    public double getRangeScale() {

        if (values.containsKey("kRangeScale")) {
            try {
                // Try to parse as string
                return Double.parseDouble((String) getValue2("kRangeScale"));
            } catch (Exception e1) {
                // If parsing fails, check if it's an Integer
                Object scale = getValue2("kRangeScale");
                if (scale instanceof Integer) {
                    return (double) ((int) scale);
                }
                return 0.0;
            }
        }
        return 0.0;
    }
    
    public boolean isOmsEnabled() {

        if (properties.containsKey("kIOMS")) {
            return (Boolean) properties.get("kIOMS");
        }
        return false;
    }
    
    public String getCategory() {

        return "unknown";
    }
    
    public JSONObject createDefaultJson() {

        return new JSONObject();
    }
    
    /**
     * Builds once and caches: the pane's children are copied in order into nodes while still
     * parented by that pane, and later calls return the same list until clearNodes. Building
     * through createPaneWithLink resets level to 0 and link to null as a side effect.
     */
    public ArrayList<Node> getNodes(ActionContext context) {

        if (nodes == null) {
            nodes = new ArrayList<Node>();
            Pane p = null;
            if (context == ActionContext.FOR_RANGE_CONNECTORS) {
                p = createConnectorPane();
            } else {
                p = createPaneWithLink(0, 0, 0, 0, 0, null, 0);
            }
            for (Node n : p.getChildren()) {
                if (n instanceof Label) {
                    nodes.add(n);
                } else if (n instanceof StackPane) {
                    nodes.add(n);
                } else {
                    nodes.add(n);
                }
            }
        }
        return nodes;
    }
    
    /**
     * Drops the cache so the next getNodes call rebuilds the pane.
     */
    public void clearNodes() {

        if (nodes != null) {
            nodes.clear();
            nodes = null;
        }
    }
    
    /**
     * A kCI property wins and must be an Integer. Otherwise it reads a static THEME_COLOR_INDEX
     * declared on the runtime class itself, not inherited, and maps it through
     * Action.mapLegacyCategory. A missing field or any other failure yields 0.
     */
    public int getThemeColorIndex() {

        if (properties.containsKey("kCI")) {
            return (int) properties.get("kCI");
        }
        try {
            return Action.mapLegacyCategory(getClass().getDeclaredField("THEME_COLOR_INDEX").getInt(null));
        } catch (Exception e) {
            return 0;
        }
    }
    
    public boolean hasProperty(String key) {

        if (properties.containsKey(key)) {
            return true;
        }
        return false;
    }
    
    /**
     * Five types count regardless of their event flag; any other action counts only if it is
     * flagged as an event and is not one of the four excluded event types.
     */
    public static boolean isEventCapable(Action2 action) {

        if (action instanceof IfStatementAction) return true;
        if (action instanceof IfFileAction) return true;
        if (action instanceof LogicRepeatAmountAction) return true;
        if (action instanceof HoldKeyPressAction) return true;
        if (action instanceof ExtendedIfStatement) return true;
        if (action.isEvent()) {
            if (action instanceof AutoUpdateEvent) {
                return false;
            }
            if (action instanceof ObsCpuEvent) return false;
            if (action instanceof ObsSourceOutputToIcon) return false;
            if (action instanceof KeepIconAsFileAction) return false;
            return true;
        }
        return false;
    }
    
    /**
     * True only for LogicElseAction instances, including subclasses.
     */
    public static boolean isConditionAction(Action2 action) {

        if (action instanceof LogicElseAction) return true;;
        return false;
    }
    
    /**
     * True for the four end types checked below and their subclasses.
     */
    public static boolean isCounterAction(Action2 action) {

        if (action instanceof LogicIfEndAction) return true;
        if (action instanceof EndFileIfAction) return true;
        if (action instanceof HoldKeyPressEndAction) return true;
        if (action instanceof LogicRepeatAmountEndAction) return true;
        return false;
    }
    
    // TOOLBAR
    public Node getToolbarNode() {
        return buildToolbar(null);
    }

    /**
     * Adds the controls in the order enable toggle, docs button, run button; ActionToolbar may
     * leave out the docs and run buttons.
     */
    public Node buildToolbar(ActionOptions options) {

        return new ActionToolbar(this)
                .addEnableToggle()
                .addDocsButton()
                .addRunButton()
                .getContainer();
    }

    public void setWidget(Node widget) {

        this.widget = widget;
    }

    public void hideWidget() {

        if (widget != null) {
            widget.setVisible(false);
        }
    }

    public void showWidget() {

        if (widget != null) {
            widget.setVisible(true);
        }
    }

    /**
     * Default does nothing and returns 0.
     */
    public int runAction(Config config, Page page, int col, int row, StringMap variables, ClientConnection connection) {

        return 0;
    }
}
