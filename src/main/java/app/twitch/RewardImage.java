/*
 * Holds a reward's three image URLs at 1x, 2x and 4x scale, set from JSON by
 * CustomReward.fromJson.
 */
package app.twitch;

public class RewardImage
{
    private String url1x;
    private String url2x;
    private String url4x;

    public void setUrl1x(String url1x) {
        this.url1x = url1x;
    }

    public void setUrl2x(String url2x) {
        this.url2x = url2x;
    }

    public void setUrl4x(String url4x) {
        this.url4x = url4x;
    }
}
