package app.core.actions2;

import app.core.startup.Startup;
import app.core.log.Logger;
import app.core.model3.AppShutdownEvent;
import app.core.utilities.Pref;
import app.model2.NamedIndex;
import app.model2.StopAudioEvent;
import app.obs.events.ChatStateKeys;
import app.obs2.ObsManager;
import app.alvobex.AlvoBexController;
import app.photoshop.ActionSender;
import app.resource.tree.StreamlabsController;
import app.twitch.TwitchApi;
import app.twitch.TwitchChatClient;
import app.twitch.event2.ChatDisconnectedEvent;
import app.twitch.event2.EventSubDisconnectedEvent;
import app.twitch.event2.ReconnectEvent;
import app.util.EventBusHolder;
import app.util.OsUtils;
import app.util.StateManager;
import app.util.ThreadUtils;
import app.xsplit.XSplitServer;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

/**
 * Background thread that starts the app's integrations, then accepts legacy socket clients on the
 * first preferred port and hands each one to its own LegacySocketThread. It registers on the
 * shared event bus to handle audio, Twitch reconnect and shutdown events.
 */
public class PortalServer extends Thread {

    private ServerSocket serverSocket;
    ArrayList<MediaPlayer> mediaPlayers = new ArrayList<>();

    private StateManager appState = StateManager.getInstance();

    private String host = ThreadUtils.getDefaultHost();
    private int port = 12134;

    TwitchChatClient chatClient = null;
    long reconnectDelayMs = 2000;

    private XSplitServer xsplitThread;

    public PortalServer() throws IOException {
        // This port is only used until run() replaces it with the first port preference before
        // binding.
        this.port = Pref.getInstance().getPortTwo();

        EventBusHolder.getBus().register(this);
    }

