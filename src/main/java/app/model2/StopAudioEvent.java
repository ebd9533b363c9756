package app.model2;

/**
 * Bus event: stop all audio that is playing.
 */
public class StopAudioEvent {
}
