package app.core.model4;

/**
 * Kind of a segment of a dynamic text: plain text or a tag.
 */
public enum FieldType {
	TYPE_TEXT,
	TYPE_TAG,
	TYPE_TAG_WITH_CONTROLS,
	TYPE_TAG_WITH_JSON_SELECTOR
}
