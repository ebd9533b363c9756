package app.value.holder;

/**
 * Bus event: toggle the XSplit microphone mute.
 */
public class MicMuteEvent {
}
