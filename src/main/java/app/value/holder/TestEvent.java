package app.value.holder;

/**
 * Bus event: send a test message to XSplit.
 */
public class TestEvent {
}
