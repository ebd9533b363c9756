package app.core.model2;

/**
 * A labelled span from start to end with its text; enabled is stored but has no getter.
 */
public class Segment {
	private int start;
	private int end;
	private String text;
	private String label;
	private boolean enabled;

	public Segment(int start, int end, String text, String label, boolean enabled) {
		super();
		this.start = start;
		this.end = end;
		this.text = text;
		this.enabled = enabled;
		this.label = label;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getText() {
		return text;
	}

	public String getLabel() {
		return label;
	}

}
