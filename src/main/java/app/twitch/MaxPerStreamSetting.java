/*
 * Holds whether a reward's per-stream redemption cap is on and the cap value, filled by
 * CustomReward.fromJson. enabled defaults to false.
 */
package app.twitch;

public class MaxPerStreamSetting
{
    private Boolean enabled = false;
    private int maxPerStream;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public int getMaxPerStream() {
        return maxPerStream;
    }

    public void setMaxPerStream(int maxPerStream) {
        this.maxPerStream = maxPerStream;
    }
}
