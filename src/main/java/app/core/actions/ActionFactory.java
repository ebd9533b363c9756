/*
 * Turns a saved JSON description into a live Action2 object, choosing the class from the string in
 * the JSON's KEY_TYPE field. A static block fills a type-to-class map once, when the class
 * initialises, and adds some groups only when OsUtils reports Windows or macOS, so the map's
 * contents depend on the machine running the JVM. createAction first tries a long case-sensitive
 * switch. Each case constructs its class directly and passes it the full JSON through loadJson,
 * and some cases fix a mode or state number for variant keys that share one class. When the switch
 * reaches its default, the ErrorAction placeholder triggers a case-insensitive scan of the map,
 * which builds the class by reflection. fromJson is a second entry point into the same path.
 */
package app.core.actions;

import app.action.writetofile.AppendToFileAction;
import app.action.writetofile.CreateFileAction;
import app.action.writetofile.DeleteFileAction;
import app.action.writetofile.EndFileIfAction;
import app.action.writetofile.FileContentToStateAction;
import app.action.writetofile.FileGetLineToValueAction;
import app.action.writetofile.FileLineCountAction;
import app.action.writetofile.IfFileAction;
import app.action.writetofile.RemoveLineFromFileAction;
import app.action.writetofile.ReplaceLineInFileAction;
import app.action.writetofile.UrlToFileAction;
import app.action.writetofile.WriteToFileAction;
import app.action.filechange.OnFileChangesEvent;
import app.http.action.HttpDeleteAction;
import app.http.action.HttpGetAction;
import app.http.action.HttpPatchAction;
import app.http.action.HttpPostAction;
import app.http.action.HttpPutAction;
import app.action.input.DragMouseAction;
import app.action.input.HoldKeyPressAction;
import app.action.input.HoldKeyPressEndAction;
import app.action.input.KeyPressAction;
import app.action.input.LowLevelKeyPressAction;
import app.action.input.MouseClickAction;
import app.action.input.MoveMouseAction;
import app.action.input.WriteTextAction;
import app.actions.ExecuteTemplateAction;
import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.actions.LogicElseAction;
import app.actions.LogicIfEndAction;
import app.actions.LogicRepeatAmountAction;
import app.actions.LogicRepeatAmountEndAction;
import app.actions.LogicStopButtonAction;
import app.actions.TimerAction;
import app.obs.event.AutoUpdateEvent;
import app.obs.event.OnButtonStateChangeEvent;
import app.obs.event.OnStateChangeEvent;
import app.obs.event.StateChangeAction;
import app.media.actions.IncVolumeWindowsAudioSourceAction;
import app.media.actions.PlayAudioAction;
import app.media.actions.PlayAudioAdvancedAction;
import app.media.actions.SetAudioVolumeByIdAction;
import app.media.actions.SetMacMicVolumeAction;
import app.media.actions.SetMacOutputVolumeAction;
import app.media.actions.SetWindowsSourceVolumeAction;
import app.media.actions.StopAndFadeAudioByIdAction;
import app.media.actions.StopAudioAction;
import app.media.actions.StopAudioByIdAction;
import app.media.actions.WindowsAudioSourceMuteAction;
import app.media.actions.WindowsDefaultVolumeAction;
import app.media.actions.WindowsMediaNextTrackAction;
import app.media.actions.WindowsMediaPlayPauseAction;
import app.media.actions.WindowsMediaPreviousTrackAction;
import app.media.actions.WindowsMediaStopAction;
import app.media.actions.WindowsMediaVolumeDownAction;
import app.media.actions.WindowsMediaVolumeMuteAction;
import app.media.actions.WindowsMediaVolumeUpAction;
import app.media.events.WindowsAudioSourceMutedEvent;
import app.media.events.WindowsDefaultAudioMutedEvent;
import app.action.GoToPageAction;
import app.action.GoToPageOnDeviceAction;
import app.action.OnPageChangedEvent;
import app.action.OpenUrlAction;
import app.actions.state.calculus.AdvancedCalculationAction;
import app.actions.state.calculus.CalculateStatesAction;
import app.actions.state.calculus.GetIndexOfAction;
import app.actions.state.calculus.GetLengthAction;
import app.actions.state.calculus.GetOccurrencesAction;
import app.actions.state.calculus.IncrementCustomStateAction;
import app.actions.state.calculus.RandomizeCustomStateAction;
import app.actions.state.calculus.ReplaceInStateAction;
import app.actions.state.calculus.RoundNumberAction;
import app.actions.state.calculus.SetButtonStateAction;
import app.actions.state.calculus.SetButtonStateAction2;
import app.actions.state.calculus.SetCaseAction;
import app.actions.state.calculus.SetCustomStateAction;
import app.actions.state.calculus.SplitAndGetAction;
import app.actions.state.calculus.SubstringAction;
import app.actions.state.calculus.ToggleButtonStateAction;
import app.actions.state.calculus.TrimValueAction;
import app.actions.state.calculus.UrlToStateAction;
import app.actions2.OpenFileAction;
import app.actions2.OpenFolderAction;
import app.actions2.PowerShellScriptAction;
import app.actions2.RunAppleScriptAction;
import app.actions2.RunBatchScriptAction;
import app.actions2.StartApplicationAction;
import app.actions2.WindowsAppsAction;
import app.actions3.ActivateWindowAction;
import app.actions3.ClipboardToValueAction;
import app.actions3.CloseApplicationAction;
import app.actions3.CopyFileToClipboardAction;
import app.actions3.CopyImageToClipboardAction;
import app.actions3.LockWindowsAction;
import app.actions3.RefreshWebViewAction;
import app.actions3.RestartTouchPortalAction;
import app.actions3.SetClipboardContentAction;
import app.actions3.SetWebViewUrlAction;
import app.actions3.ShutdownWindowsAction;
import app.actions3.SwitchEventOnOffAction;
import app.actions3.TogglePluginAction;
import app.action.loaded.ApplicationLoadedEvent;
import app.action.handlers.ChangeButtonVisualsAction;
import app.action.handlers.ChangePageBackgroundAction;
import app.action.handlers.ChangeSlidersContainerColorAction;
import app.action.handlers.ChangeSlidersTextAction;
import app.action.handlers.ChangeSlidersValueColorAction;
import app.action.handlers.CommentAction;
import app.action.handlers.KeepIconAsFileAction;
import app.action.handlers.PluginVisualsChangeAction;
import app.action.handlers.RestoreOriginalVisualsAction;
import app.action.handlers.SetIconFromUrlAction;
import app.apple.AppleSpeechAction;
import app.apple.VolumeAction;
import app.upgrade.ChangeGraphicsUpgradeAction;
import app.upgrade.ChangePageGraphicsUpgradeAction;
import app.hue.action.HueAlertAction;
import app.hue.action.HueChangeBrightnessAction;
import app.hue.action.HueColorAction;
import app.hue.action.HueColorTempAction;
import app.hue.action.HueColorTempAction2;
import app.hue.action.HueEffectAction;
import app.hue.action.HueLightOnOffAction;
import app.hue.action.HueRestoreStateFromValueAction;
import app.hue.action.HueSetBrightnessAction;
import app.hue.action.HueSetSceneAction;
import app.hue.action.HueStoreCurrentStateAction;
import app.lightroom.actions.AutoToneAction;
import app.lightroom.actions.AutoWhiteBalanceAction;
import app.lightroom.actions.CopySettingsAction;
import app.lightroom.actions.DevelopColorGradeAction;
import app.lightroom.actions.DevelopColorMixerAction;
import app.lightroom.actions.DevelopDetailsAction;
import app.lightroom.actions.DevelopToneColorAction;
import app.lightroom.actions.DeveloperAction;
import app.lightroom.actions.PhotoAddRemoveKeywordAction;
import app.lightroom.actions.ResetAllAdjustmentsAction;
import app.lightroom.actions.ResetAllTransformationsAction;
import app.lightroom.actions.ResetDevelopAdjustmentAction;
import app.lightroom.actions.SetDevelopToolAction;
import app.lightroom.actions.SetFullscreenModeAction;
import app.lightroom.actions.SwitchModuleAction;
import app.lightroom.actions.ToggleZoomAction;
import app.lightroom.actions.ZoomInOrOutAction;
import app.lightroom.events.LightroomImageChangedEvent;
import app.lightroom.events.LightroomModuleChangedEvent;
import app.obs.action.ObsCustomRequestAction;
import app.obs.action.ObsDecreaseVolumeAction;
import app.obs.action.ObsIncreaseVolumeAction;
import app.obs.action.ObsMediaNextAction;
import app.obs.action.ObsMediaPlayPauseAction;
import app.obs.action.ObsMediaPreviousAction;
import app.obs.action.ObsMediaRestartAction;
import app.obs.action.ObsMediaStopAction;
import app.obs.action.ObsPressKeyComboAction;
import app.obs.action.ObsPreviewSceneAction;
import app.obs.action.ObsRecordingStateAction;
import app.obs.action.ObsRefreshBrowserSourceAction;
import app.obs.action.ObsReplayBufferAction;
import app.obs.action.ObsSetProfileAction;
import app.obs.action.ObsSetSceneAction;
import app.obs.action.ObsSetSceneCollectionAction;
import app.obs.action.ObsSetSourceImageAction;
import app.obs.action.ObsSetSourceTextAction;
import app.obs.action.ObsSetSourceVideoAction;
import app.obs.action.ObsSetSourceVolumeAction;
import app.obs.action.ObsSetTransitionAction;
import app.obs.action.ObsSetVolumeSourceAction;
import app.obs.action.ObsSourceFilterAction;
import app.obs.action.ObsSourceVisibilityAction;
import app.obs.action.ObsStartStreamingAction;
import app.obs.action.ObsStudioModeAction;
import app.obs.action.ObsTakeSourceScreenshotToFileAction;
import app.obs.action.ObsToggleSourceMuteAction;
import app.obs.action.ObsToggleVirtualCamAction;
import app.obs.action.ObsTransitionDurationAction;
import app.obs.action.ObsTransitionToLiveAction;
import app.obs.action.SceneFilterVisibilityAction;
import app.obs.action.SetSourceUrlAction;
import app.obs.conditions.ObsCpuEvent;
import app.obs.conditions.ObsCustomRequestEvent;
import app.obs.conditions.ObsProfileChangedEvent;
import app.obs.conditions.ObsSceneFilterEvent;
import app.obs.conditions.ObsSourceFilterEvent;
import app.obs.conditions.ObsSourceMuteEvent;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.obs.conditions.ObsSourceVisibility;
import app.obs.conditions.ObsStudioModeChange;
import app.obs.conditions.PreviewSceneChangedEvent;
import app.photoshop.actions.PhotoshopResizeCanvasAction;
import app.photoshop.actions.PhotoshopResizeImageAction;
import app.photoshop.actions.PhotoshopRunScriptAction;
import app.photoshop.actions.PhotoshopSetBlendModeAction;
import app.photoshop.actions.PhotoshopSetCurrentToolAction;
import app.photoshop.actions.PhotoshopSetLayerFillAction;
import app.photoshop.actions.PhotoshopSetLayerOpacityAction;
import app.photoshop.actions.PhotoshopSetLayerVisibilityAction;
import app.photoshop.actions.PhotoshopSetTextContentAction;
import app.photoshop.actions.PhotoshopTrimImageAction;
import app.photoshop.actions.PsAddNewLayerAction;
import app.photoshop.actions.PsBringToFrontAction;
import app.photoshop.actions.PsCycleToolGroupAction;
import app.photoshop.actions.PsDeselectLayersAction;
import app.photoshop.actions.PsLockLayerAction;
import app.photoshop.actions.PsRemoveLayerAction;
import app.photoshop.actions.PsSetBrushHardnessAction;
import app.photoshop.actions.PsSetBrushSizeAction;
import app.photoshop.actions.PsSetForeAndBackColorAction;
import app.photoshop.actions.PsSetMainColorAction;
import app.photoshop.events.PhotoshopOnCurrentLayerLockedChangeEvent;
import app.photoshop.events.PhotoshopOnCurrentLayerVisibilityChangeEvent;
import app.photoshop.events.PhotoshopOnCurrentToolChangedEvent;
import app.photoshop.events.PhotoshopOnCurrentToolHardnessChangeEvent;
import app.photoshop.events.PhotoshopOnCurrentToolRadiusChangeEvent;
import app.melnolor.action.ReloadOverlaysAction;
import app.melnolor.action.SetVolumeAction;
import app.melnolor.action.MelnoLorAlertAction;
import app.melnolor.action.MelnoLorChangeVolumeAction;
import app.melnolor.action.MelnoLorEmptyCupAction;
import app.melnolor.action.MelnoLorKappaGenAction;
import app.melnolor.action.MelnoLorMediaRequestMuteAction;
import app.melnolor.action.MelnoLorMediaRequestOnOffAction;
import app.melnolor.action.MelnoLorMediaRequestPausePlayAction;
import app.melnolor.action.MelnoLorMediaRequestVideoOnOffAction;
import app.melnolor.action.MelnoLorMediaRequestWidgetVisibilityAction;
import app.melnolor.action.MelnoLorNextItemAction;
import app.melnolor.action.MelnoLorPreviousItemAction;
import app.melnolor.event.OnAlertMuteEvent;
import app.melnolor.event.OnAlertPauseEvent;
import app.melnolor.event.OnMediaRequestMuteEvent;
import app.melnolor.event.OnMediaRequestOnOffEvent;
import app.melnolor.event.OnMediaRequestPauseEvent;
import app.melnolor.event.OnMediaRequestVideoEvent;
import app.melnolor.event.OnMediaRequestWidgetEvent;
import app.resource.tree.action.ReplayBufferAction;
import app.resource.tree.action.SceneCollectionAction;
import app.resource.tree.action.SceneSelectionAction;
import app.resource.tree.action.SourceMuteAction;
import app.resource.tree.action.StartRecordingAction;
import app.resource.tree.action.StartStreamingAction;
import app.resource.tree.action.StudioModeAction;
import app.resource.tree.action.StudioModeTransitionAction;
import app.scene.model.trigger.SceneCollectionTrigger;
import app.scene.model.trigger.SceneTrigger;
import app.twitch.action.TwitchAnnouncementAction;
import app.twitch.action.TwitchBanUnbanAction;
import app.twitch.action.TwitchChangeCustomRewardStateAction;
import app.twitch.action.TwitchChannelInfoToValueAction;
import app.twitch.action.TwitchChatMessage;
import app.twitch.action.TwitchChatSubscribersOnAction;
import app.twitch.action.TwitchClearChatAction;
import app.twitch.action.TwitchCreateClipAction;
import app.twitch.action.TwitchEmoteOnlyChat;
import app.twitch.action.TwitchFollowersOnlyChat;
import app.twitch.action.TwitchGameInfoToValue;
import app.twitch.action.TwitchProfileImageUrlToValue;
import app.twitch.action.TwitchRaidUnraidAction;
import app.twitch.action.TwitchSendChatToChannel;
import app.twitch.action.TwitchSendWhisper;
import app.twitch.action.TwitchSetGameNameAction;
import app.twitch.action.TwitchSetMarker;
import app.twitch.action.TwitchSetModAction;
import app.twitch.action.TwitchSetShieldModeAction;
import app.twitch.action.TwitchSetStreamTitleAction;
import app.twitch.action.TwitchSetVipAction;
import app.twitch.action.TwitchShoutOutAction;
import app.twitch.action.TwitchSlowChatAction;
import app.twitch.action.TwitchStartAdvertisementAction;
import app.twitch.action.TwitchStreamInfoToValueAction;
import app.twitch.action.TwitchSwitchUniqueChatAction;
import app.twitch.action.TwitchTimeOutAction;
import app.twitch.event.AdBreakEvent;
import app.twitch.event.BitsEvent;
import app.twitch.event.ChannelPointRedeemEvent;
import app.twitch.event.ChannelUpdateEvent;
import app.twitch.event.CharityCampaignEvent;
import app.twitch.event.CharityDonationEvent;
import app.twitch.event.ChatEmoteOnlyEvent;
import app.twitch.event.ChatFollowersOnlyEvent;
import app.twitch.event.ChatSlowModeEvent;
import app.twitch.event.ChatSubOnlyModeEvent;
import app.twitch.event.ChatUniqueModeEvent;
import app.twitch.event.CustomRewardRedemptionEvent;
import app.twitch.event.GiftSubBombEvent;
import app.twitch.event.NewSubEvent;
import app.twitch.event.StreamOnlineOfflineEvent;
import app.twitch.event.SubscriptionEndEvent;
import app.twitch.event.TwitchBanUnbanEvent;
import app.twitch.event.TwitchChatMessageEvent;
import app.twitch.event.TwitchCreateShoutOutEvent;
import app.twitch.event.TwitchFollowingEvent;
import app.twitch.event.TwitchGoalEvent;
import app.twitch.event.TwitchHostEvent;
import app.twitch.event.TwitchHypeTrainEvent;
import app.twitch.event.TwitchPollEvent;
import app.twitch.event.TwitchPredictionEvent;
import app.twitch.event.TwitchRaidEvent;
import app.twitch.event.TwitchShoutOutEvent;
import app.twitch.event.TwitchWhisperEvent;
import app.twitter.TwitterSetProfileNameAction;
import app.twitter.TwitterTweetAction;
import app.xsplit.action.MuteMicAction;
import app.xsplit.action.MuteSpeakerAction;
import app.xsplit.action.NoiseSuppressionAction;
import app.xsplit.action.PushToLiveAction;
import app.xsplit.action.RecordingAction;
import app.xsplit.action.SetSceneAction;
import app.xsplit.action.SilenceDetectionAction;
import app.xsplit.action.SourceVisibilityAction;
import app.xsplit.action.SpeakerVolumeAction;
import app.xsplit.action.StreamingAction;
import app.xsplit.action.XSplitMicVolumeAction;
import app.xsplit.action.XSplitTestAction;
import app.xsplit.event.SceneChangeEvent;
import app.xsplit.event.StreamingEvent;
import app.plugin.PluginAction;
import app.plugin.PluginEventAction;
import app.util.OsUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static members: the shared registry and the two factory methods, so callers never
 * need an instance. The class initialiser runs the static block below before any static method can
 * run, so createAction always sees the fully populated map. Both lookup routes return their result
 * through the Action2 type, so actions and events are built the same way and stored side by side.
 */
