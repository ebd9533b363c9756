/*
 * Callback that, when notified an image is ready, passes the owning action's current icon path to
 * ImageUtils.doNothing with -1 for both numeric arguments.
 */
package app.action.handlers;

import app.util.ImageCallback;
import app.util.ImageUtils;

class ChangeButtonVisualsActionImageCallback implements ImageCallback {

    ChangeButtonVisualsActionImageCallback(ChangeButtonVisualsAction action) {
        this.action = action;
    }

    @Override
    public void onImageReady() {
        ImageUtils.doNothing(-1, -1, action.getIconPath());
    }

    final ChangeButtonVisualsAction action;
}
