package app.core.model4;

/**
 * A mutable pair of strings, e.g. a state name and its value.
 */
public class Pair2 {

	private String first;
	private String second;

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(String second) {
		this.second = second;
	}
}