public class ActionFactory {

	/**
	 * Maps a stored KEY_TYPE string to the class built for it by reflection in createAction. It
	 * is a LinkedHashMap, so the fallback scan visits keys in the order the static block registers
	 * them. The map is public, mutable and static, so entries added elsewhere join the same
	 * lookup.
	 */
	public static LinkedHashMap<String, Class<?>> actionClassesByType = new LinkedHashMap<>();

	static {
		// The order of registration is the order in which the fallback scan tests keys, so if two
		// keys differ only in letter case, the one registered first wins. Putting a key that is
		// already present replaces its class, but in a LinkedHashMap the key keeps its original
		// place in that order.
		actionClassesByType.put(MoveMouseAction.ACTION_TYPE, MoveMouseAction.class);
		// Keys come from a mix of constants declared on the action classes and literal strings. A
		// constant contributes whatever value its class declares, so changing that value changes
		// which saved KEY_TYPE text maps to the class.
		actionClassesByType.put(DragMouseAction.actionType, DragMouseAction.class);

		// OsUtils is asked once, while the class initialises, not on each call. On a machine where
		// this returns false the key is never added, so saved JSON of this type resolves to
		// ErrorAction unless a switch case in createAction names it exactly.
		if (OsUtils.isWindows()) {
			actionClassesByType.put("RUN_WINDOWS_APPS_ACTION", WindowsAppsAction.class);
		}
		// OPEN_FOLDER_ACTION also has its own case in createAction's switch, and the switch runs
		// first. This entry is therefore reached only when the stored key differs in letter case,
		// for example "open_folder_action".
		actionClassesByType.put("OPEN_FOLDER_ACTION", OpenFolderAction.class);
		// This Windows-only group covers script runners, advanced audio playback addressed by id,
		// default and per-source volume and mute, and the two mute events. On macOS or other
		// systems, every key in it falls through to ErrorAction except
		// RUN_POWERSHELL_SCRIPT_ACTION and SET_WINDOWS_SOURCE_VOLUME_ACTION, which also have
		// exact-case switch cases.
		if (OsUtils.isWindows()) {
			actionClassesByType.put("START_BATCH_SCRIPT_ACTION", RunBatchScriptAction.class);
			// RUN_POWERSHELL_SCRIPT_ACTION is also a switch case, and that case constructs
			// PowerShellScriptAction with no OS check. An exact-case key therefore builds it on
			// any platform, and this registration only matters for other spellings of the key on
			// Windows.
			actionClassesByType.put("RUN_POWERSHELL_SCRIPT_ACTION", PowerShellScriptAction.class);
			actionClassesByType.put("PLAY_AUDIO_ADVANCED_ACTION", PlayAudioAdvancedAction.class);
			actionClassesByType.put("STOP_AUDIO_ADVANCED_BY_ID_ACTION", StopAudioByIdAction.class);
			actionClassesByType.put("STOP_AND_FADEOUT_AUDIO_ADVANCED_BY_ID_ACTION", StopAndFadeAudioByIdAction.class);
			actionClassesByType.put("SET_AUDIO_FILE_VOLUME_BY_ID_ACTION", SetAudioVolumeByIdAction.class);
			actionClassesByType.put(WindowsAudioSourceMuteAction.actionType, WindowsAudioSourceMuteAction.class);
			actionClassesByType.put("SET_WINDOWS_DEFAULT_VOLUME_ACTION", WindowsDefaultVolumeAction.class);
			// SET_WINDOWS_SOURCE_VOLUME_ACTION likewise has a switch case that runs on every OS.
			// This Windows-only entry serves only variants of the key that differ in letter case.
			actionClassesByType.put("SET_WINDOWS_SOURCE_VOLUME_ACTION", SetWindowsSourceVolumeAction.class);
			// Events are registered in the same map as actions. Lookup does not tell them apart;
			// only the key string decides which class is built.
			actionClassesByType.put("ON_WINDOWS_DEFAULT_AUDIO_MUTE_EVENT", WindowsDefaultAudioMutedEvent.class);
			actionClassesByType.put("ON_WINDOWS_AUDIO_SOURCE_MUTE_EVENT", WindowsAudioSourceMutedEvent.class);
		}
		// These two volume keys are added only on macOS. No switch case names them, so on other
		// systems their saved JSON becomes an ErrorAction.
		if (OsUtils.isMac()) {
			actionClassesByType.put("SET_MAC_DEFAULT_VOLUME_ACTION", SetMacOutputVolumeAction.class);
			actionClassesByType.put("SET_MAC_DEFAULT_MIC_VOLUME_ACTION", SetMacMicVolumeAction.class);
		}

		// Misc actions
		actionClassesByType.put("GOTO_PAGE_ON_DEVICE_ACTION", GoToPageOnDeviceAction.class);
		// From here to the Twitch group, keys are added on every platform, apart from the
		// AppleScript and window-control keys guarded below. Most of these keys come from
		// constants on the state, file and text-processing classes, so their exact text is set in
		// those classes.
		actionClassesByType.put(CalculateStatesAction.actionType, CalculateStatesAction.class);
		actionClassesByType.put(AdvancedCalculationAction.actionType, AdvancedCalculationAction.class);
		actionClassesByType.put(PushToLiveAction.ACTION_TYPE, PushToLiveAction.class);
		actionClassesByType.put(CreateFileAction.actionType, CreateFileAction.class);
		actionClassesByType.put(FileLineCountAction.actionType, FileLineCountAction.class);
		actionClassesByType.put(FileGetLineToValueAction.actionType, FileGetLineToValueAction.class);
		// Three file actions supply their key through a field named actionKey rather than
		// actionType. The map treats the value the same way whichever field it comes from.
		actionClassesByType.put(RemoveLineFromFileAction.actionKey, RemoveLineFromFileAction.class);
		actionClassesByType.put(UrlToFileAction.actionKey, UrlToFileAction.class);
		actionClassesByType.put(ReplaceLineInFileAction.actionKey, ReplaceLineInFileAction.class);
		actionClassesByType.put(SetCaseAction.actionType, SetCaseAction.class);
		// Literal keys must match the KEY_TYPE text written into saved JSON, apart from letter
		// case, because the fallback compares with equalsIgnoreCase.
		actionClassesByType.put("EXTENDED_IF_STATEMENT", ExtendedIfStatement.class);
		actionClassesByType.put(UrlToStateAction.actionType, UrlToStateAction.class);
		actionClassesByType.put(ReplaceInStateAction.actionType, ReplaceInStateAction.class);
		actionClassesByType.put(SubstringAction.actionType, SubstringAction.class);
		actionClassesByType.put(GetLengthAction.actionType, GetLengthAction.class);
		actionClassesByType.put(GetIndexOfAction.actionType, GetIndexOfAction.class);
		actionClassesByType.put(GetOccurrencesAction.actionType, GetOccurrencesAction.class);
		actionClassesByType.put(RoundNumberAction.actionType, RoundNumberAction.class);
		actionClassesByType.put(TrimValueAction.actionType, TrimValueAction.class);
		actionClassesByType.put(SplitAndGetAction.actionType, SplitAndGetAction.class);

		// Registered unconditionally, unlike the OS-guarded groups on either side of it.
		actionClassesByType.put(SwitchEventOnOffAction.actionType, SwitchEventOnOffAction.class);

		if (OsUtils.isMac()) {
			// RunAppleScriptAction is reachable only on macOS. Elsewhere its key matches no switch
			// case and yields an ErrorAction.
			actionClassesByType.put(RunAppleScriptAction.actionType, RunAppleScriptAction.class);
		}

		// The visual-change keys start here. Some are literal strings and some are class
		// constants; in both cases the text has to equal the saved KEY_TYPE, ignoring case.
		actionClassesByType.put(SetIconFromUrlAction.actionType, SetIconFromUrlAction.class);
		actionClassesByType.put(ChangePageBackgroundAction.ACTION_TYPE, ChangePageBackgroundAction.class);
		actionClassesByType.put("SLIDER_CHANGE_VALUE_COLOR", ChangeSlidersValueColorAction.class);
		actionClassesByType.put("SLIDER_CHANGE_CONTAINER_COLOR", ChangeSlidersContainerColorAction.class);
		actionClassesByType.put("SLIDER_CHANGE_TEXT_VALUE", ChangeSlidersTextAction.class);
		actionClassesByType.put(ChangeGraphicsUpgradeAction.ACTION_TYPE, ChangeGraphicsUpgradeAction.class);
		actionClassesByType.put(ChangePageGraphicsUpgradeAction.ACTION_TYPE, ChangePageGraphicsUpgradeAction.class);
		actionClassesByType.put("VISUALS_RESTORE_ORIGINAL", RestoreOriginalVisualsAction.class);
		actionClassesByType.put(KeepIconAsFileAction.ACTION_TYPE, KeepIconAsFileAction.class);
		actionClassesByType.put("COPY_IMAGE_CLIPBOARD", CopyImageToClipboardAction.class);
		// COPY_FILE_CLIPBOARD also has an exact-case switch case, so this mapping is used only for
		// other spellings of the key.
		actionClassesByType.put("COPY_FILE_CLIPBOARD", CopyFileToClipboardAction.class);
		actionClassesByType.put("CLIPBOARD_TO_VALUE_ACTION", ClipboardToValueAction.class);
		actionClassesByType.put("VALUE_TO_CLIPBOARD_ACTION", SetClipboardContentAction.class);
		actionClassesByType.put(SetWebViewUrlAction.actionType, SetWebViewUrlAction.class);
		actionClassesByType.put(RefreshWebViewAction.actionType, RefreshWebViewAction.class);
		actionClassesByType.put("UTILITY_TOGGLE_PLUGIN_ACTION", TogglePluginAction.class);
		actionClassesByType.put("RESTART_TOUCH_PORTAL_ACTION", RestartTouchPortalAction.class);
		// Window activation and application closing are registered only on Windows.
		if (OsUtils.isWindows()) {
			actionClassesByType.put("WIN_ACTIVATE_WINDOW", ActivateWindowAction.class);
			actionClassesByType.put("WIN_CLOSE_APPLICATION", CloseApplicationAction.class);
		}
		// The page-changed and application-loaded events sit in the same map as actions, since
		// createAction hands both back as Action2.
		actionClassesByType.put("ON_PAGE_CHANGED_EVENT", OnPageChangedEvent.class);
		actionClassesByType.put("APPLICATION_LOADED_EVENT", ApplicationLoadedEvent.class);

		// Twitch Action
		actionClassesByType.put(TwitchSwitchUniqueChatAction.actionKey, TwitchSwitchUniqueChatAction.class);
		// These Twitch action classes are registered on every OS. Other Twitch types, such as
		// KEY_TWITCH_CHAT and the chat-mode on and off keys, have exact-case switch cases instead
		// and are absent from this map.
		actionClassesByType.put(TwitchSetModAction.actionKey, TwitchSetModAction.class);
		actionClassesByType.put(TwitchSetVipAction.actionKey, TwitchSetVipAction.class);
		actionClassesByType.put(TwitchRaidUnraidAction.actionType, TwitchRaidUnraidAction.class);
		actionClassesByType.put(TwitchTimeOutAction.actionType, TwitchTimeOutAction.class);
		actionClassesByType.put(TwitchBanUnbanAction.actionKey, TwitchBanUnbanAction.class);
		actionClassesByType.put(TwitchAnnouncementAction.actionKey, TwitchAnnouncementAction.class);
		actionClassesByType.put(TwitchShoutOutAction.ACTION_TYPE, TwitchShoutOutAction.class);
		actionClassesByType.put(TwitchSetShieldModeAction.ACTION_TYPE, TwitchSetShieldModeAction.class);
		actionClassesByType.put(TwitchSendChatToChannel.actionType, TwitchSendChatToChannel.class);
		actionClassesByType.put(TwitchSendWhisper.actionType, TwitchSendWhisper.class);
		actionClassesByType.put(TwitchProfileImageUrlToValue.actionType, TwitchProfileImageUrlToValue.class);
		actionClassesByType.put(TwitchGameInfoToValue.actionType, TwitchGameInfoToValue.class);
		actionClassesByType.put(TwitchChannelInfoToValueAction.actionType, TwitchChannelInfoToValueAction.class);
		actionClassesByType.put(TwitchStreamInfoToValueAction.actionType, TwitchStreamInfoToValueAction.class);
		actionClassesByType.put(TwitchChangeCustomRewardStateAction.actionKey, TwitchChangeCustomRewardStateAction.class);

		// Twitch Events
		actionClassesByType.put(StreamOnlineOfflineEvent.eventType, StreamOnlineOfflineEvent.class);
		// Event keys come from each class's eventType or actionType constant. If two constants had
		// the same value, put would silently keep only the later class.
		actionClassesByType.put(ChatSlowModeEvent.eventType, ChatSlowModeEvent.class);
		actionClassesByType.put(ChatUniqueModeEvent.eventType, ChatUniqueModeEvent.class);
		actionClassesByType.put(ChatFollowersOnlyEvent.eventType, ChatFollowersOnlyEvent.class);
		actionClassesByType.put(ChatEmoteOnlyEvent.eventType, ChatEmoteOnlyEvent.class);
		actionClassesByType.put(ChatSubOnlyModeEvent.eventType, ChatSubOnlyModeEvent.class);
		actionClassesByType.put(TwitchFollowingEvent.actionType, TwitchFollowingEvent.class);
		actionClassesByType.put(TwitchWhisperEvent.actionType, TwitchWhisperEvent.class);
		actionClassesByType.put(GiftSubBombEvent.eventType, GiftSubBombEvent.class);
		actionClassesByType.put(ChannelUpdateEvent.eventType, ChannelUpdateEvent.class);
		actionClassesByType.put(TwitchHypeTrainEvent.actionType, TwitchHypeTrainEvent.class);
		actionClassesByType.put(TwitchGoalEvent.actionType, TwitchGoalEvent.class);
		actionClassesByType.put(CharityCampaignEvent.eventType, CharityCampaignEvent.class);
		actionClassesByType.put(CharityDonationEvent.eventType, CharityDonationEvent.class);
		actionClassesByType.put(TwitchPredictionEvent.actionType, TwitchPredictionEvent.class);
		actionClassesByType.put(TwitchPollEvent.actionType, TwitchPollEvent.class);
		actionClassesByType.put(TwitchBanUnbanEvent.actionType, TwitchBanUnbanEvent.class);
		actionClassesByType.put(AdBreakEvent.eventType, AdBreakEvent.class);
		actionClassesByType.put(TwitchShoutOutEvent.actionType, TwitchShoutOutEvent.class);
		actionClassesByType.put(TwitchCreateShoutOutEvent.actionType, TwitchCreateShoutOutEvent.class);
		actionClassesByType.put(SubscriptionEndEvent.eventType, SubscriptionEndEvent.class);
		actionClassesByType.put(CustomRewardRedemptionEvent.eventType, CustomRewardRedemptionEvent.class);

		// StreamElement Actions
		actionClassesByType.put(MelnoLorAlertAction.actionType, MelnoLorAlertAction.class);
		// Each key here is taken from the class's actionType constant. A value that collides with
		// a key registered earlier would replace that class while keeping the earlier position in
		// the scan order.
		actionClassesByType.put(MelnoLorEmptyCupAction.actionType, MelnoLorEmptyCupAction.class);
		actionClassesByType.put(MelnoLorMediaRequestOnOffAction.actionType, MelnoLorMediaRequestOnOffAction.class);
		actionClassesByType.put(MelnoLorMediaRequestPausePlayAction.actionType, MelnoLorMediaRequestPausePlayAction.class);
		actionClassesByType.put(MelnoLorMediaRequestMuteAction.actionType, MelnoLorMediaRequestMuteAction.class);
		actionClassesByType.put(MelnoLorMediaRequestWidgetVisibilityAction.actionType, MelnoLorMediaRequestWidgetVisibilityAction.class);
		actionClassesByType.put(MelnoLorMediaRequestVideoOnOffAction.actionType, MelnoLorMediaRequestVideoOnOffAction.class);
		actionClassesByType.put(MelnoLorNextItemAction.actionType, MelnoLorNextItemAction.class);
		actionClassesByType.put(MelnoLorPreviousItemAction.actionType, MelnoLorPreviousItemAction.class);
		actionClassesByType.put(ReloadOverlaysAction.actionType, ReloadOverlaysAction.class);
		actionClassesByType.put(MelnoLorKappaGenAction.actionType, MelnoLorKappaGenAction.class);
		actionClassesByType.put(SetVolumeAction.actionType, SetVolumeAction.class);
		actionClassesByType.put(MelnoLorChangeVolumeAction.actionType, MelnoLorChangeVolumeAction.class);

		// StreamElement Events
		actionClassesByType.put(OnAlertPauseEvent.actionType, OnAlertPauseEvent.class);
		// Event classes for the same group as the actions above, keyed the same way through
		// actionType constants.
		actionClassesByType.put(OnAlertMuteEvent.actionType, OnAlertMuteEvent.class);
		actionClassesByType.put(OnMediaRequestOnOffEvent.actionType, OnMediaRequestOnOffEvent.class);
		actionClassesByType.put(OnMediaRequestMuteEvent.actionType, OnMediaRequestMuteEvent.class);
		actionClassesByType.put(OnMediaRequestWidgetEvent.actionType, OnMediaRequestWidgetEvent.class);
		actionClassesByType.put(OnMediaRequestVideoEvent.actionType, OnMediaRequestVideoEvent.class);
		actionClassesByType.put(OnMediaRequestPauseEvent.actionType, OnMediaRequestPauseEvent.class);

		// OBS Actions
		actionClassesByType.put("OBS_SET_SOURCE_VOLUME_V2_ACTION", ObsSetSourceVolumeAction.class);
		// Newer keys beginning OBS_ are registered here by literal. Older OBS_ keys, such as
		// OBS_SCENE_SELECTION_ACTION, are handled in the switch, which can also fix state numbers
		// that this map path never sets. OBS_SET_SOURCE_VOLUME_V2_ACTION maps to
		// ObsSetSourceVolumeAction, while the switch's OBS_SET_SOURCE_VOLUME_ACTION builds
		// ObsSetVolumeSourceAction, so the two keys produce different classes.
		actionClassesByType.put("OBS_SET_SOURCE_TEXT", ObsSetSourceTextAction.class);
		actionClassesByType.put("OBS_SET_SOURCE_URL", SetSourceUrlAction.class);
		actionClassesByType.put("OBS_REFRESH_BROWSER_SOURCE", ObsRefreshBrowserSourceAction.class);
		actionClassesByType.put("OBS_SET_SOURCE_IMAGE", ObsSetSourceImageAction.class);
		actionClassesByType.put("OBS_SET_SOURCE_VIDEO", ObsSetSourceVideoAction.class);
		actionClassesByType.put("OBS_MEDIA_PLAY_PAUSE_ACTION", ObsMediaPlayPauseAction.class);
		actionClassesByType.put("OBS_MEDIA_RESTART_ACTION", ObsMediaRestartAction.class);
		actionClassesByType.put("OBS_MEDIA_STOP_ACTION", ObsMediaStopAction.class);
		actionClassesByType.put("OBS_MEDIA_NEXT_ACTION", ObsMediaNextAction.class);
		actionClassesByType.put("OBS_MEDIA_PREVIOUS_ACTION", ObsMediaPreviousAction.class);
		actionClassesByType.put("OBS_TOGGLE_VIRTUAL_CAM_ACTION", ObsToggleVirtualCamAction.class);
		actionClassesByType.put("OBS_SET_CURRENT_TRANSITION_DURATION_ACTION", ObsTransitionDurationAction.class);
		actionClassesByType.put("OBS_PRESS_KEY_COMBO_ACTION", ObsPressKeyComboAction.class);
		// Reflection builds this class with no extra setup, so any default the request action
		// needs must come from its constructor or its loadJson.
		actionClassesByType.put("OBS_CUSTOM_REQUEST_ACTION", ObsCustomRequestAction.class);

		// OBS Events
		actionClassesByType.put(ObsProfileChangedEvent.actionType, ObsProfileChangedEvent.class);
		// Event registrations for the OBS_ group. Other OBS_ events, such as ON_OBS_SOURCE_MUTED,
		// are switch cases instead.
		actionClassesByType.put(PreviewSceneChangedEvent.actionType, PreviewSceneChangedEvent.class);
		actionClassesByType.put(ObsStudioModeChange.eventType, ObsStudioModeChange.class);
		actionClassesByType.put("OBS_ON_CUSTOM_REQUEST_EVENT", ObsCustomRequestEvent.class);

		// The PS_ keys are registered on Windows or macOS only. On any other system no switch case
		// names them, so they resolve to ErrorAction.
		if (OsUtils.isWindows() || OsUtils.isMac()) {
			// Photoshop Actions
			actionClassesByType.put("PS_BRING_TO_FRONT", PsBringToFrontAction.class);
			// Literal PS_ keys must match the saved KEY_TYPE text ignoring case. Renaming one here
			// stops older saved JSON from finding its class.
			actionClassesByType.put("PS_SET_CURRENT_TOOL", PhotoshopSetCurrentToolAction.class);
			actionClassesByType.put("PS_CYCLE_CURRENT_TOOL_GROUP", PsCycleToolGroupAction.class);
			actionClassesByType.put("PS_SET_CURRENT_COLOR", PsSetMainColorAction.class);
			actionClassesByType.put("PS_SET_CURRENT_FORE_AND_BACKGROUND_COLOR", PsSetForeAndBackColorAction.class);
			actionClassesByType.put("PS_ADD_NEW_LAYER", PsAddNewLayerAction.class);
			actionClassesByType.put("PHOTOSHOP_SET_CURRENT_LAYER_VISIBILITY", PhotoshopSetLayerVisibilityAction.class);
			actionClassesByType.put("PS_LOCK_CURRENT_LAYER", PsLockLayerAction.class);
			actionClassesByType.put("PS_SET_OPACITY_CURRENT_LAYER", PhotoshopSetLayerOpacityAction.class);
			actionClassesByType.put("PS_SET_FILL_CURRENT_LAYER", PhotoshopSetLayerFillAction.class);
			actionClassesByType.put("PS_SET_BLENDMODE_CURRENT_LAYER", PhotoshopSetBlendModeAction.class);
			actionClassesByType.put("PS_SET_TEXT_LAYER_CONTENT", PhotoshopSetTextContentAction.class);
			actionClassesByType.put("PS_DESELECT_LAYERS", PsDeselectLayersAction.class);
			actionClassesByType.put("PS_REMOVE_CURRENT_LAYER", PsRemoveLayerAction.class);
			actionClassesByType.put("PS_SET_CURRENT_BRUSH_SIZE", PsSetBrushSizeAction.class);
			actionClassesByType.put("PS_SET_CURRENT_BRUSH_HARDNESS", PsSetBrushHardnessAction.class);
			actionClassesByType.put("PS_RESIZE_IMAGE_ACTION", PhotoshopResizeImageAction.class);
			actionClassesByType.put("PS_RESIZE_CANVAS_ACTION", PhotoshopResizeCanvasAction.class);
			actionClassesByType.put("PS_TRIM_IMAGE", PhotoshopTrimImageAction.class);
			// This is the only Photoshop key taken from a constant, scriptActionType, rather than
			// written as a literal.
			actionClassesByType.put(PhotoshopRunScriptAction.scriptActionType, PhotoshopRunScriptAction.class);

			// Photoshop events
			actionClassesByType.put("PS_ON_CURRENT_TOOL_EVENT", PhotoshopOnCurrentToolChangedEvent.class);
			// The Photoshop events share the OS guard of the actions above. They are therefore
			// missing together on unsupported systems.
			actionClassesByType.put("PS_ON_CURRENT_TOOL_RADIUS_EVENT", PhotoshopOnCurrentToolRadiusChangeEvent.class);
			actionClassesByType.put("PS_ON_CURRENT_TOOL_HARDNESS_EVENT", PhotoshopOnCurrentToolHardnessChangeEvent.class);
			actionClassesByType.put("PS_ON_CURRENT_LAYER_VISIBILITY_CHANGED_EVENT", PhotoshopOnCurrentLayerVisibilityChangeEvent.class);
			actionClassesByType.put("PS_ON_CURRENT_LAYER_LOCKED_CHANGED_EVENT", PhotoshopOnCurrentLayerLockedChangeEvent.class);
		}

		// A second OS guard, identical to the first, for the LR_ and LIGHTROOM_ keys. It is
		// evaluated separately during class initialisation.
		if (OsUtils.isWindows() || OsUtils.isMac()) {

			// Lightroom Actions
			actionClassesByType.put("LR_CHANGE_MODULE", SwitchModuleAction.class);
			// LR_ action keys are all literals. None of them appears in the switch, so the map is
			// their only route to construction.
			actionClassesByType.put("LR_SET_FULLSCREEN_MODE", SetFullscreenModeAction.class);
			actionClassesByType.put("LR_TOGGLE_ZOOM", ToggleZoomAction.class);
			actionClassesByType.put("LR_ZOOM_IN_OUT_ACTION", ZoomInOrOutAction.class);
			actionClassesByType.put("LR_SET_DEVELOP_TOOL", SetDevelopToolAction.class);
			actionClassesByType.put("LR_SET_DEVELOP_AUTO_TONE", AutoToneAction.class);
			actionClassesByType.put("LR_SET_DEVELOP_AUTO_WHITE_BALANCE_ACTION", AutoWhiteBalanceAction.class);
			actionClassesByType.put("LR_IMAGE_ADJUSTMENT_DEVELOP_ACTION", DeveloperAction.class);
			actionClassesByType.put("LR_IMAGE_ADJUSTMENT_DEVELOP_COLOR_TONE_ACTION", DevelopToneColorAction.class);
			actionClassesByType.put("LR_IMAGE_ADJUSTMENT_DEVELOP_COLOR_MIXER_ACTION", DevelopColorMixerAction.class);
			actionClassesByType.put("LR_IMAGE_ADJUSTMENT_DEVELOP_COLOR_GRADE_ACTION", DevelopColorGradeAction.class);
			actionClassesByType.put("LR_IMAGE_ADJUSTMENT_DEVELOP_DETAILS_ACTION", DevelopDetailsAction.class);
			actionClassesByType.put("LR_DEVELOP_RESET_ADJUSTMENT_ACTION", ResetDevelopAdjustmentAction.class);
			actionClassesByType.put("LR_RESET_ALL_ADJUSTMENTS_ACTION", ResetAllAdjustmentsAction.class);
			actionClassesByType.put("LR_RESET_ALL_TRANSFORMATIONS_ACTION", ResetAllTransformationsAction.class);
			actionClassesByType.put("LR_PHOTO_COPY_SETTINGS_ACTION", CopySettingsAction.class);
			actionClassesByType.put("LR_PHOTO_ADD_REMOVE_KEYWORD_ACTION", PhotoAddRemoveKeywordAction.class);

			// Lightroom Events
			actionClassesByType.put("LIGHTROOM_MODULE_CHANGED", LightroomModuleChangedEvent.class);
			// The two Lightroom events are registered under keys that do not use the LR_ prefix of
			// the actions above.
			actionClassesByType.put("LIGHTROOM_ACTIVE_IMAGE_CHANGED", LightroomImageChangedEvent.class);
		}

		// Hue Actions
		actionClassesByType.put("HUE_LIGHT_SET_BRIGHTNESS_ACTION", HueSetBrightnessAction.class);
		// Only three HUE_ keys are in the map. The other HUE_ keys, such as
		// HUE_LIGHT_ON_OFF_ACTION, are exact-case switch cases, so a mixed-case spelling of those
		// finds no class and returns ErrorAction.
		actionClassesByType.put("HUE_STORE_CURRENT_STATE_ACTION", HueStoreCurrentStateAction.class);
		actionClassesByType.put("HUE_RESTORE_STATE_WITH_VALUE_ACTION", HueRestoreStateFromValueAction.class);

		// XSplit Actions
		actionClassesByType.put("XSPLIT_TOGGLE_VOLUME_MUTE_ACTION", MuteSpeakerAction.class);
		// These six XSPLIT_ keys are map-only. XSPLIT_STREAMING_ACTION,
		// XSPLIT_SCENE_SELECTION_ACTION and the other XSplit keys are handled in the switch.
		actionClassesByType.put("XSPLIT_TOGGLE_MIC_MUTE_ACTION", MuteMicAction.class);
		actionClassesByType.put("XSPLIT_SET_VOLUME_ACTION", SpeakerVolumeAction.class);
		actionClassesByType.put("XSPLIT_SET_VOLUME_MIC_ACTION", XSplitMicVolumeAction.class);
		actionClassesByType.put("XSPLIT_SET_SILENCE_DETECTION_ACTION", SilenceDetectionAction.class);
		actionClassesByType.put("XSPLIT_SET_NOISE_SUPPRESSION_ACTION", NoiseSuppressionAction.class);
	}

