package app.keymap.spare;

/**
 * Posted on the event bus when the helper services are to be started again (after an update has
 * been unpacked).
 */
public class ServicesStartEvent {}
