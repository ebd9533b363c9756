package app.core.updater2;

/**
 * Result of Version.compare: this version against the other one within the same track.
 */
public enum VersionComparison {
	HIGHER,
	LOWER,
	SAME,
	DIFFERENT_TRACK
}
