package app.core.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.events.PagesUpdatedEvent;
import app.core.model3.AppClosingMessage;
import app.core.model3.ColorSchemeChanged;
import app.core.model3.AppShutdownEvent;
import app.core.model3.BackupFinishedEvent;
import app.core.model3.OtherCopyRestoredEvent;
import app.core.model3.BusyTaskDoneEvent;
import app.core.model3.RestoreFailedMessage;
import app.core.model3.RestoreStageMessage;
import app.core.model3.ExitAppEvent;
import app.core.model3.PagesRefreshEvent;
import app.core.model3.ProgressDoneMessage;
import app.core.model3.ShowAppEvent;
import app.util.EventBusHolder;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * The app's bus events are posted under one name and subscribed under another (tray menu, main
 * window, restore and backup tasks, page tasks, colour scheme picker); each posted event must
 * reach every listener of its kind.
 */
class BusEventsTest {

    /** Records which listener kinds were called, like the real subscribers do. */
    static class Listeners {
        final ArrayList<String> calls = new ArrayList<>();

        @Subscribe public void closing(AppShutdownEvent e) { calls.add("server closing"); }
        @Subscribe public void closingServices(AppClosingMessage e) { calls.add("services closing"); }
        @Subscribe public void exit(GracefulExitEvent e) { calls.add("exit"); }
        @Subscribe public void restore(RestoreStageEvent e) { calls.add("restore"); }
        @Subscribe public void restoreFailed(RestoreFailedEvent e) { calls.add("restore failed"); }
        @Subscribe public void backupMain(BackupDoneEvent e) { calls.add("backup main"); }
        @Subscribe public void backupSettings(BackupDoneMessage e) { calls.add("backup settings"); }
        @Subscribe public void hideBusy(HideBusyScreenEvent e) { calls.add("hide busy"); }
        @Subscribe public void pagesRefresh(PagesRefreshEvent e) { calls.add("pages refresh"); }
        @Subscribe public void scheme(ColorSchemaChangedMsg e) { calls.add("scheme editor"); }
        @Subscribe public void actionScheme(ActionColorSchemaChangedMsg e) { calls.add("scheme actions"); }
    }

    private static ArrayList<String> post(Object event) {
        Listeners listeners = new Listeners();
        EventBusHolder.getBus().register(listeners);
        try {
            EventBusHolder.getBus().post(event);
        } finally {
            EventBusHolder.getBus().unregister(listeners);
        }
        listeners.calls.sort(null);
        return listeners.calls;
    }

    private static ArrayList<String> list(String... calls) {
        ArrayList<String> l = new ArrayList<>(java.util.Arrays.asList(calls));
        l.sort(null);
        return l;
    }

    @Test
    void closingAndExitRequestsReachServerServicesAndMainWindow() {
        assertEquals(list("server closing", "services closing"), post(new AppClosingEvent()));
        assertEquals(list("server closing", "services closing"), post(new app.core.model3.AppClosingEvent()));
        assertEquals(list("server closing", "services closing"), post(new AppShutdownEvent()));
        assertEquals(list("exit"), post(new GracefulExitEvent()));
        assertEquals(list("exit"), post(new ExitAppEvent()));
        assertEquals(list("exit"), post(new OtherCopyRestoredEvent()));
    }

    @Test
    void restoreBackupBusyAndSchemeEventsReachTheirListeners() {
        assertEquals(list("restore"), post(new ShowAppEvent()));
        assertEquals(list("restore"), post(new RestoreStageMessage()));
        assertEquals(list("restore failed"), post(new RestoreFailedMessage()));
        assertEquals(list("backup main", "backup settings"), post(new BackupFinishedEvent()));
        assertEquals(list("hide busy"), post(new BusyTaskDoneEvent()));
        assertEquals(list("hide busy"), post(new ProgressDoneMessage()));
        assertEquals(list("hide busy", "pages refresh"), post(new PagesUpdatedEvent()));
        assertEquals(list("scheme actions", "scheme editor"), post(new ColorSchemeChanged()));
    }
}
