package app.core.model4;

/**
 * One segment of a dynamic text: plain text or a tag. A tag with controls keeps its opening
 * (hint) and closing (description) parts, e.g. "$DateTimeCustom{" and "}".
 */
public class FormField {

	private FieldType type;
	private String text;
	private String hint = "";
	private String description = "";
	private FieldKind kind;

	public FormField(FieldType type, String text) {
		this.type = type;
		this.text = text;
	}

	public FormField(FieldType type, String text, FieldKind kind) {
		this(type, text);
		this.kind = kind;
	}

	public FormField(FieldType type, String text, String hint, String description, FieldKind kind) {
		this(type, text, kind);
		this.hint = hint;
		this.description = description;
	}

	public FieldType getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public String getHint() {
		return hint;
	}

	public String getDescription() {
		return description;
	}
}
