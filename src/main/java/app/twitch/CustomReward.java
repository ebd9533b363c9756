/*
 * Mirrors one channel point custom reward from its JSON form, built by fromJson. fromJson copies
 * the required top-level fields and creates the nested image, limit and cooldown objects only when
 * their keys are non-null. getStatusLabel and getStatusColor derive a localized status text and a
 * hex color from enabled and paused. In both, disabled takes precedence over paused.
 */
package app.twitch;

import app.frames.Messages;

import org.json.JSONObject;

public class CustomReward
{
    private String broadcasterId;
    private String broadcasterLogin;
    private String broadcasterName;
    private String rewardId;
    private String title;
    private String prompt;
    private Integer cost;
    private RewardImage image;
    private RewardImage defaultImage;
    private String backgroundColor;
    /**
     * These defaults only survive on instances made with the plain constructor, because fromJson
     * overwrites every one of them.
     */
    private Boolean enabled = true;
    private Boolean userInputRequired = false;
    private MaxPerStreamSetting maxPerStreamSetting;
    private MaxPerUserPerStreamSetting maxPerUserPerStreamSetting;
    private GlobalCooldownSetting globalCooldownSetting;
    private Boolean paused = false;
    private Boolean inStock = true;
    private Boolean skipRequestQueue = false;
    /**
     * fromJson sets this to -1 when the key is absent, which keeps a missing count apart from a
     * real zero.
     */
    private Integer redemptionsRedeemedCurrentStream;
    private String cooldownExpiresAt;

    /**
     * getString, getInt and getBoolean throw JSONException when a required key is missing or has
     * the wrong type, which aborts the whole conversion. Only the nested objects, the redemption
     * count and the cooldown time are optional.
     */
    public static CustomReward fromJson(JSONObject json){
        CustomReward reward = new CustomReward();
        reward.setBroadcasterId(json.getString("broadcaster_id"));
        reward.setBroadcasterLogin(json.getString("broadcaster_login"));
        reward.setBroadcasterName(json.getString("broadcaster_name"));
        reward.setRewardId(json.getString("id"));
        reward.setTitle(json.getString("title"));
        reward.setPrompt(json.getString("prompt"));
        reward.setCost(json.getInt("cost"));
        reward.setBackgroundColor(json.getString("background_color"));
        reward.setEnabled(json.getBoolean("is_enabled"));
        reward.setUserInputRequired(json.getBoolean("is_user_input_required"));
        reward.setPaused(json.getBoolean("is_paused"));
        reward.setInStock(json.getBoolean("is_in_stock"));
        reward.setSkipRequestQueue(json.getBoolean("should_redemptions_skip_request_queue"));

        // isNull is true for both a missing key and an explicit JSON null, so either case leaves
        // image null. The same holds for each nested block below.
        if (!json.isNull("image"))
        {
            JSONObject imgObj = json.getJSONObject("image");
            RewardImage img = new RewardImage();
            img.setUrl1x(imgObj.getString("url_1x"));
            img.setUrl2x(imgObj.getString("url_2x"));
            img.setUrl4x(imgObj.getString("url_4x"));
            reward.setImage(img);
        }

        if (!json.isNull("default_image"))
        {
            JSONObject defImgObj = json.getJSONObject("default_image");
            RewardImage defImg = new RewardImage();
            defImg.setUrl1x(defImgObj.getString("url_1x"));
            defImg.setUrl2x(defImgObj.getString("url_2x"));
            defImg.setUrl4x(defImgObj.getString("url_4x"));
            reward.setDefaultImage(defImg);
        }

        if (!json.isNull("max_per_stream_setting"))
        {
            JSONObject mpsObj = json.getJSONObject("max_per_stream_setting");
            MaxPerStreamSetting mpsSetting = new MaxPerStreamSetting();
            mpsSetting.setEnabled(mpsObj.getBoolean("is_enabled"));
            mpsSetting.setMaxPerStream(mpsObj.getInt("max_per_stream"));
            reward.setMaxPerStreamSetting(mpsSetting);
        }

        if (!json.isNull("max_per_user_per_stream_setting"))
        {
            JSONObject mpusObj = json.getJSONObject("max_per_user_per_stream_setting");
            MaxPerUserPerStreamSetting mpusSetting = new MaxPerUserPerStreamSetting();
            mpusSetting.setEnabled(mpusObj.getBoolean("is_enabled"));
            mpusSetting.setMaxPerUserPerStream(mpusObj.getInt("max_per_user_per_stream"));
            reward.setMaxPerUserPerStreamSetting(mpusSetting);
        }

        if (!json.isNull("global_cooldown_setting"))
        {
            JSONObject gcObj = json.getJSONObject("global_cooldown_setting");
            GlobalCooldownSetting setting = new GlobalCooldownSetting();
            setting.setEnabled(gcObj.getBoolean("is_enabled"));
            setting.setGlobalCooldownSeconds(gcObj.getInt("global_cooldown_seconds"));
            reward.setGlobalCooldownSetting(setting);
        }

        reward.setRedemptionsRedeemedCurrentStream(json.optInt("redemptions_redeemed_current_stream", -1));
        // optString returns the empty-string default when the key is absent or JSON null.
        reward.setCooldownExpiresAt(json.optString("cooldown_expires_at", ""));
        return reward;
    }