    public void run() {
        Startup.initialize();

        TwitchApi.startTwitchIntegration();

        initServices();
        startXsplit();
        StreamlabsController.getInstance();

        if (OsUtils.isWindows()) {
            AlvoBexController.getInstance();
        }

        ActionSender.getInstance();

        Logger.getInstance().startGroomingTimer();

        try {
            this.port = Pref.getInstance().getPortOne();
            this.host = ThreadUtils.getPreferredInterface().getAddress();
            // Binds on the preferred interface with a backlog of 50, so the server is reachable
            // only on that address. A timeout of 0 makes accept() block with no limit, so the
            // SocketTimeoutException branch below is never reached.
            this.serverSocket = new ServerSocket(this.port, 50, InetAddress
                    .getByName(this.host));
            this.serverSocket.setSoTimeout(0);
        } catch (UnknownHostException e) {
            Logger.getInstance().logError("Connection", "Server - creating socket error (Unknown host): "
                    + this.port + " | " + this.host + " | " + e.getLocalizedMessage());
            return;
        } catch (IOException e) {
            // An IOException here is taken to mean another instance already holds the port, so
            // this thread ends and the running instance stays in charge.
            Logger.getInstance().logError("Connection", "Deck Relay Already running, restoring current running Deck Relay instance... ");
            return;
        } catch (Exception e) {
            // Any other setup failure falls through with serverSocket still null, so the loop
            // below logs and sleeps once a second instead of exiting.
            Logger.getInstance().logError("Connection", "Server setup error: "
                    + this.port + " | " + this.host + " | " + e.getMessage());
        }
        while (true) {
            try {
                if (serverSocket != null) {
                    Logger.getInstance().logInfo("Connection", "Old Server running ("
                            + this.port + " | " + this.host + ")... ");
                    Socket socket = serverSocket.accept();
                    (new LegacySocketThread(socket)).start();
                } else {
                    try {
                        Logger.getInstance().logInfo("Connection", "Server is null... " + this.port + " | " + this.host + " |");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SocketException e) {
                // A SocketException keeps the loop going, while other I/O errors end the thread
                // and stop new clients from being accepted.
                Logger.getInstance().logError("Connection", "Server B running error:  " + e.getMessage() + " | " + e.getLocalizedMessage());
            } catch (SocketTimeoutException e) {
                Logger.getInstance().logError("Connection", "Server B running error: timeout");
                return;
            } catch (IOException e) {
                Logger.getInstance().logError("Connection", "Server B running error:  " + e.getMessage() + " | " + e.getLocalizedMessage());
                return;
            } catch (Exception e) {
                Logger.getInstance().logError("Connection", "Server B running error: "
                        + this.port + " | " + this.host + " | " + e.getMessage());
                return;
            }
            try {
                // A one-second pause after each accepted client limits this server to about one
                // new connection per second.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays a local file path or an http(s) URL at volumePercent, where 0 to 100 maps to a player
     * volume of 0.0 to 1.0 (for example, 75 gives 0.75). Web audio is first downloaded to a temp
     * file and played from there.
     */
    private void playAudio(String mp3, int volumePercent) {

        String sourceUrl = "";
        boolean isWebUrl = mp3.contains("http://") || mp3.contains("https://");
        if (isWebUrl) {
            try {
                URL url = new URL(mp3);
                Path tempMp3File = Files.createTempFile("now-playing", ".mp3");

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.addRequestProperty("User-Agent", "DeckRelay");

                try (InputStream is = con.getInputStream()) {
                    Files.copy(is, tempMp3File, StandardCopyOption.REPLACE_EXISTING);
                }
                sourceUrl = tempMp3File.toFile().toURI().toString();
            } catch (IOException e) {
                Logger.getInstance().logError("Media Playback", "Playing url mp3: " + e.getMessage());
                return;
            }
        } else {
            File f = new File(mp3);
            // The URI is built before the existence check and is unused if the file is missing.
            sourceUrl = f.toURI().toASCIIString();
            if (!f.exists()) {
                Logger.getInstance().logError("Media Playback", "Cannot play file which does not exists: " + mp3);
                return;
            }
        }

        Media sound = new Media(sourceUrl);
        MediaPlayer player = new MediaPlayer(sound);
        player.setVolume(((double) volumePercent) * 0.01);
        // Finished players remove themselves from the list and release their native resources. A
        // player that ends in error stays in the list until a stop event clears it.
        player.setOnEndOfMedia(new Runnable() {
            @Override
            public void run() {
                mediaPlayers.remove(player);
                player.dispose();
            }
        });
        player.setOnError(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().logError("Media Playback", "Error: (" + player.getError().getType() + ") " + player.getError().getMessage());
            }
        });
        player.play();

        // The player is added after play() starts, so the list holds only players that have been
        // started.
        mediaPlayers.add(player);
    }

    private void stopPlayer(MediaPlayer player) {
        if (player != null) {
            if (player.getStatus() == MediaPlayer.Status.PLAYING) {
                player.stop();
            }
            // The caller's list still holds the player, and stopped players are not disposed.
        }
    }

    private void initServices() {
        ObsManager.getInstance();
    }

    @Subscribe
    public void onRequestStartObsEvent(ChatStateKeys event) {
        ObsManager.getInstance().restart();
    }

    private void startXsplit() {
        try {
            this.xsplitThread = new XSplitServer();
            this.xsplitThread.start();
        } catch (Exception e) {
            // If the XSplitServer constructor throws, xsplitThread is still null at this point and
            // there is no server to stop.
            if (this.xsplitThread != null) {
                this.xsplitThread.stopServer();
            }
            System.out.println("ERROR - Could not run the xsplit thread: " + e.getMessage());
        }
    }

    @Subscribe
    public void onRequestPlayAudioEvent(NamedIndex event) {
        playAudio(event.getName(), event.getIndex());
    }

    @Subscribe
    public void onRequestStopAudioEvent(StopAudioEvent event) {
        // Iterates over the list while the end-of-media callback may remove from it on another
        // thread, so this loop can fail with a ConcurrentModificationException.
        for (MediaPlayer player : mediaPlayers) {
            stopPlayer(player);
        }
        mediaPlayers.clear();
    }

    @Subscribe
    public void onTwitchChatDisconnectedMessage(ChatDisconnectedEvent event) {
        // Reconnects on a new thread so the event bus is not blocked during the backoff sleep.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (chatClient != null) {
                    chatClient.stop();
                    chatClient = null;
                }

                if (TwitchApi.getChatToken() != null && !TwitchApi.getChatToken().trim().isEmpty()) {
                    chatClient = TwitchApi.startChatListener();
                    if (chatClient == null) {
                        Logger.getInstance().logInfo("Twitch", "Twitch chat re-initialization failed... Trying again later. " + reconnectDelayMs);
                        try {
                            Thread.sleep(reconnectDelayMs);
                        } catch (InterruptedException e) {
                        }
                        // Increase delay time
                        reconnectDelayMs = Math.min(60000, reconnectDelayMs * 2);
                        // Re-Initiate retry, since chat was disconnected ...
                        EventBusHolder.getBus().post(new ChatDisconnectedEvent());
                    } else {
                        // Chat client established, reset the retry delay time
                        reconnectDelayMs = 2000;
                    }
                } else {
                    Logger.getInstance().logInfo("Twitch", "Twitch chat re-initialization failed... No credentials present.");
                }
            }
        }).start();
    }

    @Subscribe
    public void onTwitchPubSubDisconnectedMessage(ReconnectEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TwitchApi.startPubSub();
            }
        }).start();
    }

    @Subscribe
    public void onTwitchEventSubDisconnectedMessage(EventSubDisconnectedEvent event) {
        Logger.getInstance().logInfo("Twitch", "|EventSub| Broadcast Disconnected message received, starting EventSub listener again...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                TwitchApi.startEventSub();
            }
        }).start();
    }

    @Subscribe
    public void onAppIsClosingMessage(AppShutdownEvent event) {
        if (this.chatClient != null) {
            this.chatClient.shutdown();
        }
    }

}
