/*
 * A raw Comparator over JavaFX menu items, used to sort them; it casts each argument to MenuItem,
 * so any other type makes compare throw a ClassCastException.
 */
package app.actions;

import java.util.Comparator;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

/** Orders menus before plain menu items, then by their text. */
class MenuItemComparator implements Comparator {
    final IfStatementAction owner;
    MenuItemComparator(IfStatementAction i){owner=i;}
    public int compareMenuItems(MenuItem first,MenuItem second)
    {
        if((first instanceof Menu)&&!(second instanceof Menu))
        {
            return -1;
        }
        if(!(first instanceof Menu)&&(second instanceof Menu))
        {
           return 1;
        }
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; an item with null
        // text throws NullPointerException.
        return first.getText().compareTo(second.getText());
    }
    @Override
    public int compare(Object o1, Object o2) {
        return compareMenuItems((MenuItem)o1,(MenuItem)o2);
    }
}
