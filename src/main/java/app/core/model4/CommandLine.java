package app.core.model4;

import java.util.ArrayList;

/**
 * The argument list of a process to start: parsed user arguments with the program and its fixed
 * arguments put in front.
 */
public class CommandLine {

	private ArrayList<String> args = new ArrayList<String>();

	/**
	 * Splits the text at whitespace; double quotes group words into one argument and are removed.
	 */
	public void parse(String text) {
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		boolean hasArg = false;
		for (char c : text.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				hasArg = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (hasArg) {
					args.add(current.toString());
					current.setLength(0);
					hasArg = false;
				}
			} else {
				current.append(c);
				hasArg = true;
			}
		}
		if (hasArg) {
			args.add(current.toString());
		}
	}

	public void addLeadingArgs(String... leading) {
		for (int i = leading.length - 1; i >= 0; i--) {
			args.add(0, leading[i]);
		}
	}

	public String[] toArray() {
		return args.toArray(new String[0]);
	}

	public String[] getCommandline() {
		return toArray();
	}
}
