/*
 * Holds a list of strings; the given list is kept and returned as is, without copying.
 */
package app.hue.model;

import java.util.ArrayList;

public class StringList {

    private ArrayList<String> items = new ArrayList<>();

    public StringList(ArrayList<String> items) {
        this.items = items;
    }

    public ArrayList<String> getItems() {
        return items;
    }

}
