/*
 * Holds one state definition: an id, a display name, a default value, a color, a type code and a
 * boolean flag. It turns that definition into a flat JSON object and reads it back, builds a
 * placeholder string from the id, and builds a ChoiceItem for the type code. Instances sort by
 * display name, ignoring case, while equals matches on the id, ignoring case. duplicate renames
 * the definition in place until its id is one the ValueManager singleton does not yet contain.
 */
package app.state;

import app.core.model4.ChoiceItem;
import app.folders.menu.ValueManager;
import app.frames.Messages;
import app.plugin.Plugin;

import org.json.JSONObject;

public class StateDef implements Comparable
{
    /**
     * color starts as "#4682d4" and keeps that value after fromJson when STATE_COLOR is absent.
     */
    private String     stateId, prettyName, defaultValue, color = "#4682d4";
    /**
     * type stays -1 until set; toTypeOption turns -1, and any code other than 0, 1 or 3, into the
     * freeform option.
     */
    private int type = -1;
    /**
     * Stored as a boolean but written to JSON as the int 1 or 0 under "kiP".
     */
    private boolean flag = false;
    
    @Override
    public boolean equals(Object other)
    {
        // Ids compare ignoring case, so "Temp" equals "temp"; null or any other class fails the
        // instanceof test and gives false.
        if(other instanceof StateDef) {
            return ((StateDef)other).getStateId().equalsIgnoreCase(stateId);
        } else {
            return false;
        }
    }
    
    public StateDef(String stateId, String prettyName, String defaultValue)
    {
        this.stateId = stateId;
        this.prettyName = prettyName;
        this.defaultValue = defaultValue;
    }
    
    public String getStateId() {
        return stateId;
    }
    
    public void setStateId(String stateId) {
        this.stateId = stateId;
    }
    
    public String getPrettyName() {
        return prettyName;
    }
    
    public void setPrettyName(String prettyName) {
        this.prettyName = prettyName;
    }
    
    public String getDefaultValue() {
        return defaultValue;
    }
    
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    /**
     * Writes all six fields; fromJson reads back the same keys, so a round trip keeps every value.
     */
    public JSONObject toJson()
    {
        JSONObject newState = new JSONObject();
        
        newState.put("STATE_ID", stateId);
        newState.put("STATE_PRETTY_NAME", prettyName);
        newState.put("STATE_DEFAULT_VALUE", defaultValue);
        newState.put("STATE_COLOR", color);
        newState.put("kT", type);
        newState.put("kiP", flag ? 1 : 0);
        
        return newState;
    }
    
    public static StateDef fromJson(String data)
    {
        // The three STATE_ keys are required, and getString throws JSONException if one is
        // missing; the last three keys are optional and leave the field defaults in place.
        JSONObject json = new JSONObject(data);
        
        StateDef stateDef = new StateDef(
            json.getString("STATE_ID"),
            json.getString("STATE_PRETTY_NAME"),
            json.getString("STATE_DEFAULT_VALUE")
        );
        
        if(json.has("STATE_COLOR")) {
            stateDef.setColor(json.getString("STATE_COLOR"));
        }
        
        if(json.has("kT")) {
            stateDef.setType(json.getInt("kT"));
        }
        
        if(json.has("kiP")) {
            // Only the value 1 sets the flag; 0 or any other number clears it.
            stateDef.setFlag(json.getInt("kiP") == 1);
        }
        
        return stateDef;
    }
    
    @Override
    public String toString()
    {
        // Returns the display name, not the id, so anything that converts this def to text shows
        // the pretty name.
        return prettyName;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }
    
    public String toPlaceholder()
    {
        // The result is the plugin prefix, then the raw id, then a closing brace; the id's case is
        // kept.
        return Plugin.VALUE_PREFIX + stateId + "}";
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    
    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }
    
    /**
     * Orders case-insensitively and backs compareTo; both defs need a non-null pretty name.
     */
    public int compareByPrettyName(StateDef state)
    {
        return prettyName.compareToIgnoreCase(state.getPrettyName());
    }
    
    public ChoiceItem toTypeOption()
    {
        // Codes 0, 1 and 3 keep their own id with a localized label; every other code becomes id
        // -1 with the freeform label.
        switch(type) {
            case 0:
                return new ChoiceItem(type, Messages.getMessage("Global.text"));
            case 1:
                return new ChoiceItem(type, Messages.getMessage("Global.number"));
            case 3:
                return new ChoiceItem(type, Messages.getMessage("Global.time"));
            default:
                return new ChoiceItem(-1, Messages.getMessage("Global.freeform"));
        }
    }
    
    /**
     * Renames this def in place to a free id, checked against ValueManager values. For id "a":
     * tries "a_copy", then "a_copy_1", "a_copy_2" and so on; the pretty name gains " - copy" and
     * the same number.
     */
    public void duplicate()
    {
        String newName = stateId + "_copy",
                prettyNew = prettyName + " - copy";
        // A candidate id is free when ValueManager.containsValue returns false for it.
        boolean unusedName = ValueManager.getInstance().containsValue(newName) ? false : true;
        int tries = 1;
        
        while(!unusedName) {
            // The suffix is always built on the base "_copy" id, so the third try is "a_copy_3",
            // not "a_copy_2_3".
            String nextTry = newName + "_" + tries,
                   nextPretty = prettyNew + " " + tries;
            unusedName = ValueManager.getInstance().containsValue(nextTry) ? false : true;
            if(unusedName) {
                newName = nextTry;
                prettyNew = nextPretty;
            }
            tries++;
        }
        
        // Only the id is checked against ValueManager; the pretty name just follows the same
        // number without a check of its own.
        setPrettyName(prettyNew);
        setStateId(newName);
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a StateDef throws ClassCastException here.
        return compareByPrettyName((StateDef)o);
    }
}
