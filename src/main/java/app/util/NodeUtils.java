package app.util;

import app.core.variables.Group;

import java.util.ArrayList;

import javafx.scene.Node;

/**
 * Node helpers; the code lives in ThreadUtils.
 */
public class NodeUtils {

    /**
     * Extra value groups for the value picker of the field.
     */
    public static ArrayList<Group> getMenuItems(Node field) {
        return ThreadUtils.getMenuItems(field);
    }
}