    public void setBroadcasterId(String broadcasterId) {
        this.broadcasterId = broadcasterId;
    }

    public void setBroadcasterLogin(String broadcasterLogin) {
        this.broadcasterLogin = broadcasterLogin;
    }

    public void setBroadcasterName(String broadcasterName) {
        this.broadcasterName = broadcasterName;
    }

    public String getRewardId() {
        return rewardId;
    }

    public void setRewardId(String rewardId) {
        this.rewardId = rewardId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public void setImage(RewardImage image) {
        this.image = image;
    }

    public void setDefaultImage(RewardImage defaultImage) {
        this.defaultImage = defaultImage;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getUserInputRequired() {
        return userInputRequired;
    }

    public void setUserInputRequired(Boolean userInputRequired) {
        this.userInputRequired = userInputRequired;
    }

    public MaxPerStreamSetting getMaxPerStreamSetting() {
        return maxPerStreamSetting;
    }

    public void setMaxPerStreamSetting(MaxPerStreamSetting maxPerStreamSetting) {
        this.maxPerStreamSetting = maxPerStreamSetting;
    }

    public MaxPerUserPerStreamSetting getMaxPerUserPerStreamSetting() {
        return maxPerUserPerStreamSetting;
    }

    public void setMaxPerUserPerStreamSetting(
            MaxPerUserPerStreamSetting maxPerUserPerStreamSetting) {
        this.maxPerUserPerStreamSetting = maxPerUserPerStreamSetting;
    }

    public GlobalCooldownSetting getGlobalCooldownSetting() {
        return globalCooldownSetting;
    }

    public void setGlobalCooldownSetting(GlobalCooldownSetting globalCooldownSetting) {
        this.globalCooldownSetting = globalCooldownSetting;
    }

    public Boolean getPaused() {
        return paused;
    }

    public void setPaused(Boolean paused) {
        this.paused = paused;
    }

    public void setInStock(Boolean inStock) {
        this.inStock = inStock;
    }

    public Boolean getSkipRequestQueue() {
        return skipRequestQueue;
    }

    public void setSkipRequestQueue(Boolean skipRequestQueue) {
        this.skipRequestQueue = skipRequestQueue;
    }

    public void setRedemptionsRedeemedCurrentStream(Integer redemptionsRedeemedCurrentStream) {
        this.redemptionsRedeemedCurrentStream = redemptionsRedeemedCurrentStream;
    }

    public void setCooldownExpiresAt(String cooldownExpiresAt) {
        this.cooldownExpiresAt = cooldownExpiresAt;
    }

    /**
     * enabled is checked first, so a reward that is both disabled and paused reads as disabled.
     * Both fields are unboxed here, so they must not be null.
     */
    public String getStatusLabel() {
        if (!enabled)
            return Messages.getMessage("Generic.disabled");
        else if (paused)
            return Messages.getMessage("General.paused");
        else
            return Messages.getMessage("Generic.active");
    }

    /**
     * Uses the same order of checks as getStatusLabel, so label and color always match: grey for
     * disabled, red for paused, green for active.
     */
    public String getStatusColor() {
        if (!enabled)
            return "#999999";
        else if (paused)
            return "#AE002B";
        else
            return "#228900";
    }
}
