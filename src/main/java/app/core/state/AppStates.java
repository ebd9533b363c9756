/*
 * Declares a fixed catalogue of shared StateDefinition constants, each built from an upper-case
 * identifier and a label looked up through Messages. Every Twitch and XSplit entry also carries a
 * "$"-prefixed token. Several entries get a list of allowed option values through a chained
 * addOptions call. The fields are static final, so they are all created once, in textual order,
 * when the class first initialises, and the localized strings are resolved then and never
 * refreshed. The class has no methods or instance state; other code reads these fields directly.
 */
package app.core.state;

import app.resource.tree.StreamlabsController;
import app.frames.Messages;

public class AppStates {

    /**
     * Both labels are resolved once and later reused as the option values of obsSourceMuted.
     * Static fields initialise in textual order, so these two must stay above that definition or
     * it would receive null options.
     */
    public static final String mutedLabel = Messages.getMessage("General_muted");
    public static final String unmutedLabel = Messages.getMessage("General_unmuted");

    /**
     * Three-argument form: identifier, display label from Messages, and a "$" token. Every Twitch
     * definition from here through the gift-sub group uses this form and calls no addOptions.
     */
    public static final StateDefinition lastClipUrl = new StateDefinition("TWITCH_LAST_CLIP_URL", Messages.getMessage("TwitchStates.url_last_clip"), "$twitch_last_clip_url");
    public static final StateDefinition viewerCount = new StateDefinition("TWITCH_VIEWER_COUNT", Messages.getMessage("TwitchStates.viewer_count"), "$twitch_view_count");
    public static final StateDefinition chatterCount = new StateDefinition("TWITCH_CHATTER_COUNT", Messages.getMessage("TwitchStates.chatter_count"), "$twitch_chatter_count");
    public static final StateDefinition followerCount = new StateDefinition("TWITCH_FOLLOWER_COUNT", Messages.getMessage("TwitchStates.follower_count"), "$twitch_follow_count");
    public static final StateDefinition subscriberCount = new StateDefinition("TWITCH_SUBSCRIBER_COUNT", Messages.getMessage("TwitchStates.subscriber_count"), "$twitch_subscriber_count");
    public static final StateDefinition lastNewSub = new StateDefinition("TWITCH_LAST_NEW_SUB", Messages.getMessage("TwitchStates.last_subscriber"), "$twitch_last_sub");
    public static final StateDefinition lastSubGifter = new StateDefinition("TWITCH_LAST_SUB_GIFTER", Messages.getMessage("TwitchStates.last_sub_recipient"), "$twitch_last_recipient_sub");
    public static final StateDefinition lastResub = new StateDefinition("TWITCH_LAST_RESUB", Messages.getMessage("TwitchStates.last_resubscriber"), "$twitch_last_resub");
    public static final StateDefinition lastChannelPointsPerson = new StateDefinition("TWITCH_LAST_CHANNEL_POINTS_PERSON", Messages.getMessage("TwitchStates.last_channelpoint_redeemer"), "$twitch_last_channel_point_redeemer");
    public static final StateDefinition lastChannelPointsMessage = new StateDefinition("TWITCH_LAST_CHANNEL_POINTS_MESSAGE", Messages.getMessage("TwitchStates.last_channelpoint_message"), "$twitch_last_channel_point_message");

