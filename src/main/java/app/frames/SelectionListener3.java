/*
 * Callback that receives the string a user picked from a list.
 */
package app.frames;

public interface SelectionListener3
{
    public void onSelected(String selectedItem);
}
