/*
 * Tracks one accept or decline answer for an upgrade id, starting from whether Pref already has
 * the id registered for this instance. isAvailable is true once the prompt is accepted, or while
 * it is unaccepted but remembered. Accepting registers the id so later prompts start remembered;
 * declining registers nothing.
 */
package app.upgrades;

import app.core.utilities.Pref;

/***
 * Upgrades prompt class if you want to use a simple accept-decline dialog.
 */
public class UpgradePrompt {

    private final int STATE_UNSET = 0;
    private final int STATE_ACCEPTED = 1;
    private final int STATE_DECLINED = 2;

    private int upgradeId = -1;
    private int state = STATE_UNSET;
    private boolean remembered = false;

    public UpgradePrompt(int upgradeId) {

        this.upgradeId = upgradeId;
        remembered = Pref.getInstance().isInstanceRegistered(upgradeId);

    }

    public boolean isAccepted() {

        if (state == STATE_ACCEPTED) {
            return true;
        }

        return false;
    }

    public boolean isAvailable() {

        // A remembered id stays available even after setAccepted(false), since declining never
        // clears remembered.
        if ((state == STATE_UNSET || state == STATE_DECLINED) && remembered) {
            return true;
        }

        if (state == STATE_ACCEPTED) {
            return true;
        }

        return false;
    }

    public void setAccepted( Boolean accept) {

        // accept is a boxed Boolean, so a null argument throws NullPointerException when it is
        // unboxed here.
        if (accept) {
            state = STATE_ACCEPTED;
        } else {
            state = STATE_DECLINED;
        }

        // Only an accepted prompt is remembered for this instance.
        if (state == STATE_ACCEPTED) {
            remembered = true;
            Pref.getInstance().registerInstance(upgradeId);
        }

    }

}
