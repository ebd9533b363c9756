package app.core.state;

/**
 * State holder is a class that is used to contain the type definition of the state and its value.
 */
public class StateHolder<T> {

    /**
     * Has no defaults: value and state stay null until their setters are called.
     */
    private T value;
    private StateDefinition state;

    public void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setState(StateDefinition state) {
        this.state = state;
    }

    public StateDefinition getState() {
        return state;
    }
}