    /**
     * The four bits definitions share the TWITCH_LAST_BITS_ identifier prefix and the
     * $twitch_last_bits_ token prefix. A new part added to the group would follow the same
     * pairing.
     */
    public static final StateDefinition lastBitsPerson = new StateDefinition("TWITCH_LAST_BITS_PERSON", Messages.getMessage("TwitchStates.last_bits_giver"), "$twitch_last_bits_person");
    public static final StateDefinition lastBitsAmount = new StateDefinition("TWITCH_LAST_BITS_AMOUNT", Messages.getMessage("TwitchStates.last_bits_amount"), "$twitch_last_bits_amount");
    public static final StateDefinition lastBitsMessage = new StateDefinition("TWITCH_LAST_BITS_MESSAGE", Messages.getMessage("TwitchStates.last_bits_message"), "$twitch_last_bits_message");
    public static final StateDefinition lastBitsContext = new StateDefinition("TWITCH_LAST_BITS_CONTEXT", Messages.getMessage("TwitchStates.last_bits_context"), "$twitch_last_bits_context");
    /**
     * The raid initiator and the raid amount are kept as separate definitions rather than one
     * combined value.
     */
    public static final StateDefinition raidName = new StateDefinition("TWITCH_RAID_NAME", Messages.getMessage("TwitchStates.raid_initiator"), "$twitch_raid_name");
    public static final StateDefinition raidAmount = new StateDefinition("TWITCH_RAID_AMOUNT", Messages.getMessage("TwitchStates.raid_amount_of_users"), "$twitch_raid_amount");
    public static final StateDefinition hostName = new StateDefinition("TWITCH_HOST_NAME", Messages.getMessage("TwitchStates.host_by"), "$twitch_host_name");

    public static final StateDefinition lastFollower = new StateDefinition("TWITCH_LAST_FOLLOWER", Messages.getMessage("TwitchStates.follower"), "$twitch_last_follower");

    /**
     * Each chat role below gets a name and message pair, with identifiers TWITCH_LAST_<ROLE>_NAME
     * and _MESSAGE (BC for broadcaster) and tokens ending in _sender and _message.
     */
    public static final StateDefinition  lastVipName  = new StateDefinition("TWITCH_LAST_VIP_NAME", Messages.getMessage("TwitchStates.last_vip_sender"), "$twitch_last_vip_sender");
    public static final StateDefinition  lastVipMessage  = new StateDefinition("TWITCH_LAST_VIP_MESSAGE", Messages.getMessage("TwitchStates.last_vip_message"), "$twitch_last_vip_message");

    public static final StateDefinition  lastSubName  = new StateDefinition("TWITCH_LAST_SUB_NAME", Messages.getMessage("TwitchStates.last_sub_sender"), "$twitch_last_sub_sender");
    public static final StateDefinition  lastSubMessage  = new StateDefinition("TWITCH_LAST_SUB_MESSAGE", Messages.getMessage("TwitchStates.last_sub_message"), "$twitch_last_sub_message");

    public static final StateDefinition  lastStaffName  = new StateDefinition("TWITCH_LAST_STAFF_NAME", Messages.getMessage("TwitchStates.last_staff_sender"), "$twitch_last_staff_sender");
    public static final StateDefinition  lastStaffMessage  = new StateDefinition("TWITCH_LAST_STAFF_MESSAGE", Messages.getMessage("TwitchStates.last_staff_message"), "$twitch_last_staff_message");

    public static final StateDefinition  lastModName  = new StateDefinition("TWITCH_LAST_MOD_NAME", Messages.getMessage("TwitchStates.last_mod_sender"), "$twitch_last_mod_sender");
    public static final StateDefinition  lastModMessage  = new StateDefinition("TWITCH_LAST_MOD_MESSAGE", Messages.getMessage("TwitchStates.last_mod_message"), "$twitch_last_mod_message");

    public static final StateDefinition  lastBroadcasterName  = new StateDefinition("TWITCH_LAST_BC_NAME", Messages.getMessage("TwitchStates.last_broadcaster_sender"), "$twitch_last_broadcaster_sender");
    public static final StateDefinition  lastBroadcasterMessage  = new StateDefinition("TWITCH_LAST_BC_MESSAGE", Messages.getMessage("TwitchStates.last_broadcaster_message"), "$twitch_last_broadcaster_message");

    public static final StateDefinition  lastWhisperName  = new StateDefinition("TWITCH_LAST_WHISPER_NAME", Messages.getMessage("TwitchStates.last_whisper_sender"), "$twitch_last_whisper_sender");
    public static final StateDefinition  lastWhisperMessage  = new StateDefinition("TWITCH_LAST_WHISPER_MESSAGE", Messages.getMessage("TwitchStates.last_whisper_message"), "$twitch_last_whisper_message");

