/*
 * Holds a fixed pairing of a name with an integer index, read through two getters.
 */
package app.model2;

public class NamedIndex {
  private String name;
  private int index;

  public NamedIndex(String name, int index) {
    this.name = name;
    this.index = index;
  }

  public String getName() {
    return name;
  }

  public int getIndex() {

    return index;
  }
}
