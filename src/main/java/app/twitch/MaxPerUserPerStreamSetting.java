/*
 * Holds whether a reward's cap on redemptions per user per stream is on and the cap value, filled
 * from JSON by CustomReward.fromJson. enabled starts false.
 */
package app.twitch;

public class MaxPerUserPerStreamSetting
{
    private Boolean enabled = false;
    private int maxPerUserPerStream;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public int getMaxPerUserPerStream() {
        return maxPerUserPerStream;
    }

    public void setMaxPerUserPerStream(int maxPerUserPerStream) {
        this.maxPerUserPerStream = maxPerUserPerStream;
    }
}