	/**
	 * Builds one action from its stored JSON. The text is parsed here only to read KEY_TYPE; the
	 * chosen object then receives the same raw string through loadJson and reads its own fields
	 * from it. A null argument is accepted and leaves the key empty. Malformed JSON makes the
	 * JSONObject constructor throw a JSONException out of this method. On a normal return the
	 * result is never null: it is the built action or an ErrorAction.
	 */
	public static Action2 createAction(String jsonString) {
		// Every switch branch, the default included, assigns this variable, so the null starting
		// value never reaches the return.
		Action2 actionView = null;

		// Stays empty when jsonString is null. The empty key matches no case and goes to the
		// default ErrorAction, and the fallback finds nothing unless some registered key is itself
		// empty. A null input therefore yields an ErrorAction on which loadJson was never called.
		String actionKey = "";
		if (jsonString != null) {
			JSONObject jsonObject = new JSONObject(jsonString);
			// org.json's getString throws a JSONException when KEY_TYPE is absent. An object with
			// no type therefore makes the whole call fail instead of producing an ErrorAction.
			actionKey = jsonObject.getString("KEY_TYPE");
		}

		// A switch on a String compares with equals, so it is exact and case-sensitive. A key in
		// another letter case skips every case and goes to the map lookup. Because the switch runs
		// first, a key present both here and in the map is always built by its case here when it
		// matches exactly.
		switch (actionKey) {
			// The usual shape of a case: construct with the no-argument constructor, then call
			// loadJson with the whole original string so the object fills in its own settings.
			case "HTTP_GET_ACTION":
				actionView = new HttpGetAction();
				actionView.loadJson(jsonString);
				break;
			case "HTTP_POST_ACTION":
				actionView = new HttpPostAction();
				actionView.loadJson(jsonString);
				break;
			case "HTTP_PUT_ACTION":
				actionView = new HttpPutAction();
				actionView.loadJson(jsonString);
				break;
			case "HTTP_DELETE_ACTION":
				actionView = new HttpDeleteAction();
				actionView.loadJson(jsonString);
				break;
			case "HTTP_PATCH_ACTION":
				actionView = new HttpPatchAction();
				actionView.loadJson(jsonString);
				break;
			case "PLUGIN_ACTION":
				actionView = new PluginAction();
				actionView.loadJson(jsonString);
				break;
			case "PLUGIN_EVENT":
				actionView = new PluginEventAction();
				actionView.loadJson(jsonString);
				break;
			case "GOTO_PAGE_ACTION":
				actionView = new GoToPageAction();
				actionView.loadJson(jsonString);
				break;
			case "OPEN_URL_ACTION":
				actionView = new OpenUrlAction();
				actionView.loadJson(jsonString);
				break;
			case "APPEND_TO_FILE":
				actionView = new AppendToFileAction();
				actionView.loadJson(jsonString);
				break;
			case "WRITE_TO_FILE":
				actionView = new WriteToFileAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_HOLD_END_ACTION":
				actionView = new HoldKeyPressEndAction();
				actionView.loadJson(jsonString);
				break;
			case "PLAY_AUDIO_ACTION":
				actionView = new PlayAudioAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_STOP_AUDIO_ACTION":
				actionView = new StopAudioAction();
				actionView.loadJson(jsonString);
				break;
			case "CHANGE_BUTTON_VISUALS_ACTION":
				actionView = new ChangeButtonVisualsAction();
				actionView.loadJson(jsonString);
				break;
			case "XSPLIT_TEST_ACTION":
				actionView = new XSplitTestAction();
				actionView.loadJson(jsonString);
				break;
			case "XSPLIT_STREAMING_ACTION":
				actionView = new StreamingAction();
				actionView.loadJson(jsonString);
				break;
			case "XSPLIT_SCENE_SELECTION_ACTION":
				actionView = new SetSceneAction();
				actionView.loadJson(jsonString);
				break;
			case "XSPLIT_SOURCE_SELECTION_ACTION":
				actionView = new SourceVisibilityAction();
				actionView.loadJson(jsonString);
				break;
			case "XSPLIT_START_RECORDING_ACTION":
				actionView = new RecordingAction();
				actionView.loadJson(jsonString);
				break;
			case "XSPLIT_STREAMING_EVENT":
				actionView = new StreamingEvent();
				actionView.loadJson(jsonString);
				break;
			case "ON_XSPLIT_SCENE_CHANGE":
				actionView = new SceneChangeEvent();
				actionView.loadJson(jsonString);
				break;
			case "SLOBS_SCENE_SELECTION_ACTION":
				actionView = new SceneSelectionAction();
				actionView.loadJson(jsonString);
				break;
			case "SLOBS_SOURCE_SELECTION_ACTION":
				// Fully qualified because a different class named SourceVisibilityAction, from the
				// XSplit package, is imported and used for XSPLIT_SOURCE_SELECTION_ACTION.
				actionView = new app.resource.tree.action.SourceVisibilityAction();
				actionView.loadJson(jsonString);
				break;
			case "SLOBS_TOGGLE_SOURCE_MUTE_ACTION":
				actionView = new SourceMuteAction();
				actionView.loadJson(jsonString);
				break;
			// SLOBS_ENABLE_STUDIOMODE_ACTION and SLOBS_DISABLE_STUDIOMODE_ACTION share
			// StudioModeAction. The enable case keeps whatever mode the constructor and loadJson
			// leave, while the disable case overwrites the mode after loading.
			case "SLOBS_ENABLE_STUDIOMODE_ACTION":
				actionView = new StudioModeAction();
				actionView.loadJson(jsonString);
				break;
			case "SLOBS_EXECUTE_STUDIO_MODE_TRANSITION":
				actionView = new StudioModeTransitionAction();
				actionView.loadJson(jsonString);
				break;
			case "SLOBS_DISABLE_STUDIOMODE_ACTION":
				actionView = new StudioModeAction();
				// loadJson runs before setMode, so the fixed mode 2 replaces any mode stored in
				// the JSON. Swapping the two calls would let the stored data decide the mode
				// instead of the key.
				actionView.loadJson(jsonString);
				((StudioModeAction) actionView).setMode(2);
				break;
			case "SLOBS_START_STREAMING_ACTION":
				actionView = new StartStreamingAction();
				actionView.loadJson(jsonString);
				break;
			// Start, stop and toggle streaming share StartStreamingAction. Start keeps its loaded
			// or default action code, stop fixes 2 and toggle fixes 3. Each setter runs after
			// loadJson, so the key rather than the JSON picks the variant.
			case "SLOBS_STOP_STREAMING_ACTION":
				actionView = new StartStreamingAction();
				actionView.loadJson(jsonString);
				((StartStreamingAction) actionView).setAction(2);
				break;
			case "SLOBS_TOGGLE_STREAMING_ACTION":
				actionView = new StartStreamingAction();
				actionView.loadJson(jsonString);
				((StartStreamingAction) actionView).setAction(3);
				break;
			case "SLOBS_START_RECORDING_ACTION":
				actionView = new StartRecordingAction();
				actionView.loadJson(jsonString);
				break;
			// The recording keys follow the streaming pattern on StartRecordingAction: start sets
			// nothing extra, stop fixes action 2 after loading, and toggle fixes 3.
			case "SLOBS_STOP_RECORDING_ACTION":
				actionView = new StartRecordingAction();
				actionView.loadJson(jsonString);
				((StartRecordingAction) actionView).setAction(2);
				break;
			case "SLOBS_TOGGLE_RECORDING_ACTION":
				actionView = new StartRecordingAction();
				actionView.loadJson(jsonString);
				((StartRecordingAction) actionView).setAction(3);
				break;
			case "SLOBS_START_REPLAY_BUFFER_ACTION":
				actionView = new ReplayBufferAction();
				actionView.loadJson(jsonString);
				break;
			// Among the ReplayBufferAction variants, save fixes 3 and stop fixes 2. The OBS_
			// replay-buffer cases further down use 4 for save and 3 for toggle on
			// ObsReplayBufferAction, so the same number stands for different variants in the two
			// classes.
			case "SLOBS_SAVE_REPLAY_BUFFER_ACTION":
				actionView = new ReplayBufferAction();
				actionView.loadJson(jsonString);
				((ReplayBufferAction) actionView).setAction(3);
				break;
			case "SLOBS_STOP_REPLAY_BUFFER_ACTION":
				actionView = new ReplayBufferAction();
				actionView.loadJson(jsonString);
				((ReplayBufferAction) actionView).setAction(2);
				break;
			case "SLOBS_SCENE_COLLECTION_ACTION":
				actionView = new SceneCollectionAction();
				actionView.loadJson(jsonString);
				break;
			// The scene and scene-collection change triggers for the SLOBS_ keys are built only
			// here; neither class is in the map.
			case "ON_SLOBS_SCENE_CHANGE":
				actionView = new SceneTrigger();
				actionView.loadJson(jsonString);
				break;
			case "ON_SLOBS_SCENE_COLLECTION_CHANGE":
				actionView = new SceneCollectionTrigger();
				actionView.loadJson(jsonString);
				break;
			case "OBS_SCENE_SELECTION_ACTION":
				actionView = new ObsSetSceneAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_SOURCE_SELECTION_ACTION":
				actionView = new ObsSourceVisibilityAction();
				actionView.loadJson(jsonString);
				break;
			// OBS_SOURCE_SHOW_ACTION and OBS_SOURCE_HIDE_ACTION both build
			// ObsSourceVisibilityAction and fix its action code to 1 and 2 after loadJson.
			// OBS_SOURCE_SELECTION_ACTION above keeps whatever loadJson sets.
			case "OBS_SOURCE_SHOW_ACTION":
				actionView = new ObsSourceVisibilityAction();
				actionView.loadJson(jsonString);
				((ObsSourceVisibilityAction) actionView).setAction(1);
				break;
			// Unmute fixes state 2 and mute fixes state 1 on ObsToggleSourceMuteAction after
			// loading. The plain OBS_TOGGLE_SOURCE_MUTE_ACTION key sets nothing extra and relies
			// on the constructor or the JSON.
			case "OBS_SOURCE_UNMUTE_ACTION":
				actionView = new ObsToggleSourceMuteAction();
				actionView.loadJson(jsonString);
				((ObsToggleSourceMuteAction) actionView).setState(2);
				break;
			case "OBS_SOURCE_MUTE_ACTION":
				actionView = new ObsToggleSourceMuteAction();
				actionView.loadJson(jsonString);
				((ObsToggleSourceMuteAction) actionView).setState(1);
				break;
			case "OBS_TOGGLE_SOURCE_MUTE_ACTION":
				actionView = new ObsToggleSourceMuteAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_SOURCE_HIDE_ACTION":
				actionView = new ObsSourceVisibilityAction();
				actionView.loadJson(jsonString);
				((ObsSourceVisibilityAction) actionView).setAction(2);
				break;
			case "OBS_SET_TRANSITION_ACTION":
				actionView = new ObsSetTransitionAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_SET_SCENE_SELECTION_ACTION":
				actionView = new ObsSetSceneCollectionAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_SET_SCENE_FILTER_ACTION":
				actionView = new SceneFilterVisibilityAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_SET_SOURCE_FILTER_ACTION":
				actionView = new ObsSourceFilterAction();
				actionView.loadJson(jsonString);
				break;
			// The OBS_ recording keys share ObsRecordingStateAction. Start keeps the loaded state,
			// while stop fixes 2, toggle 3, pause 4 and resume 5. Each setter runs after loadJson,
			// so a state field in the saved JSON cannot override the variant chosen by the key.
			case "OBS_START_RECORDING_ACTION":
				actionView = new ObsRecordingStateAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_PAUSE_RECORDING_ACTION":
				actionView = new ObsRecordingStateAction();
				actionView.loadJson(jsonString);
				((ObsRecordingStateAction) actionView).setRecordingState(4);
				break;
			case "OBS_RESUME_RECORDING_ACTION":
				actionView = new ObsRecordingStateAction();
				actionView.loadJson(jsonString);
				((ObsRecordingStateAction) actionView).setRecordingState(5);
				break;
			case "OBS_STOP_RECORDING_ACTION":
				actionView = new ObsRecordingStateAction();
				actionView.loadJson(jsonString);
				((ObsRecordingStateAction) actionView).setRecordingState(2);
				break;
			case "OBS_TOGGLE_RECORDING_ACTION":
				actionView = new ObsRecordingStateAction();
				actionView.loadJson(jsonString);
				((ObsRecordingStateAction) actionView).setRecordingState(3);
				break;
			// Stop fixes action 2 on ObsStartStreamingAction after loading. The start key just
			// below sets nothing extra.
			case "OBS_STOP_STREAMING_ACTION":
				actionView = new ObsStartStreamingAction();
				actionView.loadJson(jsonString);
				((ObsStartStreamingAction) actionView).setAction(2);
				break;
			case "OBS_START_STREAMING_ACTION":
				actionView = new ObsStartStreamingAction();
				actionView.loadJson(jsonString);
				break;
			// This case calls setMode(3) without calling loadJson, so the instance holds only its
			// constructor state plus mode 3, and no stored field reaches it.
			// OBS_DISABLE_STUDIO_MODE_ACTION is built the same way with mode 2, while the enable
			// case loads the JSON and sets no mode.
			case "OBS_TOGGLE_STUDIO_MODE_ACTION":
				actionView = new ObsStudioModeAction();
				((ObsStudioModeAction) actionView).setMode(3);
				break;
			case "OBS_ENABLE_STUDIO_MODE_ACTION":
				actionView = new ObsStudioModeAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_DISABLE_STUDIO_MODE_ACTION":
				actionView = new ObsStudioModeAction();
				((ObsStudioModeAction) actionView).setMode(2);
				break;
			// Of the OBS_ replay-buffer keys, only start loads JSON. Stop (mode 2), save (mode 4)
			// and toggle (mode 3) construct ObsReplayBufferAction, fix the mode and skip loadJson,
			// so no other stored settings are read for them.
			case "OBS_START_REPLAY_BUFFER_ACTION":
				actionView = new ObsReplayBufferAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_STOP_REPLAY_BUFFER_ACTION":
				actionView = new ObsReplayBufferAction();
				((ObsReplayBufferAction) actionView).setMode(2);
				break;
			case "OBS_SAVE_REPLAY_BUFFER_ACTION":
				actionView = new ObsReplayBufferAction();
				((ObsReplayBufferAction) actionView).setMode(4);
				break;
			case "OBS_TOGGLE_REPLAY_BUFFER_ACTION":
				actionView = new ObsReplayBufferAction();
				((ObsReplayBufferAction) actionView).setMode(3);
				break;
			// Volume up and volume down are separate classes, unlike the variant keys above that
			// share one class and differ by a number.
			case "OBS_INCREASE_SOURCE_VOLUME_ACTION":
				actionView = new ObsIncreaseVolumeAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_DECREASE_SOURCE_VOLUME_ACTION":
				actionView = new ObsDecreaseVolumeAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_SET_PREVIEW_SCENE_ACTION":
				actionView = new ObsPreviewSceneAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_PROFILE_SELECTION_ACTION":
				actionView = new ObsSetProfileAction();
				actionView.loadJson(jsonString);
				break;
			case "OBS_TRANSITION_TO_PROGRAM_ACTION":
				actionView = new ObsTransitionToLiveAction();
				actionView.loadJson(jsonString);
				break;
			// This key builds ObsSetVolumeSourceAction. The V2 key registered in the map builds
			// ObsSetSourceVolumeAction, so each saved button keeps the class its key names.
			case "OBS_SET_SOURCE_VOLUME_ACTION":
				actionView = new ObsSetVolumeSourceAction();
				actionView.loadJson(jsonString);
				break;
			// The OBS_ event cases that follow each use their own class, with no extra setter
			// after loading.
			case "ON_OBS_SOURCE_MUTED":
				actionView = new ObsSourceMuteEvent();
				actionView.loadJson(jsonString);
				break;
			case "OBS_SCENE_FILTER_EVENT":
				actionView = new ObsSceneFilterEvent();
				actionView.loadJson(jsonString);
				break;
			case "OBS_SOURCE_FILTER_EVENT":
				actionView = new ObsSourceFilterEvent();
				actionView.loadJson(jsonString);
				break;
			case "ON_OBS_SOURCE_VISIBILITY":
				actionView = new ObsSourceVisibility();
				actionView.loadJson(jsonString);
				break;
			case "ON_OBS_CPU_TO_TEXT":
				actionView = new ObsCpuEvent();
				actionView.loadJson(jsonString);
				break;
			// ON_SOURCE_OUTPUT_TO_FILE builds ObsTakeSourceScreenshotToFileAction from the action
			// package. The similar ON_SOURCE_OUTPUT_TO_ICON key builds ObsSourceOutputToIcon from
			// the conditions package.
			case "ON_SOURCE_OUTPUT_TO_FILE":
				actionView = new ObsTakeSourceScreenshotToFileAction();
				actionView.loadJson(jsonString);
				break;
			case "ON_SOURCE_OUTPUT_TO_ICON":
				actionView = new ObsSourceOutputToIcon();
				actionView.loadJson(jsonString);
				break;
			// The SPOTIFY_ keys build the WindowsMedia action classes. These cases have no OS
			// check, unlike the Windows-only group in the map.
			case "SPOTIFY_PLAYPAUSE":
				actionView = new WindowsMediaPlayPauseAction();
				actionView.loadJson(jsonString);
				break;
			case "SPOTIFY_NEXTSONG":
				actionView = new WindowsMediaNextTrackAction();
				actionView.loadJson(jsonString);
				break;
			case "SPOTIFY_PREVIOUSSONG":
				actionView = new WindowsMediaPreviousTrackAction();
				actionView.loadJson(jsonString);
				break;
			case "SPOTIFY_VOLUME_DOWN":
				actionView = new WindowsMediaVolumeDownAction();
				actionView.loadJson(jsonString);
				break;
			case "SPOTIFY_VOLUME_UP":
				actionView = new WindowsMediaVolumeUpAction();
				actionView.loadJson(jsonString);
				break;
			case "SPOTIFY_VOLUME_MUTE":
				actionView = new WindowsMediaVolumeMuteAction();
				actionView.loadJson(jsonString);
				break;
			case "SPOTIFY_STOP":
				actionView = new WindowsMediaStopAction();
				actionView.loadJson(jsonString);
				break;
			// A repeat and its end marker are separate objects. This method builds each one on its
			// own and does not pair an opener with its end.
			case "REPEAT_AMOUNT_ACTION":
				actionView = new LogicRepeatAmountAction();
				actionView.loadJson(jsonString);
				break;
			case "LOGIC_REPEAT_AMOUNT_END_ACTION":
				actionView = new LogicRepeatAmountEndAction();
				actionView.loadJson(jsonString);
				break;
			case "LOGIC_STOP_BUTTON_EXECUTION":
				actionView = new LogicStopButtonAction();
				actionView.loadJson(jsonString);
				break;
			case "TIMER_ACTION":
				actionView = new TimerAction();
				actionView.loadJson(jsonString);
				break;
			// The if, else and if-end markers are likewise built independently. This method does
			// not check that they appear in a valid order or nesting.
			case "LOGIC_IF_ACTION":
				actionView = new IfStatementAction();
				actionView.loadJson(jsonString);
				break;
			case "LOGIC_ELSE_ACTION":
				actionView = new LogicElseAction();
				actionView.loadJson(jsonString);
				break;
			case "LOGIC_IF_END_ACTION":
				actionView = new LogicIfEndAction();
				actionView.loadJson(jsonString);
				break;
			// Three button-state keys map to three classes. LOGIC_SET_OTHER_BUTTON_STATE_ACTION
			// builds SetButtonStateAction2, not SetButtonStateAction.
			case "LOGIC_SET_BUTTON_STATE_ACTION":
				actionView = new SetButtonStateAction();
				actionView.loadJson(jsonString);
				break;
			case "LOGIC_TOGGLE_BUTTON_STATE_ACTION":
				actionView = new ToggleButtonStateAction();
				actionView.loadJson(jsonString);
				break;
			case "LOGIC_SET_OTHER_BUTTON_STATE_ACTION":
				actionView = new SetButtonStateAction2();
				actionView.loadJson(jsonString);
				break;
			case "OPEN_FILE_ACTION":
				actionView = new OpenFileAction();
				actionView.loadJson(jsonString);
				break;
			// An exact-case OPEN_FOLDER_ACTION is built here on every OS. The map entry is only
			// the fallback for other spellings.
			case "OPEN_FOLDER_ACTION":
				actionView = new OpenFolderAction();
				actionView.loadJson(jsonString);
				break;
			case "START_APPLICATION_ACTION":
				actionView = new StartApplicationAction();
				actionView.loadJson(jsonString);
				break;
			// These keys, named for one platform, have no OS check in the switch, so they are
			// constructed on any system the JVM runs on.
			case "KEY_WINDOWS_SPECIAL_LOCK":
				actionView = new LockWindowsAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_WINDOWS_SPECIAL_SHUTDOWN":
				actionView = new ShutdownWindowsAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_APPLE_SPECIAL":
				actionView = new VolumeAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_APPLE_TEXT_TO_SPEECH_SPECIAL":
				actionView = new AppleSpeechAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_CHAT":
				actionView = new TwitchChatMessage();
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_START_ADVERTISEMENT":
				actionView = new TwitchStartAdvertisementAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_CHAT_EMOTE_ON":
				actionView = new TwitchEmoteOnlyChat();
				actionView.loadJson(jsonString);
				break;
			// Emote-only off reuses TwitchEmoteOnlyChat and calls setEmoteOnly(false) before
			// loadJson, the reverse of the OBS_ and SLOBS_ cases. loadJson therefore runs last,
			// and anything it assigns to that flag replaces false.
			case "KEY_TWITCH_CHAT_EMOTE_OFF":
				actionView = new TwitchEmoteOnlyChat();
				((TwitchEmoteOnlyChat) actionView).setEmoteOnly(false);
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_CHAT_SUBSCRIBERS_ON":
				actionView = new TwitchChatSubscribersOnAction();
				actionView.loadJson(jsonString);
				break;
			// Subscribers-only off follows the same order as emote-only off:
			// setSubscribersOn(false) first, then loadJson.
			case "KEY_TWITCH_CHAT_SUBSCRIBERS_OFF":
				actionView = new TwitchChatSubscribersOnAction();
				((TwitchChatSubscribersOnAction) actionView).setSubscribersOn(false);
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_CHAT_SLOW_ON":
				actionView = new TwitchSlowChatAction();
				actionView.loadJson(jsonString);
				break;
			// Slow mode off sets -1 seconds before loading, and followers-only off sets -1 minutes
			// the same way. As with the emote and subscriber cases, loadJson runs after the
			// setter.
			case "KEY_TWITCH_CHAT_SLOW_OFF":
				actionView = new TwitchSlowChatAction();
				((TwitchSlowChatAction) actionView).setSlowModeSeconds(-1);
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_CHAT_FOLLOWERS_ON":
				actionView = new TwitchFollowersOnlyChat();
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_CHAT_FOLLOWERS_OFF":
				actionView = new TwitchFollowersOnlyChat();
				((TwitchFollowersOnlyChat) actionView).setDelayMinutes(-1);
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_CREATE_CLIP":
				actionView = new TwitchCreateClipAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_SET_MARKER":
				actionView = new TwitchSetMarker();
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_CLEAR_CHAT":
				actionView = new TwitchClearChatAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_SET_GAME_NAME":
				actionView = new TwitchSetGameNameAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITCH_SET_STATUS":
				actionView = new TwitchSetStreamTitleAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITTER_TWEET":
				actionView = new TwitterTweetAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_TWITTER_SET_PROFILE_NAME":
				actionView = new TwitterSetProfileNameAction();
				actionView.loadJson(jsonString);
				break;
			// KEY_PRESS_ACTION_V2 builds LowLevelKeyPressAction and the plain KEY_PRESS_ACTION
			// builds KeyPressAction, so stored buttons keep the class their key was saved with.
			case "KEY_PRESS_ACTION_V2":
				actionView = new LowLevelKeyPressAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_PRESS_ACTION":
				actionView = new KeyPressAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_HOLD_ACTION":
				actionView = new HoldKeyPressAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_TEXT_WRITE":
				actionView = new WriteTextAction();
				actionView.loadJson(jsonString);
				break;
			case "KEY_MOUSE_CLICK_ACTION":
				actionView = new MouseClickAction();
				actionView.loadJson(jsonString);
				break;
			// These HUE_ keys are switch-only, while three other HUE_ keys live only in the map.
			// Both routes end with loadJson on a fresh instance.
			case "HUE_LIGHT_ON_OFF_ACTION":
				actionView = new HueLightOnOffAction();
				actionView.loadJson(jsonString);
				break;
			case "HUE_LIGHT_ALERT_ACTION":
				actionView = new HueAlertAction();
				actionView.loadJson(jsonString);
				break;
			case "HUE_LIGHT_COLOR_ACTION":
				actionView = new HueColorAction();
				actionView.loadJson(jsonString);
				break;
			case "HUE_LIGHT_CHANGE_COLOR_TEMP_ACTION":
				actionView = new HueColorTempAction();
				actionView.loadJson(jsonString);
				break;
			case "HUE_LIGHT_SET_COLOR_TEMP_ACTION":
				actionView = new HueColorTempAction2();
				actionView.loadJson(jsonString);
				break;
			case "HUE_LIGHT_SCENE_ACTION":
				actionView = new HueSetSceneAction();
				actionView.loadJson(jsonString);
				break;
			case "HUE_LIGHT_EFFECT_ACTION":
				actionView = new HueEffectAction();
				actionView.loadJson(jsonString);
				break;
			case "HUE_LIGHT_CHANGE_BRIGHTNESS_ACTION":
				actionView = new HueChangeBrightnessAction();
				actionView.loadJson(jsonString);
				break;
			// ON_STATE_AWARENESS_CHANGE builds StateChangeAction and ON_STATE_CHANGE builds
			// OnStateChangeEvent. The two keys are distinct and give different classes.
			case "ON_STATE_AWARENESS_CHANGE":
				actionView = new StateChangeAction();
				actionView.loadJson(jsonString);
				break;
			case "ON_STATE_CHANGE":
				actionView = new OnStateChangeEvent();
				actionView.loadJson(jsonString);
				break;
			case "ON_BUTTON_STATE_CHANGE":
				actionView = new OnButtonStateChangeEvent();
				actionView.loadJson(jsonString);
				break;
			case "AUTO_UPDATE_EVENT":
				actionView = new AutoUpdateEvent();
				actionView.loadJson(jsonString);
				break;
			case "DELETE_FILE":
				actionView = new DeleteFileAction();
				actionView.loadJson(jsonString);
				break;
			// COPY_FILE_CLIPBOARD matches here when the case is exact; the map holds the same
			// class for other spellings.
			case "COPY_FILE_CLIPBOARD":
				actionView = new CopyFileToClipboardAction();
				actionView.loadJson(jsonString);
				break;
			// An exact-case key reaches PowerShellScriptAction here on every OS, even though the
			// map registers it only on Windows.
			case "RUN_POWERSHELL_SCRIPT_ACTION":
				actionView = new PowerShellScriptAction();
				actionView.loadJson(jsonString);
				break;
			case "ON_FILE_CHANGE":
				actionView = new OnFileChangesEvent();
				actionView.loadJson(jsonString);
				break;
			case "ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT":
				actionView = new ChannelPointRedeemEvent();
				actionView.loadJson(jsonString);
				break;
			case "ON_TWITCH_BITS_EVENT":
				actionView = new BitsEvent();
				actionView.loadJson(jsonString);
				break;
			case "ON_TWITCH_NEW_SUB_EVENT":
				actionView = new NewSubEvent();
				actionView.loadJson(jsonString);
				break;
			case "ON_TWITCH_NEW_RAID_EVENT":
				actionView = new TwitchRaidEvent();
				actionView.loadJson(jsonString);
				break;
			case "ON_TWITCH_NEW_HOST_EVENT":
				actionView = new TwitchHostEvent();
				actionView.loadJson(jsonString);
				break;
			case "ON_TWITCH_CHAT_MESSAGE_EVENT":
				actionView = new TwitchChatMessageEvent();
				actionView.loadJson(jsonString);
				break;
			case "INC_WINDOWS_SOURCE_VOLUME_ACTION":
				actionView = new IncVolumeWindowsAudioSourceAction();
				actionView.loadJson(jsonString);
				break;
			// The same holds for SET_WINDOWS_SOURCE_VOLUME_ACTION: the switch builds it on any OS,
			// while the map entry exists only on Windows.
			case "SET_WINDOWS_SOURCE_VOLUME_ACTION":
				actionView = new SetWindowsSourceVolumeAction();
				actionView.loadJson(jsonString);
				break;
			case "SET_CUSTOM_STATE_ACTION":
				actionView = new SetCustomStateAction();
				actionView.loadJson(jsonString);
				break;
			case "RANDOM_CUSTOM_STATE_ACTION":
				actionView = new RandomizeCustomStateAction();
				actionView.loadJson(jsonString);
				break;
			case "INCREMENT_CUSTOM_STATE_ACTION":
				actionView = new IncrementCustomStateAction();
				actionView.loadJson(jsonString);
				break;
			case "EXECUTE_TEMPLATE_ACTION":
				actionView = new ExecuteTemplateAction();
				actionView.loadJson(jsonString);
				break;
			case "COMMENT_ACTION":
				actionView = new CommentAction();
				actionView.loadJson(jsonString);
				break;
			case "IF_FILE_ACTION":
				actionView = new IfFileAction();
				actionView.loadJson(jsonString);
				break;
			case "IF_FILE_END_ACTION":
				actionView = new EndFileIfAction();
				actionView.loadJson(jsonString);
				break;
			case "FILE_CONTENT_TO_STATE":
				actionView = new FileContentToStateAction();
				actionView.loadJson(jsonString);
				break;
			case "PLUGIN_VISUALS_CHANGE":
				actionView = new PluginVisualsChangeAction();
				actionView.loadJson(jsonString);
				break;
			// The default covers every key not listed, including all map-only keys such as
			// HUE_LIGHT_SET_BRIGHTNESS_ACTION. ErrorAction is created without loadJson and serves
			// as the marker tested right after the switch.
			default:
				actionView = new ErrorAction();
				break;
		}

		// Types without a dedicated case are looked up in the registered class map
		if (actionView instanceof ErrorAction) {
			// A linear scan in registration order, one comparison per entry for each unmatched
			// key, instead of a get call, because the comparison ignores letter case. For example,
			// a KEY_TYPE of "obs_set_source_text" misses the switch and matches the
			// OBS_SET_SOURCE_TEXT entry here.
			for (Map.Entry<String, Class<?>> entry : actionClassesByType.entrySet()) {
				// If no entry matches, the loop ends with actionView still the ErrorAction from
				// the default branch.
				if (entry.getKey().equalsIgnoreCase(actionKey)) {
					try {
						// Reflection needs a public no-argument constructor. A missing
						// constructor, one that throws, or a class that is not an Action2 (a
						// ClassCastException) all land in the catch. Nothing checks the cast at
						// registration, because the map holds Class<?>.
						Action2 result = (Action2) entry.getValue().getConstructor().newInstance();
						// loadJson runs on the new instance before it is stored in actionView. If
						// it throws, the catch leaves the ErrorAction in place instead of a partly
						// loaded object.
						result.loadJson(jsonString);
						actionView = result;
						// Stops at the first entry that both matches and builds; later entries
						// that also match when case is ignored are not tried.
						break;
					} catch (Exception e) {
						// The failure is only printed. The loop continues and may try another key
						// that is equal when case is ignored. If none succeeds, the ErrorAction is
						// returned and no exception reaches the caller.
						e.printStackTrace();
					}
				}
			}
		}

		// Never null on a normal return: either the built action or the ErrorAction marker.
		return actionView;
	}

	/**
	 * Builds an action from its stored JSON, as createAction does.
	 */
	public static Action2 fromJson(String jsonString) {
		// Shares every behaviour of createAction: a null argument gives an ErrorAction, and
		// malformed JSON or a missing KEY_TYPE throws a JSONException.
		return createAction(jsonString);
	}

}