    /**
     * The gift-sub-bomb group uses TWITCH_GIFTSUBBOMB_ identifiers and $twitch_last_giftsubbomb_
     * tokens. The all-time entry keeps those prefixes and extends the suffix.
     */
    public static final StateDefinition giftSubBombGifter = new StateDefinition("TWITCH_GIFTSUBBOMB_GIFTER", Messages.getMessage("TwitchStates.last_giftsubbomb_gifter"), "$twitch_last_giftsubbomb_gifter");
    public static final StateDefinition giftSubBombAmount = new StateDefinition("TWITCH_GIFTSUBBOMB_AMOUNT_GIFTED", Messages.getMessage("TwitchStates.last_giftsubbomb_amount"),  "$twitch_last_giftsubbomb_amount");
    public static final StateDefinition giftSubBombTier = new StateDefinition("TWITCH_GIFTSUBBOMB_TIER", Messages.getMessage("TwitchStates.last_giftsubbomb_tier"), "$twitch_last_giftsubbomb_tier");
    public static final StateDefinition giftSubBombAllTimeAmount = new StateDefinition("TWITCH_GIFTSUBBOMB_AMOUNT_ALL_TIME_GIFTED", Messages.getMessage("TwitchStates.last_giftsubbomb_all_time_channel_amount"), "$twitch_last_giftsubbomb_all_time_channel_amount");


    /**
     * From here the Streamlabs, OBS and OS entries use the two-argument form, with no token.
     * addOptions is chained on the new object, and since its result is stored in a StateDefinition
     * field, the option list is fixed during initialisation. These recording options are
     * StreamlabsController constants, so their text is whatever that class defines.
     */
    public static final StateDefinition slobsRecordingState =  new StateDefinition("STATE_SLOBS_RECORDING", Messages.getMessage("SlobsStates.recording_state"))
            .addOptions(StreamlabsController.RECORDING_STARTING_STATE, StreamlabsController.RECORDING_STATE, StreamlabsController.RECORDING_STOPPING_STATE, StreamlabsController.RECORDING_OFFLINE_STATE);
    /**
     * Five streaming options, again taken from StreamlabsController constants in the order listed.
     */
    public static final StateDefinition slobsStreamingState = new StateDefinition("STATE_SLOBS_STREAMING", Messages.getMessage("SlobsStates.streaming_state"))
            .addOptions(StreamlabsController.STREAMING_STARTING_STATE, StreamlabsController.STREAMING_LIVE_STATE, StreamlabsController.STREAMING_ENDING_STATE, StreamlabsController.STREAMING_OFFLINE_STATE, StreamlabsController.STREAMING_RECONNECTING_STATE);
    /**
     * These options are plain English literals rather than constants or Messages lookups. A stored
     * value compared against them must match "Shown" or "Hidden" exactly.
     */
    public static final StateDefinition slobsSourceVisibility = new StateDefinition("STATE_SLOBS_SOURCE_VISIBILITY", Messages.getMessage("SlobsStates.source_visibility"))
            .addOptions("Shown", "Hidden");

    /**
     * All three OBS on/off states share the literal pair "On" and "Off".
     */
    public static final StateDefinition obsStudioMode = new StateDefinition("STATE_OBS_IS_STUDIO_MODE", Messages.getMessage("ObsStates.studio_mode"))
            .addOptions("On", "Off");
    public static final StateDefinition obsVirtualCamState = new StateDefinition("STATE_OBS_IS_VIRTUAL_CAM", Messages.getMessage("ObsStates.virtual_cam_state"))
            .addOptions("On", "Off");
    public static final StateDefinition obsConnectionState = new StateDefinition("STATE_OBS_CONNECTION_STATE", Messages.getMessage("ObsStates.connection_state"))
            .addOptions("On", "Off");

    public static final StateDefinition osState = new StateDefinition("STATE_OS", Messages.getMessage("States.operating_system"))
            .addOptions("Windows", "MacOS");

    /**
     * Unlike its neighbours, this definition gets no addOptions call.
     */
    public static final StateDefinition obsFilterSourceVisibility = new StateDefinition("STATE_OBS_FILTER_SOURCE_VISIBILITY", Messages.getMessage("ObsStates.source_visibility"));

