package app.core.model3;

/**
 * Bus event: the app is closing. Posted by the tray menu; subscribers of AppShutdownEvent and
 * AppClosingMessage receive it.
 */
public class AppClosingEvent extends AppShutdownEvent {
}
