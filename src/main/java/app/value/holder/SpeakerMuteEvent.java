package app.value.holder;

/**
 * Bus event: toggle the XSplit speaker (main volume) mute.
 */
public class SpeakerMuteEvent {
}