    /**
     * The options here come from the localized muted and unmuted labels, so their text depends on
     * the message bundle. Nearby option sets are fixed literals.
     */
    public static final StateDefinition obsSourceMuted = new StateDefinition("STATE_OBS_SOURCE_MUTED", Messages.getMessage("ObsStates.source_muted")).addOptions(mutedLabel, unmutedLabel);
    /**
     * Four literal replay buffer options, listed in the order they are added.
     */
    public static final StateDefinition obsReplayBufferState = new StateDefinition("STATE_OBS_REPLAY_BUFFER_STATES", Messages.getMessage("ObsStates.replay_buffer_state"))
            .addOptions("Starting", "Started", "Stopping", "Stopped");

    /**
     * XSplit entries return to the three-argument form and also chain options. This one uses
     * "Recording" and "Not Recording".
     */
    public static final StateDefinition xsplitRecordingState = new StateDefinition("STATE_XSPLIT_RECORDING", Messages.getMessage("XsplitStates.recording_state"), "$xSplitRecordingState")
            .addOptions("Recording", "Not Recording");
    /**
     * Every XSplit streaming destination from here down shares the pair "Live" and "Not Live" and
     * a token shaped $xSplitStreamState<Destination>.
     */
    public static final StateDefinition xsplitTwitchStreamingState = new StateDefinition("STATE_XSPLIT_TWITCH_STREAMING", Messages.getMessage("XsplitStates.twitch_streaming_state"), "$xSplitStreamStateTwitch")
            .addOptions("Live", "Not Live");
    public static final StateDefinition xsplitFacebookStreamingState = new StateDefinition("STATE_XSPLIT_FACEBOOK_STREAMING", Messages.getMessage("XsplitStates.facebook_streaming_state"), "$xSplitStreamStateFacebook")
            .addOptions("Live", "Not Live");
    public static final StateDefinition xsplitYoutubeStreamingState = new StateDefinition("STATE_XSPLIT_YOUTUBE_STREAMING", Messages.getMessage("XsplitStates.youtube_streaming_state"), "$xSplitStreamStateYoutube")
            .addOptions("Live", "Not Live");
    public static final StateDefinition xsplitRestreamStreamingState = new StateDefinition("STATE_XSPLIT_RESTREAM_STREAMING", Messages.getMessage("XsplitStates.restream_streaming_state"), "$xSplitStreamStateReStream")
            .addOptions("Live", "Not Live");
    public static final StateDefinition xsplitPeriscopeStreamingState = new StateDefinition("STATE_XSPLIT_PERISCOPE_STREAMING", Messages.getMessage("XsplitStates.periscope_streaming_state"), "$xSplitStreamStatePeriscope")
            .addOptions("Live", "Not Live");
    public static final StateDefinition xsplitYouNowStreamingState = new StateDefinition("STATE_XSPLIT_YOUNOW_STREAMING", Messages.getMessage("XsplitStates.younow_streaming_state"), "$xSplitStreamStateYouNow")
            .addOptions("Live", "Not Live");
    public static final StateDefinition xsplitUstreamStreamingState = new StateDefinition("STATE_XSPLIT_USTREAM_STREAMING", Messages.getMessage("XsplitStates.ustream_streaming_state"), "$xSplitStreamStateUStream")
            .addOptions("Live", "Not Live");
    public static final StateDefinition xsplitGoodGameStreamingState = new StateDefinition("STATE_XSPLIT_GOODGAME_STREAMING", Messages.getMessage("XsplitStates.goodgame_streaming_state"), "$xSplitStreamStateGoodGame")
            .addOptions("Live", "Not Live");
    public static final StateDefinition xsplitCustomRtmpStreamingState = new StateDefinition("STATE_XSPLIT_CUSTOM_RTMP_STREAMING", Messages.getMessage("XsplitStates.custom_rmtp_streaming_state"), "$xSplitStreamStateCustomRtmp")
            .addOptions("Live", "Not Live");
}
