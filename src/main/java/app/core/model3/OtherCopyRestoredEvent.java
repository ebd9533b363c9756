package app.core.model3;

import app.core.messages.GracefulExitEvent;

/**
 * Bus event: another running copy has been restored, so this one exits gracefully.
 */
public class OtherCopyRestoredEvent extends GracefulExitEvent {
}
