/*
 * Three status severities, ordered from normal to error.
 */
package app.frames;

public enum StatusLevel {
	NORMAL,
	WARNING,
	ERROR
}
