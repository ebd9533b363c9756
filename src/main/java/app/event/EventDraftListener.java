/*
 * Editor result listener that writes every returned value into an existing GlobalEvent in place
 * and marks it enabled. It then saves all events and refreshes the view's table.
 */
package app.event;

import app.core.actions.Action;
import app.core.actions.Action2;

import java.util.ArrayList;

import app.frames.ResultListener;

class EventDraftListener implements ResultListener {
    final GlobalEventView view; private final GlobalEvent draft;

    EventDraftListener(GlobalEventView view, GlobalEvent draft) {
        this.view = view; this.draft = draft;
    }
    public void onResult(int effect, String eventName, Action2 event,
                         ArrayList<Action2> data, ArrayList<Action2> closer, Action cbeData, long cooldown, int extraId) {
        draft.setActions(data);
        draft.setCooldownActions(closer);
        draft.setEventAction(event);
        draft.setEnabled(true);
        draft.setId(effect);
        draft.setName(eventName);
        // When there is no editor data, the draft keeps its previous cbe text.
        if(cbeData!=null) draft.setCbeText(cbeData.toString());
        draft.setCooldown(cooldown);
        draft.setExtraId(extraId);
        EventManager.getInstance().saveEvents();
        view.refreshTable();
    }
    /**
     * Cancelling leaves the draft as it was and saves nothing.
     */
    public void onCancel() { }
}
