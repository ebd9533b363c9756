/*
 * Holds the data for one upgrade warning: feature id, tier, title, message, optional subtitle,
 * image and link. isLocked asks ConnectionManager on every call, so it follows the current feature
 * state.
 */
package app.upgrades;

import app.core.connection.ConnectionManager;

public class UpgradeInfo {

    public int featureId = -1;
    public int tier = -1;
    public String message = "";
    public boolean hidden = false;
    public String title = "Upgrade Required";
    public String imageUrl = "";
    public String moreInfoUrl = "https://www.product-site.example";
    public String subtitle = "";

    public UpgradeInfo(int featureId, int tier, String title, String message, String imageUrl, String moreInfoUrl) {
        this.featureId = featureId;
        this.tier = tier;
        this.message = message;
        this.title = title;
        this.imageUrl = imageUrl;
        this.moreInfoUrl = moreInfoUrl;
    }

    public boolean isLocked() {
        return !ConnectionManager.getInstance().checkFeature(featureId);
    }

    /**
     * Returns this, so it can be chained onto the constructor before the object is passed to
     * handleUpgrade.
     */
    public UpgradeInfo setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public UpgradeInfo setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Same as setMessage.
     */
    public UpgradeInfo withMessage(String message) {
        return setMessage(message);
    }
}
