package app.core.messages;

import app.core.model3.EmptyModelC;

/**
 * Bus event: the app is closing. Posted by the main window; subscribers of EmptyModelC and
 * AppClosingMessage receive it.
 */
public class AppClosingEvent extends EmptyModelC {
}
