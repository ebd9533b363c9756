/*
 * Checks a button's event actions against the current application state and runs the actions whose
 * conditions hold. evaluateStates walks the event actions in order. Each condition-type action
 * sets a match flag from StateManager or StateSystem, and every action that is not an
 * end-condition and is seen while the flag is true joins a group. An end-condition action, or the
 * end of the list, hands that group to a new ActionFlowRunner. isStateMatching answers a single
 * if-statement check, and sendButtonTitleUpdate pushes a resolved title through a
 * StateUpdateThread.
 */
package app.util;

import app.action.handlers.ChangeButtonVisualsAction;
import app.action.handlers.ChangePageBackgroundAction;
import app.action.handlers.PluginVisualsChangeAction;
import app.action.handlers.SetIconFromUrlAction;
import app.media.events.WindowsAudioSourceMutedEvent;
import app.media.events.WindowsDefaultAudioMutedEvent;
import app.obs.event.OnButtonStateChangeEvent;
import app.obs.event.OnStateChangeEvent;
import app.obs.event.StateChangeAction;
import app.actions.IfStatementAction;
import app.core.actions2.StateUpdateThread;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.controls.ActionFlowRunner;
import app.core.actions.Action2;
import app.core.model4.ButtonConfig;
import app.core.model4.Coordinate;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.frames.Messages;
import app.obs.conditions.ObsSceneFilterEvent;
import app.obs.conditions.ObsSourceFilterEvent;
import app.obs.conditions.ObsSourceMuteEvent;
import app.obs.conditions.ObsSourceVisibility;
import app.obs.conditions.PreviewSceneChangedEvent;
import app.photoshop.events.PhotoshopOnCurrentLayerLockedChangeEvent;
import app.photoshop.events.PhotoshopOnCurrentLayerVisibilityChangeEvent;
import app.photoshop.events.PhotoshopOnCurrentToolChangedEvent;
import app.photoshop.events.PhotoshopOnCurrentToolHardnessChangeEvent;
import app.photoshop.events.PhotoshopOnCurrentToolRadiusChangeEvent;
import app.scene.model.trigger.SceneCollectionTrigger;
import app.scene.model.trigger.SceneTrigger;
import app.melnolor.event.OnAlertMuteEvent;
import app.melnolor.event.OnAlertPauseEvent;
import app.melnolor.event.OnMediaRequestMuteEvent;
import app.melnolor.event.OnMediaRequestOnOffEvent;
import app.melnolor.event.OnMediaRequestPauseEvent;
import app.melnolor.event.OnMediaRequestVideoEvent;
import app.melnolor.event.OnMediaRequestWidgetEvent;
import app.xsplit.event.SceneChangeEvent;
import app.plugin.PluginEventAction;
import app.upgrade.ChangeGraphicsUpgradeAction;
import app.upgrade.ChangePageGraphicsUpgradeAction;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Has only static methods and static-free locals, so nothing is kept between calls; each
 * evaluateStates call starts with the flag false and an empty group.
 */
