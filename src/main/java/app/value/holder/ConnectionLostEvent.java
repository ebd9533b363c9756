package app.value.holder;

/**
 * Bus event: no XSplit connection is running any more.
 */
public class ConnectionLostEvent {
}
