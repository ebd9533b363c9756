package app.obs.events;

/**
 * Posted once OBS has delivered its setup data.
 */
public class ObsOnboardingStateDoneMsg {
}