public class StateEvaluator {
	// TODO refactor this ugliness
	public static void evaluateStates(ButtonConfig currentButton, Page currentPage, Coordinate currentCoordinate, ClientConnection client) {
		// The match result carries over to following actions until an end condition resets it
		boolean foundMatch = false;
		// Takes only 0 or 1; 1 means allActions holds at least one action that has not yet been
		// handed to a runner.
		int conditionalOn = 0;
		// The group under construction. After each hand-off a new list is made instead of clearing
		// this one, so the list already given to a runner is left unchanged.
		ArrayList<Action2> allActions = new ArrayList<Action2>();
		// Built once per call and passed unchanged to every runner started by this call, including
		// the final one after the loop.
		ArrayList<Class<?>> exceptions = new ArrayList<Class<?>>();
		
		
		// Exceptions for conditions
		exceptions.add(ChangeButtonVisualsAction.class);
		exceptions.add(PluginVisualsChangeAction.class);
		exceptions.add(ChangeGraphicsUpgradeAction.class);
		exceptions.add(ChangePageGraphicsUpgradeAction.class);
		exceptions.add(SetIconFromUrlAction.class);
		exceptions.add(ChangePageBackgroundAction.class);
		
		// Order matters here. The end-condition check runs before this action's own condition is
		// evaluated, so the pending group is flushed and the flag cleared first. The end-condition
		// action can then start a new gate. The conditions are the button's event actions.
		for (Action2 action : currentButton.getEventActions()) {
			// If action is evaluated and is marked as 'endCondition'
			if (Action2.isCounterAction(action)) {
				// Clearing the flag stops a condition matched earlier from gating actions that
				// come after the end-condition. Later actions are collected again only once the
				// end-condition itself, or a later condition, matches.
				foundMatch = false;
				// An empty group starts no runner, so an end-condition with nothing matched before
				// it has no effect beyond the reset.
				if (conditionalOn == 1) {
					
					// There's a condition action matched, we now run allActions
					new ActionFlowRunner(allActions, exceptions, currentPage.getTitle(), currentCoordinate, currentButton.isInBar(), client, currentPage.getPath()).start();
					allActions = new ArrayList<Action2>();
					conditionalOn = 0;
				}
			}
			
			if (action instanceof SceneTrigger) {
				foundMatch = StateManager.getInstance().checkState("STATE_ID_ON_SLOBS_SCENE_CHANGED", ((SceneTrigger)action).getSceneName(), null);
				boolean invertCondition = ((SceneTrigger)action).isNegated();		
				// The same exclusive-or used in most handlers. With isNegated true, a checkState
				// result of false becomes true and true becomes false. With isNegated false, the
				// result passes through unchanged.
				foundMatch = (invertCondition && !foundMatch) || (!invertCondition && foundMatch);
			}
			
			if (action instanceof SceneCollectionTrigger) {
				foundMatch = ((SceneCollectionTrigger)action).getScene() != null && StateManager.getInstance().checkState("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED", ((SceneCollectionTrigger)action).getScene().getName(), null);
				boolean invertCondition = ((SceneCollectionTrigger)action).isNegated() && ((SceneCollectionTrigger)action).getScene() != null;
				foundMatch = (invertCondition && !foundMatch) || (!invertCondition && foundMatch);
			}
			
			if (action instanceof SceneChangeEvent) {
				foundMatch = StateManager.getInstance().checkState("STATE_ID_ON_XSPLIT_SCENE_CHANGED", ((SceneChangeEvent)action).getSceneName(), null);
				boolean invertCondition = ((SceneChangeEvent)action).isInverted();		
				foundMatch = (invertCondition && !foundMatch) || (!invertCondition && foundMatch);
			}
			
			// Note that when invertCondition is set, we must look for non-preview
			if (action instanceof PreviewSceneChangedEvent) {
				foundMatch = StateManager.getInstance().checkState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED", ((PreviewSceneChangedEvent)action).getSceneName(), null);
				boolean invertCondition = false;
				// Only compare option 2 inverts. Every other value, including 0 and 1, keeps the
				// plain scene match.
				if (((PreviewSceneChangedEvent)action).getCompareOption() == 2) {
					invertCondition = true;
				}
				foundMatch = (invertCondition && !foundMatch) || (!invertCondition && foundMatch);
			}
			
			if (action instanceof OnStateChangeEvent) {
				// Only four state ids are handled, each matched ignoring case, and checkState
				// always gets the fixed constant spelling. Any other id leaves the flag false,
				// whatever the is / is not setting.
				foundMatch = false;
				String stateId = ((OnStateChangeEvent)action).getStateId();
				boolean invertCondition = ((OnStateChangeEvent)action).isNotEqual();
				if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE")) {		
					boolean stateValue = StateManager.getInstance().checkState("STATE_ID_ON_OBS_RECORDING_STATE", ((OnStateChangeEvent)action).getState(), null);
					foundMatch = (invertCondition && !stateValue) || (!invertCondition && stateValue);
				}
				else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE")) {
					boolean stateValue = StateManager.getInstance().checkState("STATE_ID_ON_OBS_STREAMING_STATE", ((OnStateChangeEvent)action).getState(), null);
					foundMatch = (invertCondition && !stateValue) || (!invertCondition && stateValue);				
				}
				else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
					boolean stateValue = StateManager.getInstance().checkState("STATE_ID_ON_OBS_SCENE_CHANGED", ((OnStateChangeEvent)action).getState(), null);
					foundMatch = (invertCondition && !stateValue) || (!invertCondition && stateValue);				
				}
				else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")) {
					boolean stateValue = StateManager.getInstance().checkState("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED", ((OnStateChangeEvent)action).getState(), null);
					foundMatch = (invertCondition && !stateValue) || (!invertCondition && stateValue);				
				}
			}
			 
			// Evaluate ObsSourceVisibility
			if (action instanceof ObsSourceVisibility) {
				// The state key is the fixed prefix followed directly by the source name. The
				// stored value is compared with "visible" or "invisible" according to isVisible,
				// and this check has no negation.
				String stateId = "STATE_ID_OBS_PREFIX";
				ObsSourceVisibility ac = (ObsSourceVisibility)action;
				stateId += ac.getSourceName();
				foundMatch = StateManager.getInstance().checkState(stateId, ac.isVisible() ? "visible" : "invisible", null);
			}
			
			if (action instanceof ObsSourceMuteEvent) {
				foundMatch = false;
				ObsSourceMuteEvent ac = (ObsSourceMuteEvent)action;
				// The stored value must equal mutedLabel or unmutedLabel, ignoring case, and agree
				// with isMuted. A missing state or any other stored text leaves the flag false.
				String muteStatusKey = AppStates.obsSourceMuted.prefix + ac.getSourceName();
				if (muteStatusKey != null) {
					if (StateSystem.getInstance().getState(muteStatusKey) != null) {
						String currentState = (String)StateSystem.getInstance().getState(muteStatusKey).getValue();
						if (currentState.equalsIgnoreCase(AppStates.mutedLabel)) {
							if (ac.isMuted()) {
								foundMatch = true;
							}
							
						}
						else if (currentState.equalsIgnoreCase(AppStates.unmutedLabel)) {
							if (!ac.isMuted()) {
								foundMatch = true;
							}
						}
					}
				}
			}
			
			if (action instanceof OnButtonStateChangeEvent) {
				OnButtonStateChangeEvent ac = (OnButtonStateChangeEvent)action;
				// Compares the live toggle state of this button with the expected on/off. Both
				// page path and coordinate identify the button, as for a press.
				foundMatch = (StateManager.getInstance().checkCondition(currentPage.getPath(), currentCoordinate, currentButton.isInBar()) == ac.getState());

			}
			
			// MelnoLor stuff
			if (action instanceof OnAlertMuteEvent) {
				foundMatch = false;
				// Fetch current state
				StateHolder sh = StateSystem.getInstance().getState("com.melnolor.alvobex.alerts-mute");
				if (sh != null) {
					// The stored text "on", in any case, maps to 1 and everything else maps to 2,
					// and this is compared with the action's kO number. For example, a state "ON"
					// with kO 1 matches, and a state "off" with kO 1 does not.
					foundMatch = (Integer)((OnAlertMuteEvent)action).getValue2("kO") == (((String)sh.getValue()).equalsIgnoreCase("on") ? 1 : 2);
	
				}
			}
			
			if (action instanceof OnMediaRequestOnOffEvent) {
				foundMatch = false;
				// Fetch current state
				StateHolder sh = StateSystem.getInstance().getState("com.melnolor.alvobex.media-request");
				if (sh != null) {
					foundMatch = (Integer)((OnMediaRequestOnOffEvent)action).getValue2("kO") == (((String)sh.getValue()).equalsIgnoreCase("on") ? 1 : 2);
	
				}
				
			}
			
			if (action instanceof OnAlertPauseEvent) {
				foundMatch = false;
				// Fetch current state
				StateHolder sh = StateSystem.getInstance().getState("com.melnolor.alvobex.alerts-pause");
				if (sh != null) {
					foundMatch = (Integer)((OnAlertPauseEvent)action).getValue2("kO") == (((String)sh.getValue()).equalsIgnoreCase("on") ? 1 : 2);
	
				}
				
			}
			
			if (action instanceof OnMediaRequestMuteEvent) {
				foundMatch = false;
				// Fetch current state
				StateHolder sh = StateSystem.getInstance().getState("com.melnolor.alvobex.media-request-mute");
				if (sh != null) {
					foundMatch = (Integer)((OnMediaRequestMuteEvent)action).getValue2("kO") == (((String)sh.getValue()).equalsIgnoreCase("on") ? 1 : 2);	
				}
				
			}
			
			if (action instanceof OnMediaRequestWidgetEvent) {
				foundMatch = false;
				// Fetch current state
				StateHolder sh = StateSystem.getInstance().getState("com.melnolor.alvobex.media-request-show-on-stream");
				if (sh != null) {
					foundMatch = (Integer)((OnMediaRequestWidgetEvent)action).getValue2("kO") == (((String)sh.getValue()).equalsIgnoreCase("on") ? 2 : 1);	
	
				}
				
			}
			
			if (action instanceof OnMediaRequestVideoEvent) {
				foundMatch = false;
				// Fetch current state
				StateHolder sh = StateSystem.getInstance().getState("com.melnolor.alvobex.media-request-video");
				if (sh != null) {
					foundMatch = (Integer)((OnMediaRequestVideoEvent)action).getValue2("kO") == (((String)sh.getValue()).equalsIgnoreCase("on") ? 2 : 1);	
	
				}
				
			}
			
			if (action instanceof OnMediaRequestPauseEvent) {
				foundMatch = false;
				// Fetch current state
				StateHolder sh = StateSystem.getInstance().getState("com.melnolor.alvobex.media-request-play-pause");
				if (sh != null) {
					foundMatch = (Integer)((OnMediaRequestPauseEvent)action).getValue2("kO") == (((String)sh.getValue()).equalsIgnoreCase("on") ? 1 : 2);
	
				}
				
			}
			
			if (action instanceof PhotoshopOnCurrentToolChangedEvent) {
				foundMatch = false;
				StateHolder currentTool = StateSystem.getInstance().getState("ps_current_tool");
				if (currentTool != null) {
					// STATE_EQUAL = 0, STATE_NOT_EQUAL = 1									
					int condState = (Integer)((PhotoshopOnCurrentToolChangedEvent)action).getValue2("kC");
					String toCompare = (String)((PhotoshopOnCurrentToolChangedEvent)action).getValue2("kT");
					String currentStateString = (String)currentTool.getValue();
					
					// Any kC value other than 0 or 1 leaves the flag false. Tool names are
					// compared ignoring case.
					if (condState == 0) {
						foundMatch = (currentStateString.equalsIgnoreCase(toCompare));
					}
					else if (condState == 1) {
						foundMatch = (!currentStateString.equalsIgnoreCase(toCompare));
					}
				}
			}
			
			if (action instanceof WindowsDefaultAudioMutedEvent) {
				foundMatch = false;
					
				String sourceType = (String)((WindowsDefaultAudioMutedEvent)action).getValue2("kST");
				String muteStatus = (String)((WindowsDefaultAudioMutedEvent)action).getValue2("kMS");
				
				// The source type is compared with the localized output label from Messages. Any
				// other text, not just an input label, falls through to the input state.
				if (sourceType.equalsIgnoreCase(Messages.getMessage("WindowsAudio.source_type_output"))) {
					StateHolder currentAudioOutputMuteState = StateSystem.getInstance().getState("(Windows Audio Current OUT Mute State)");										
					if (currentAudioOutputMuteState != null) {
						// A missing mute state leaves the flag false. The stored text and the
						// action's kMS text must be equal ignoring case.
						foundMatch = ((String)currentAudioOutputMuteState.getValue()).equalsIgnoreCase(muteStatus);
					}
				}
				else {
					StateHolder currentAudioInputMuteState = StateSystem.getInstance().getState("(Windows Audio Current IN Mute State)");										
					if (currentAudioInputMuteState != null) {
						foundMatch = ((String)currentAudioInputMuteState.getValue()).equalsIgnoreCase(muteStatus);
					}
				}
				
			}
			
			if (action instanceof WindowsAudioSourceMutedEvent) {
				foundMatch = false;
					
				String sourceType = (String)((WindowsAudioSourceMutedEvent)action).getValue2("kST");
				String muteStatus = (String)((WindowsAudioSourceMutedEvent)action).getValue2("kMS");
				String sourceName = (String)((WindowsAudioSourceMutedEvent)action).getValue2("kSrc");
				
				if (sourceType.equalsIgnoreCase(Messages.getMessage("WindowsAudio.source_type_output"))) {
					// Per-source keys add " - " and the source name after a fixed label, so a
					// source name that differs only in case reads a different state.
					StateHolder currentAudioOutputSourceMuteState = StateSystem.getInstance().getState("(Windows Audio Source OUT isMuted) - " + sourceName);				
					if (currentAudioOutputSourceMuteState != null) {
						foundMatch = ((String)currentAudioOutputSourceMuteState.getValue()).equalsIgnoreCase(muteStatus);
					}
				}
				else {
					StateHolder currentAudioInputSourceMuteState = StateSystem.getInstance().getState("(Windows Audio Source IN isMuted) - " + sourceName);
					if (currentAudioInputSourceMuteState != null) {
						foundMatch = ((String)currentAudioInputSourceMuteState.getValue()).equalsIgnoreCase(muteStatus);
					}						
				}						
			}
			
			if (action instanceof PhotoshopOnCurrentToolRadiusChangeEvent) {		
				foundMatch = false;
				StateHolder currentBrushRadius = StateSystem.getInstance().getState("ps_brush_radius_value");
				
				if (currentBrushRadius != null) {
					// STATE_EQUAL = 0, STATE_NOT_EQUAL = 1									
					int condState = (Integer)((PhotoshopOnCurrentToolRadiusChangeEvent)action).getValue2("kC");
					int currentValue = (Integer)((PhotoshopOnCurrentToolRadiusChangeEvent)action).getValue2("kT");
					String currentStateString = (String)currentBrushRadius.getValue();
					
					if (condState == 0) {
						// The integer target is turned into decimal text before the string
						// comparison. A stored "12" matches a target of 12, but a stored "12.0"
						// does not.
						foundMatch = (currentStateString.equalsIgnoreCase("" + currentValue));
					}
					else if (condState == 1) {
						foundMatch = (!currentStateString.equalsIgnoreCase("" + currentValue));
					}
				}
			}
			
			if (action instanceof PhotoshopOnCurrentToolHardnessChangeEvent) {		
				foundMatch = false;
				StateHolder currentBrushHardness = StateSystem.getInstance().getState("ps_brush_hardness_value");
				
				if (currentBrushHardness != null) {
					int condState = (Integer)((PhotoshopOnCurrentToolHardnessChangeEvent)action).getValue2("kC");
					int currentValue = (Integer)((PhotoshopOnCurrentToolHardnessChangeEvent)action).getValue2("kT");						
					String currentStateString = (String)currentBrushHardness.getValue();
					
					// As for radius, condState 0 tests equality, 1 tests inequality, and any other
					// value leaves the flag false.
					if (condState == 0) {
						foundMatch = (currentStateString.equalsIgnoreCase("" + currentValue));
					}
					else if (condState == 1) {
						foundMatch = (!currentStateString.equalsIgnoreCase("" + currentValue));
					}
				}
			}
			
			// As in the other handlers, foundMatch is reset here, so a missing state closes the
			// gate. The locked-state handler below
			// behaves the same way.
			if (action instanceof PhotoshopOnCurrentLayerVisibilityChangeEvent) {		
				foundMatch = false;
				StateHolder layerVisibilityState = StateSystem.getInstance().getState("ps_current_layer_visibility");
				
				if (layerVisibilityState != null) {
					String targetValue = (String)((PhotoshopOnCurrentLayerVisibilityChangeEvent)action).getValue2("kC");
					String currentVisibility = (String)layerVisibilityState.getValue();
					// The target comes from the action's kC value and is compared with the stored
					// layer visibility, ignoring case.
					foundMatch = currentVisibility.equalsIgnoreCase(targetValue);
				}

			}
			
			if (action instanceof PhotoshopOnCurrentLayerLockedChangeEvent) {		
				foundMatch = false;
				StateHolder layerLockedState = StateSystem.getInstance().getState("ps_current_layer_lockedstate");
				
				if (layerLockedState != null) {
					String targetValue = (String)((PhotoshopOnCurrentLayerLockedChangeEvent)action).getValue2("kC");
					String currentVisibility = (String)layerLockedState.getValue();
					// As for visibility, a missing state leaves the flag false; otherwise the kC
					// text must equal the stored locked state, ignoring case.
					foundMatch = currentVisibility.equalsIgnoreCase(targetValue);
				}

			}
			
			if (action instanceof StateChangeAction) {
				foundMatch = false;
				StateChangeAction sca = (StateChangeAction)action;
				if (sca.getStateId() == null || sca.getStateId().trim().isEmpty()) {
					// Action invalid, possibly just created, it marks no state
				} else {
					
					StateHolder sh = StateSystem.getInstance().getState(sca.getStateId());
					if (sh == null) {
						
					} else {
						String buttonStateValue = (String) sh.getValue();
						// With no mode flag set, this is a plain case-insensitive equality check,
						// turned by the is / is not flag as in runAction; the comparison code is
						// ignored.
						if (!sca.isCustomState() && !sca.isPluginState() && !sca.isWindowsAudioSource()) {
							// It's normal mode; do not compare
							foundMatch = buttonStateValue.equalsIgnoreCase(sca.getStateName()) != sca.isNotEqual();
						} else {
							// For custom, plugin or Windows audio source states, getCompareOption
							// chooses the test, and isNotEqual is not consulted. Options 2 and 3
							// compare the values as numbers.
							String sourceString = buttonStateValue;
							String testString = sca.getStateName();
							
							double sourceDouble;
							double testDouble;
							try {
								// For example, a state "10" with a test of "9.5" under option 2
								// gives 10 > 9.5, so it matches. If either side does not parse, or
								// the test string is null, the exception is swallowed and the flag
								// stays false.
								if (sca.getCompareOption() == 2) {
									testDouble = Double.parseDouble(testString);
									sourceDouble = Double.parseDouble(sourceString);
									if (sourceDouble > testDouble) {
										foundMatch = true;
									}
								} else if (sca.getCompareOption() == 3) {
									testDouble = Double.parseDouble(testString);
									sourceDouble = Double.parseDouble(sourceString);
									if (sourceDouble < testDouble) {
										foundMatch = true;
									}
								}
							} catch (NumberFormatException | NullPointerException e) {
							}
							
							// Comparisons 4 to 8 and 0 and 1 are text checks. Contains,
							// starts-with and ends-with are case-sensitive, while 0 and 1 ignore
							// case. For 8, the whole state must match the test string as a Java
							// regex. An invalid pattern gives no match.
							if (sca.getCompareOption() == 4) {
								foundMatch = sourceString.contains(testString);
							} else if (sca.getCompareOption() == 5) {
								foundMatch = !sourceString.contains(testString);
							} else if (sca.getCompareOption() == 6) {
								foundMatch = sourceString.startsWith(testString);
							} else if (sca.getCompareOption() == 7) {
								foundMatch = sourceString.endsWith(testString);
							} else if (sca.getCompareOption() == 8) {
								try {
									// For example, a state "Scene 2" matches the pattern "Scene
									// \d" but not the pattern "Scene", because the whole string
									// must match. A compare option outside 0 to 8 leaves the flag
									// false.
									foundMatch = sourceString.matches(testString);
								} catch (java.util.regex.PatternSyntaxException e) {
								}
							} else if (sca.getCompareOption() == 0) {
								foundMatch = sourceString.equalsIgnoreCase(testString);
							} else if (sca.getCompareOption() == 1) {
								foundMatch = !sourceString.equalsIgnoreCase(testString);
							}

						}
					}
				}
			}
			
			if (action instanceof ObsSourceFilterEvent) {
				foundMatch = false;
				ObsSourceFilterEvent ac = (ObsSourceFilterEvent)action;
				// The key joins the prefix, source name and filter with no separator. The action's
				// own matches method decides the result from the stored value.
				String stateId = AppStates.obsFilterSourceVisibility.prefix + ac.getSourceName() + ac.getFilter();
				if (StateSystem.getInstance().getState(stateId) != null) {
					String foundValue = (String)StateSystem.getInstance().getState(stateId).getValue();
					if (foundValue != null) {
						foundMatch = ac.matches(stateId, foundValue);
					}
				}
			}
			
			if (action instanceof ObsSceneFilterEvent) {
				foundMatch = false;
				ObsSceneFilterEvent ac = (ObsSceneFilterEvent)action;
				// Scene filters read the same obsFilterSourceVisibility key space as source
				// filters, built from source name and filter name.
				String stateId = AppStates.obsFilterSourceVisibility.prefix + ac.getSourceName() + ac.getFilterName();
				if (StateSystem.getInstance().getState(stateId) != null) {
					String foundValue = (String)StateSystem.getInstance().getState(stateId).getValue();
					if (foundValue != null) {
						foundMatch = ac.matches(stateId, foundValue);
					}
				}
			}
			
			if (action instanceof PluginEventAction) {
				foundMatch = false;
				// Get the plugin state
				if (ConnectionManager.getInstance().isConnected()) {
					PluginEventAction pluginUpdateAction = (PluginEventAction)action;
					StateHolder currentState = StateSystem.getInstance().getState(pluginUpdateAction.getStateId());
					String actualValue;
					if (currentState != null) {
						actualValue = (String)currentState.getValue();
						if (pluginUpdateAction == null || pluginUpdateAction.getExpectedValue() == null) {
						} else {
							foundMatch = pluginUpdateAction.getExpectedValue().equalsIgnoreCase(actualValue);
						}
					}
				}
			}
			
			
			// If there is a match, assign to 'allActions
			if (foundMatch) {
				
				// If action is not 'end condition', add action to 'allActions'
				if (!Action2.isCounterAction(action)) {
					// Matched condition actions are collected too, not only plain actions. Because
					// the flag persists, every plain action after a matched condition joins the
					// group until a later condition fails or an end-condition resets it. For
					// example, with a matching scene trigger, then A, then B, then a non-matching
					// end-condition, then C: the trigger, A and B go to one runner and C is
					// skipped. Plain actions before the first condition never run.
					conditionalOn = 1;
					allActions.add(action);
				}

				
				
				
			}
		}
		
		// If condition flag = 1, it means there is still actions to run so run them
		if (conditionalOn == 1) {
			// Run allActions
			new ActionFlowRunner(allActions, exceptions, currentPage.getTitle(), currentCoordinate, currentButton.isInBar(), client, currentPage.getPath()).start();
			allActions = new ArrayList<Action2>();
			conditionalOn = 0;
		}
	}

	/**
	 * With value type 1 the result comes from checkState on the action's state name and string
	 * value, looked up with the given store, and stateId and invertCondition are not used.
	 * Otherwise, the checkCondition result for stateId, coordinate and invertCondition must equal
	 * the action's true/false flag.
	 */
	public static boolean isStateMatching(IfStatementAction action, Coordinate coordinate, String stateId,
			boolean invertCondition, StringMap store) {
		String stateName = action.getStateName();
		boolean state = action.isTrueFalse();
		String value = action.getStringValue();
		// If using constant mode
		if (action.getValueType() == 1) {
			return StateManager.getInstance().checkState(stateName, value, store);
		}
		
		if (StateManager.getInstance().checkCondition(stateId, coordinate, invertCondition) == state) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Placeholders are resolved with a null store before sending. Each call builds a new
	 * StateUpdateThread carrying a single updateButtonTitle payload, with the button's x and y and
	 * the pageId sent under the pageTitle key.
	 */
	public static void sendButtonTitleUpdate(String pageId, Coordinate posn, String newTitle) {
		// Resolve variables in the title
		newTitle = StateManager.resolvePlaceholders(newTitle, null);
		
		StateUpdateThread sut = new StateUpdateThread(null);
		
		JSONObject payloadObject = new JSONObject();
        payloadObject.put("type", "updateButtonTitle");
        payloadObject.put("btnX", posn.x);
        payloadObject.put("btnY", posn.y);
        payloadObject.put("btnTitle", newTitle);
        payloadObject.put("pageTitle", pageId);
        sut.addPayload(payloadObject);
        sut.start();
	}
}
