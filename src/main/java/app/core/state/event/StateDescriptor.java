/*
 * Read-only holder for a state's name, value and option list, set once by the constructor. The
 * list is kept as passed, and a null value replaces the empty-string default.
 */
package app.core.state.event;

import java.util.ArrayList;

public class StateDescriptor {

    private String name;
    private String value = "";
    private ArrayList<String> options;

    public StateDescriptor(String name, ArrayList<String> options, String value) {
        this.name = name;
        this.options = options;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getOptions() {
        return options;
    }

    public String getValue() {
        return value;
    }
}
