package app.upgrades.util;

/**
 * Holds a read-only int value.
 */
public class IntHolder {

    private int value;

    /**
     * The value is set once here and there is no setter.
     */
    public IntHolder(int toSet){

        this.value = toSet;

    }

    public int getValue(){

        return this.value;

    }

}
