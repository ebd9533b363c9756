package app.actions.files.watch;

/**
 * Bus message posted after the pages were sent: file watchers of pages no device shows any more
 * can be stopped.
 */
public class LinkRefsReset {
}
