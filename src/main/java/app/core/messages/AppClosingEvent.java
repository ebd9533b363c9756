package app.core.messages;

import app.core.model3.AppShutdownEvent;

/**
 * Bus event: the app is closing. Posted by the main window; subscribers of AppShutdownEvent and
 * AppClosingMessage receive it.
 */
public class AppClosingEvent extends AppShutdownEvent {
}
