package app.actions.mouse.messages;

/**
 * Bus message: ask the Windows services for the current mouse location, answered by a MouseLocationMessage.
 */
public class MouseLocationRequest {
}
