package app.core.model3;

/**
 * An empty type with no fields or behaviour.
 */
public class EmptyModelH {
}
