package app.core.model2;

/**
 * Bus event: the trackers are to be updated. Carries no state.
 */
public class UpdateTrackersEvent {

	public UpdateTrackersEvent() {
		super();
	}
}
