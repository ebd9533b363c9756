/*
 * Declares shared state definitions for OBS local values, each pairing an id, a localized label
 * and a $local{...} placeholder. Five describe the outcome of a custom request (id, type, state,
 * raw result, failure code), and one holds the name of a changed profile.
 */
package app.obs;

import app.core.state.StateDefinition;
import app.frames.Messages;

public class ObsLocalStates {
	
	/**
	 * Being static final, these are created once when the class loads, so Messages must be able to
	 * answer at that point.
	 */
	public static final StateDefinition LOCAL_OBS_CUSTOM_REQ_ID = new StateDefinition("local_obs_custom_req_id", Messages.getMessage("Obs.local_state_on_custom_request_id"), "$local{ObsCustomRequestId}");
	public static final StateDefinition LOCAL_OBS_CUSTOM_REQ_TYPE = new StateDefinition("local_obs_custom_req_type", Messages.getMessage("Obs.local_state_on_custom_request_type"), "$local{ObsCustomRequestType}");
	public static final StateDefinition LOCAL_OBS_CUSTOM_REQ_STATE = new StateDefinition("local_obs_custom_req_state", Messages.getMessage("Obs.local_state_on_custom_request_state"), "$local{ObsCustomRequestState}");
	public static final StateDefinition LOCAL_OBS_CUSTOM_REQ_RAWDATA = new StateDefinition("local_obs_custom_req_rawdata", Messages.getMessage("Obs.local_state_on_custom_request_rawdata"), "$local{ObsCustomRequestRawResult}");
	public static final StateDefinition LOCAL_OBS_CUSTOM_REQ_FAILURE_CODE = new StateDefinition("local_obs_custom_req_failure_code", Messages.getMessage("Obs.local_state_on_custom_request_failure_code"), "$local{ObsCustomRequestFailCode}");
	public static final StateDefinition LOCAL_OBS_PROFILE_CHANGED_NAME = new StateDefinition("local_obs_profile_changed_name", Messages.getMessage("Obs.local_state_on_profile_changed_profile_name"), "$local{ObsProfileChangedName}");
}
