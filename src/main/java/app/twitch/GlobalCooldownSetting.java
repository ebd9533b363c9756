/*
 * Holds whether a reward's global cooldown is on and its length in seconds, as filled by
 * CustomReward.fromJson. enabled starts false until set.
 */
package app.twitch;

public class GlobalCooldownSetting
{
    private Boolean enabled = false;
    private int globalCooldownSeconds;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public int getGlobalCooldownSeconds() {
        return globalCooldownSeconds;
    }

    public void setGlobalCooldownSeconds(int globalCooldownSeconds) {
        this.globalCooldownSeconds = globalCooldownSeconds;
    }
}
