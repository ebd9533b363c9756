/*
 * Describes one named state: an id, a display name, a code, choice data held as plain options,
 * ChoiceItem lists or IdItem items, and a numeric type, plus group and plugin tags. Each
 * constructor fills a different subset of these fields, sets type and a debug marker, then calls
 * aliases() so the alias fields mirror the main ones.
 */
package app.core.state;

import app.core.model4.ChoiceItem;
import app.core.model4.IdItem;

import java.util.ArrayList;
import java.util.Arrays;

public class StateDefinition
{
    public String id;
    public String name;
    public ArrayList<String> options = new ArrayList<>();
    public ArrayList<ChoiceItem> lists = new ArrayList<>();
    public ArrayList<IdItem> items = new ArrayList<>();
    /**
     * Left at 1 by the no-data and code-only constructors; set to 0 by the options, lists and
     * items constructors.
     */
    public int type = 1;
    public String code;
    public String group = "";
    public String plugin = "";
    /**
     * Names callers use for the fields above, kept by the constructors and setId: token and key
     * for code, label for name, prefix for id (per-item states add a suffix to it), values for
     * options.
     */
    public String token;
    public String key;
    public String label;
    public String prefix;
    public ArrayList<String> values;

    /**
     * Records which constructor built the object (0, 1, 2, 3, 5 or 6; -1 if none ran) and is only
     * shown by toString.
     */
    private int debug = -1;

    public StateDefinition()
    {
        this.id = "0";
        this.name = "Unknown State";
        debug = 0;
        aliases();
    }

    public StateDefinition(String id, String name)
    {
        this.id = id;
        this.name = name;
        debug = 1;
        aliases();
    }

    public StateDefinition(String id, String name, String code)
    {
        this.id = id;
        this.name = name;
        this.code = code;
        this.type = 1;
        debug = 2;
        aliases();
    }

    public StateDefinition(String id, String name, ArrayList<String> options)
    {
        this.id = id;
        this.name = name;
        this.options = options;
        this.type = 0;
        debug = 3;
        aliases();
    }

    public StateDefinition(String id, String name, String code, ArrayList<ChoiceItem> lists, int ignored)
    {
        this.id = id;
        this.name = name;
        this.code = code;
        this.lists = lists;
        this.type = 0;
        debug = 5;
        aliases();
    }

    public StateDefinition(ArrayList<IdItem> items, String id, String name, String code)
    {
        this.id = id;
        this.name = name;
        this.code = code;
        this.items = items;
        this.type = 0;
        debug = 6;
        aliases();
    }

    /**
     * Appends to the current options list in place and returns this so calls can chain, e.g. new
     * StateDefinition("a", "A").addOptions("On", "Off").
     */
    public StateDefinition addOptions(String... list)
    {
        this.options.addAll(Arrays.asList(list));
        return this;
    }

    /**
     * Reruns aliases() so prefix follows the new id; assigning id directly leaves prefix at the
     * old value.
     */
    public void setId(String k)
    {
        this.id = k;
        aliases();
    }

    /**
     * Copies the field references as they are at call time, so later direct writes to code, name,
     * id or options do not reach the aliases. values refers to the same list object as options, so
     * in-place changes such as addOptions show in both.
     */
    private void aliases()
    {
        token = code;
        key = code;
        label = name;
        prefix = id;
        values = options;
    }

    /**
     * Matches the default constructor's name case-insensitively; name must be non-null.
     */
    public boolean isUnknown()
    {
        return name.equalsIgnoreCase("Unknown State");
    }

    @Override
    public String toString()
    {
        String res = "";

        // Three cases: null options keep this text, an empty list gives "set is empty", and [A, B]
        // gives "( options: A, B, ) ".
        String opt = "( no options set... ) ";
        if(options != null)
        {
            if(options.size() > 0)
            {
                opt = "( options: ";
                for(String option : options)
                {
                    opt += option + ", ";
                }
                opt += ") ";
            }
            else
                opt = "( options set is empty ) ";
        }

        res = "( id = " + id + " ) ( debug = " + debug + " ) ( code = " + code + " ) ( name = " + name + " ) ( group = " + group + " ) ( plugin = " +
                      "" + plugin + " ) ( type = " + type + " ) " + opt;

        return res;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public String getGroup()
    {
        return group;
    }

    public int getType()
    {
        return type;
    }

    public StateDefinition setType(int type)
    {
        this.type = type;
        return this;
    }

    public ArrayList<String> getOptions()
    {
        return options;
    }

    public ArrayList<ChoiceItem> getLists()
    {
        return lists;
    }

    public ArrayList<IdItem> getItems()
    {
        return items;
    }
}
