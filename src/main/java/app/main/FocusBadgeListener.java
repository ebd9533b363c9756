/*
 * Suspends the notification badge when the observed flag changes from true to false and resumes it
 * when the flag changes from false to true.
 */
package app.main;

import app.core.notification.NotificationManager;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class FocusBadgeListener implements ChangeListener<Boolean> {

    final MainStage stage;

    FocusBadgeListener(MainStage mf) {
        stage = mf;
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> prop, Boolean oldValue, Boolean newValue) {
        if (oldValue) {
            NotificationManager.getInstance().suspendBadge();
        }
        if (newValue) {
            NotificationManager.getInstance().resumeBadge();
        }
    }
}
