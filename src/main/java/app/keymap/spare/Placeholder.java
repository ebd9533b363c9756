package app.keymap.spare;

/**
 * Empty class with no members.
 */
public class Placeholder {}
