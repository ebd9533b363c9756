package app.core.model4;

/**
 * Control used to edit the parameters of a tag segment.
 */
public enum FieldKind {
	TYPE_TEXT_FIELD
}
