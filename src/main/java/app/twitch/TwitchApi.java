/*
 * Wraps Twitch Helix REST calls, the sign-in URL and the app's Twitch variables and event groups
 * behind static methods. The token and channel id are read from Pref on every call, so each
 * request uses whatever is stored at that moment. Most calls go through the private http helpers,
 * which return the raw response body, or an empty string on an I/O failure, and callers parse that
 * JSON themselves. Some calls use HttpsURLConnection and branch on status codes instead. Static
 * lists hold the five latest chat messages and the cached custom rewards, and
 * startTwitchIntegration starts the clients and pollers in a fixed order.
 */
package app.twitch;

import app.core.dialogs.NotificationWindow;
import app.core.controls.AppPaths;
import app.core.events.Sink;
import app.core.variables.DynamicVariable;
import app.core.variables.DynamicVariableBuilder;
import app.core.variables.Group;
import app.core.variables.StateRegistry;
import app.core.variables.ValueLookup;
import app.core.log.Logger;
import app.core.model4.DataStructure;
import app.core.model4.StringMap;
import app.core.notification.Notification;
import app.core.notification.NotificationBuilder;
import app.core.notification.NotificationManager;
import app.core.state.AppStates;
import app.core.state.LocalStates;
import app.core.state.StateSystem;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.StatusLevel;
import app.main.MainStage;
import app.twitch.event2.JsonPayload;
import app.util.EventBusHolder;

import com.google.common.net.UrlEscapers;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.websocket.DeploymentException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is the main API that other classes can use to communicate to Twitch.
 */
public class TwitchApi {

    /**
     * Newest-first buffer of chat messages, capped at five entries by addRecentChatMessage; index
     * 0 is the latest message, and the registered chat variables read slots 0 to 4 from it.
     */
    public final static ArrayList<ChatMessage> recentChatMessages = new ArrayList<>();

    /**
     * Cache of the channel's manageable rewards; fetchCustomRewards clears and refills it only
     * when the response has a "data" array, and addCustomReward appends to it directly.
     */
    public final static ArrayList<CustomReward> customRewards = new ArrayList<>();

    public static AtomicInteger counter = new AtomicInteger(0);

    /**
     * Schema for the prediction outcomes value: a node of type "arr" with an empty key stands for
     * the list itself, and each "leaf" child names a field read from every outcome object, with
     * its display title.
     */
    public final static JSONObject predictionOutcomesStructure = new JSONObject()
            .put("type", "arr")
            .put("key", "")
            .put("title", Messages.getMessage("Twitch.response_structure.title_prediction_outcome"))
            .put("children",new JSONArray()
                    .put(new JSONObject()
                            .put("type", "leaf")
                            .put("key", "id")
                            .put("title", "ID"))
                    .put(new JSONObject()
                            .put("type", "leaf")
                            .put("key", "title")
                            .put("title", "Title"))
                    .put(new JSONObject()
                            .put("type", "leaf")
                            .put("key", "color")
                            .put("title", "Color"))
                    .put(new JSONObject()
                            .put("type", "leaf")
                            .put("key", "users")
                            .put("title", "Number of Users"))
                    .put(new JSONObject()
                            .put("type", "leaf")
                            .put("key", "channel_points")
                            .put("title", "Channel Points used"))
            );

    /**
     * Same schema shape as the prediction outcomes above, here for poll choices; the leaf keys are
     * the fields of each choice object, such as the vote counts by bits and by channel points.
     */
    public final static JSONObject pollChoicesStructure = new JSONObject()
            .put("type", "arr")
            .put("key", "")
            .put("title", Messages.getMessage("Twitch.response_structure.title_poll_choice"))
            .put("children",new JSONArray()
                    .put(new JSONObject()
                            .put("type", "leaf")
                            .put("key", "id")
                            .put("title", "ID"))
                    .put(new JSONObject()
                            .put("type", "leaf")
                            .put("key", "title")
                            .put("title", "Title"))
                    .put(new JSONObject()
                            .put("type", "leaf")
                            .put("key", "bits_votes")
                            .put("title", "Votes by Bits"))
                    .put(new JSONObject()
                            .put("type", "leaf")
                            .put("key", "channel_points_votes")
                            .put("title", "Votes by Channel Points"))
                    .put(new JSONObject()
                            .put("type", "leaf")
                            .put("key", "votes")
                            .put("title", "Total Votes"))
            );

    /**
     * Seeded once, at class load, from the stored preference, so a warning marked shown in an
     * earlier session stays marked; markScopeWarningShown updates both this flag and the
     * preference.
     */
    public static AtomicBoolean scopeWarningShown = new AtomicBoolean(getStoredScopeWarningShown());

    /**
     * Gets the authentication URL which can be used in the plugin for Twitch authentication.
     */
    public static String getAuthUrl()
    {
        // Builds an implicit-grant sign-in URL: response_type=token asks for the access token
        // directly in the redirect rather than a code, and the scopes are joined with single
        // spaces, each literal ending in one so the next scope starts a new item.
        return "https://id.twitch.tv/oauth2/authorize?" +
                "client_id=YOUR_TWITCH_CLIENT_ID" +
                "&redirect_uri=https://callback.example/twitchcallback/index.php" +
                "&response_type=token&scope=" +
                "chat:edit " +
                "chat:read " +
                "clips:edit " +
                "user:edit:broadcast " +
                "user:manage:whispers " +
                "user:read:chat " +
                "channel:moderate " +
                "channel:edit:commercial " +
                "channel:manage:broadcast " +
                "channel:manage:videos " +
                "channel:manage:vips " +
                "channel:manage:raids " +
                "channel:manage:moderators " +
                "channel:manage:redemptions " +
                "channel:read:subscriptions " +
                "channel:read:redemptions " +
                "channel:read:hype_train " +
                "channel:read:goals " +
                "channel:read:charity " +
                "channel:read:predictions " +
                "channel:read:polls " +
                "channel:read:ads " +
                "moderator:manage:announcements " +
                "moderator:manage:shoutouts " +
                "moderator:manage:shield_mode " +
                "moderator:manage:chat_messages " +
                "moderator:manage:chat_settings " +
                "moderator:manage:announcements " +
                "moderator:manage:banned_users " +
                "moderator:manage:shoutouts " +
                "moderator:manage:shield_mode " +
                "moderator:read:chatters " +
                "moderator:read:followers " +
                "moderation:read " +
                "whispers:read " +
                "bits:read";
    }

    /**
     * Queues an unread notice that the stored Twitch login no longer works, with one action that
     * leads to the settings; the notification manager receives it and decides how it is shown.
     */
    public static void sendAuthFailedNotification() {
        Date d = new Date();

        Notification notification = new Notification();
        // The suffix is Date.getDay(), the weekday number from 0 (Sunday) to 6, so notices raised
        // on the same weekday carry the same id.
        notification.setId("TWITCH_AUTH_FAILED_" + d.getDay());
        notification.setTitle(Messages.getMessage("Twitch.authentication_failed_title"));
        notification.setMessage(
                Messages.getMessage("Twitch.authentication_failed_body")
        );
        notification.setDateCreated(d);
        notification.setDateLastUpdated(d);
        // Level 2 and source "TP" are the same values the scope-missing notice uses, so both
        // notices are built alike.
        notification.setLevel(2);
        notification.setRead(false);
        notification.setPinnedToTop(false);
        notification.setSource("TP");

        // Action id "1" marks this notice's button, while the scope notice uses "2"; both use
        // action type 21.
        notification.addAction(new NotificationBuilder()
                .withId("1")
                .withName(Messages.getMessage("Twitch.notification_option_go_to_settings"))
                .withType(21)
                .build()
        );

        NotificationManager.getInstance().addNotification(notification);
    }

    /**
     * Queues an unread notice that the token lacks a needed scope; built like the auth-failed
     * notice, differing in id prefix, texts and action id.
     */
    public static void sendScopeMissingNotification() {
        Date d = new Date();

        Notification notification = new Notification();
        // Weekday-numbered id, as in sendAuthFailedNotification, so a notice from the same weekday
        // gets the same id.
        notification.setId("TWITCH_SCOPE_MISSING_" + d.getDay());
        notification.setTitle(Messages.getMessage("Twitch.scope_missing_title"));
        notification.setMessage(
                Messages.getMessage("Twitch.scope_missing_body")
        );
        notification.setDateCreated(d);
        notification.setDateLastUpdated(d);
        notification.setLevel(2);
        notification.setRead(false);
        notification.setPinnedToTop(false);
        notification.setSource("TP");

        // offer a button to the twitch settings panel
        notification.addAction(new NotificationBuilder()
                .withId("2")
                .withName(Messages.getMessage("Twitch.notification_option_go_to_settings"))
                .withType(21)
                .build()
        );

        NotificationManager.getInstance().addNotification(notification);
    }

    /**
     * GET
     * @param url The url to request
     * @param shouldEscape Should escaping of the message be done
     * @return Result of the request as string
     */
    private static String httpGet(String url, boolean shouldEscape)
    {
        // Stays empty when any of the three caught exceptions occurs, so callers see "" rather
        // than an exception and must treat a blank result as failure.
        String result = "";

        try {

            String url2 = url;
            // Guava's fragment escaper keeps ':', '/', '?', '=' and '&', so the query structure
            // survives while spaces and similar characters become percent codes; pass false when
            // the URL is already escaped, or '%' would be encoded again as %25.
            if (shouldEscape)
                url2 = UrlEscapers.urlFragmentEscaper().escape(url);

            // A fresh client per request; nothing is shared between calls, and every request
            // carries the bearer token and client id headers.
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(url2))
                    .GET()
                    .header("Authorization", "Bearer " + getAccessToken())
                    .header("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .header("Content-Type", "application/json")
                    .build();

            HttpResponse<String> response = client.send(request,
                    HttpResponse.BodyHandlers.ofString());

            // The body is returned whatever the status code, so Twitch error JSON such as
            // {"error":..., "status":401} reaches the caller; the custom reward methods rely on
            // this to read "status".
            result = response.body();

        } catch (IOException e) {
            // An IOException is only logged; the interrupted and URI cases below also print a
            // stack trace.
            Logger.getInstance().logError("Twitch", "Twitch API GET failed (io): " + e.getMessage());
        } catch (InterruptedException e) {
            Logger.getInstance().logError("Twitch", "Twitch API GET failed (ie): " + e.getMessage());
            e.printStackTrace();
        } catch (URISyntaxException e) {
            Logger.getInstance().logError("Twitch", "Twitch API GET failed (use): " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * POST
     * @param url The url to request
     * @param content The content to send as JSON
     * @return Result of the request as string
     */
    private static String httpPost(String url, String content)
    {
        HttpResponse<String> response;
        String result = "";

        try {

            // A null content becomes an empty payload here, and the builder below then sends no
            // body at all rather than an empty string.
            String payload = "";
            if (content != null)
                payload = content;

            // Unlike httpGet, POST always escapes, so callers must pass URLs that are not yet
            // escaped.
            url = UrlEscapers.urlFragmentEscaper().escape(url);

            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(url))
                    .POST(content == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(payload))
                    .header("Authorization", "Bearer " + getAccessToken())
                    .header("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .header("Content-Type", "application/json")
                    .build();

            response = client.send(request,
                    HttpResponse.BodyHandlers.ofString());

            result = response.body();

        } catch (IOException e) {
            Logger.getInstance().logError("Twitch", "Twitch API GET failed (io): " + e.getMessage());
        } catch (InterruptedException e) {
            Logger.getInstance().logError("Twitch", "Twitch API GET failed (ie): " + e.getMessage());
            e.printStackTrace();
        } catch (URISyntaxException e) {
            Logger.getInstance().logError("Twitch", "Twitch API GET failed (use): " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * PUT
     * @param url The url to request
     * @param content The content to send as JSON
     * @return Result of the request as string
     */
    private static String httpPut(String url, String content)
    {
        HttpResponse<String> response;
        String result = "";

        try {

            // The URL is always escaped here, and the content is always sent as the request body.
            url = UrlEscapers.urlFragmentEscaper().escape(url);

            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(url))
                    .PUT(HttpRequest.BodyPublishers.ofString(content))
                    .header("Authorization", "Bearer " + getAccessToken())
                    .header("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .header("Content-Type", "application/json")
                    .build();

            response = client.send(request,
                    HttpResponse.BodyHandlers.ofString());

            result = response.body();

        } catch (IOException e) {
            Logger.getInstance().logError("Twitch", "Twitch API PUT failed (io): " + e.getMessage());
        } catch (InterruptedException e) {
            Logger.getInstance().logError("Twitch", "Twitch API PUT failed (ie): " + e.getMessage());
            e.printStackTrace();
        } catch (URISyntaxException e) {
            Logger.getInstance().logError("Twitch", "Twitch API PUT failed (use): " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * PATCH
     * @param url The url to request
     * @param content The content to send as JSON
     * @return Result of the request as string
     */
    private static String httpPatch(String url, String content)
    {
        HttpResponse<String> response;
        String result = "";

        try {

            url = UrlEscapers.urlFragmentEscaper().escape(url);

            HttpClient client = HttpClient.newHttpClient();
            // HttpRequest.Builder has no PATCH shortcut, so the generic method() call names the
            // verb and carries the JSON body.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(url))
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(content))
                    .header("Authorization", "Bearer " + getAccessToken())
                    .header("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .header("Content-Type", "application/json")
                    .build();

            response = client.send(request,
                    HttpResponse.BodyHandlers.ofString());

            result = response.body();

        } catch (IOException e) {
            Logger.getInstance().logError("Twitch", "Twitch API PATCH failed (io): " + e.getMessage());
        } catch (InterruptedException e) {
            Logger.getInstance().logError("Twitch", "Twitch API PATCH failed (ie): " + e.getMessage());
            e.printStackTrace();
        } catch (URISyntaxException e) {
            Logger.getInstance().logError("Twitch", "Twitch API PATCH failed (use): " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * DELETE
     * @param url The url to request
     * @param content The content to send as JSON
     * @return Result of the request as string
     */
    private static String httpDelete(String url, String content)
    {
        HttpResponse<String> response;
        String result = "";

        try {

            url = UrlEscapers.urlFragmentEscaper().escape(url);

            HttpClient client = HttpClient.newHttpClient();
            // The builder's DELETE() shortcut sends no body, so method("DELETE", ...) is used to
            // allow one; null content still maps to noBody(), while deleteCustomReward's "" goes
            // through ofString.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(url))
                    .method("DELETE", content == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(content))
                    .header("Authorization", "Bearer " + getAccessToken())
                    .header("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .header("Content-Type", "application/json")
                    .build();

            response = client.send(request,
                    HttpResponse.BodyHandlers.ofString());

            result = response.body();

        } catch (IOException e) {
            Logger.getInstance().logError("Twitch", "Twitch API DELETE failed (io): " + e.getMessage());
        } catch (InterruptedException e) {
            Logger.getInstance().logError("Twitch", "Twitch API DELETE failed (ie): " + e.getMessage());
            e.printStackTrace();
        } catch (URISyntaxException e) {
            Logger.getInstance().logError("Twitch", "Twitch API DELETE failed (use): " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Get user info
     * @return JSON object containing the information about the currently logged in user
     */
    public static String getUserInfo()
    {

        // Returned unchanged when the status is not 200 or 201 or when anything throws, so callers
        // such as fetchAndStoreUserInfo check for a blank result.
        String resultString = "";

        try
        {
            URL usersUrl = new URL("https://api.twitch.tv/helix/users");
            HttpsURLConnection connection = (HttpsURLConnection) usersUrl.openConnection();

            connection.setRequestMethod("GET");
            connection.setRequestProperty ("Content-length", "0");
            connection.setRequestProperty("Authorization", "Bearer " + TwitchApi.getAccessToken());
            connection.setRequestProperty("Client-ID", "YOUR_TWITCH_CLIENT_ID");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            // Both timeouts are one second each; a slow answer throws inside the try and yields
            // the empty string rather than blocking the caller.
            connection.setConnectTimeout(1000); // 1 second
            connection.setReadTimeout(1000); // 1 second

            connection.connect();

            int status = connection.getResponseCode();

            // Only 200 and 201 are read; any other status leaves the result empty and its error
            // stream is not read.
            switch (status) {
                case 200:
                case 201:

                    // Lines are joined with "\n", so the returned text ends with a newline; JSON
                    // parsers ignore it, but exact string comparisons would not.
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line+"\n");
                    }
                    br.close();

                    resultString = sb.toString();
                    break;
            }

        }
        catch(Exception x)
        {
            // ignore any errors
        }

        return resultString;
    }

    /**
     * Get user's follower count
     * @return JSON object containing the follower count for the currently logged in user
     */
    public static String getFollowerCount()
    {

        String resultString = "";

        try
        {
            // The broadcaster id is sent as both user_id and broadcaster_id, so the query is about
            // the logged-in channel itself.
            String url = "https://api.twitch.tv/helix/channels/followers?user_id=" + getBroadcasterId() + "&broadcaster_id=" + getBroadcasterId();

            URL followersUrl = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) followersUrl.openConnection();

            connection.setRequestMethod("GET");
            connection.setRequestProperty ("Content-length", "0");
            connection.setRequestProperty("Authorization", "Bearer " + TwitchApi.getAccessToken());
            connection.setRequestProperty("Client-ID", "YOUR_TWITCH_CLIENT_ID");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(1000); // 1 second
            connection.setReadTimeout(1000); // 1 second

            connection.connect();

            int status = connection.getResponseCode();

            switch (status) {
                case 200:
                case 201:

                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line+"\n");
                    }
                    br.close();

                    resultString = sb.toString();
                    break;
            }

        }
        catch(Exception x)
        {
            // ignore any errors
        }

        return resultString;
    }

    public static String getSubscriptions()
    {
        String resultString = "";

        try
        {

            // Same request pattern as getFollowerCount: one-second timeouts, body only on 200/201,
            // empty string otherwise.
            String url = "https://api.twitch.tv/helix/subscriptions?broadcaster_id=" + getBroadcasterId();

            URL subscriptionsUrl = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) subscriptionsUrl.openConnection();

            connection.setRequestMethod("GET");
            connection.setRequestProperty ("Content-length", "0");
            connection.setRequestProperty("Authorization", "Bearer " + TwitchApi.getAccessToken());
            connection.setRequestProperty("Client-ID", "YOUR_TWITCH_CLIENT_ID");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(1000); // 1 second
            connection.setReadTimeout(1000); // 1 second

            connection.connect();

            int status = connection.getResponseCode();

            switch (status) {
                case 200:
                case 201:
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line+"\n");
                    }
                    br.close();

                    resultString = sb.toString();
                    break;
            }

        }
        catch(Exception x)
        {
            // ignore any errors
        }

        return resultString;
    }

    /**
     * Gets the active channel id.
     * @return The channel id
     */
    public static String getChannelId()
    {
        // The broadcaster id, the channel id used in requests and the moderator id sent by the
        // moderation calls all resolve to this one stored value.
        return Pref.getInstance().getTwitchChannelId();
    }

    /**
     * Gets the broadcaster id.
     * @return The broadcaster id.
     */
    public static String getBroadcasterId()
    {
        // broadcaster ID is the channel id
        return getChannelId();
    }

    /**
     * Gets the access token for the logged in user.
     * @return The access token
     */
    public static String getAccessToken()
    {
        return Pref.getInstance().getTwitchAccessToken();
    }

    /**
     * Gets the chat token for the logged in user.
     * @return The chat token
     */
    public static String getChatToken()
    {
        // Stored chat tokens may carry the IRC-style "oauth:" prefix; for example "oauth:abc"
        // becomes "abc", and a token without the prefix is returned unchanged.
        return Pref.getInstance().getTwitchChatToken().replace("oauth:", "");
    }

    /**
     * Gets the Twitch username for the logged in user.
     * @return The Twitch username
     */
    public static String getUsername()
    {return Pref.getInstance().getTwitchUsername();
    }

    /**
     * Sets a Stream Marker at the current time.
     * @param description The description to add
     */
    public static void sendStreamMarker(String description)
    {
        // Posts a marker with an optional description; the outcome is only logged, plus a popup on
        // 401, and nothing is returned to the caller.
        try {
            URL streamMarkerUrl = new URL("https://api.twitch.tv/helix/streams/markers");

            HttpsURLConnection connection = (HttpsURLConnection) streamMarkerUrl.openConnection();
            connection.setRequestProperty ("Authorization", "Bearer " + TwitchApi.getAccessToken());
            connection.setRequestProperty("Client-ID", "YOUR_TWITCH_CLIENT_ID");

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty( "Content-Type", "application/json");

            // JSONObject builds the payload, so quotes or backslashes in the description are
            // escaped correctly.
            String payload = new JSONObject().put("user_id", getChannelId()).put("description", description).toString();
            // Writing the body through getOutputStream must happen before getResponseCode, which
            // sends the request and waits for the reply.
            try( DataOutputStream wr = new DataOutputStream( connection.getOutputStream())) {
                wr.write(payload.getBytes(StandardCharsets.UTF_8));
            }

            connection.connect();

            // Only 200/201 and 400/401/404 are handled; any other status falls through the switch
            // silently.
            int status = connection.getResponseCode();

            switch (status) {
                case 200:
                case 201:

                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line+"\n");
                    }

                    br.close();

                    System.out.println(sb.toString());

                    try
                    {
                        // getJSONArray throws when "data" is absent or not an array, which drops
                        // into the catch below and logs the plain success line.
                        JSONArray result = new JSONObject(sb.toString()).getJSONArray("data");

                        if (result == null)
                            Logger.getInstance().logInfo("Twitch", "Set Marker success (2)! "+sb.toString());
                        else
                        {
                            // optJSONObject returns null for an empty array, giving the "(1)" log
                            // line instead of the detailed one.
                            JSONObject data = result.optJSONObject(0);
                            if (data == null)
                                Logger.getInstance().logInfo("Twitch", "Set Marker success (1)! "+sb.toString());
                            else
                            {
                                String id = data.optString("id");
                                String createdAt = data.optString("created_at");
                                String positionSeconds = data.optString("position_seconds");
                                String desc = data.optString("description");

                                Logger.getInstance().logInfo("Twitch", "Set Marker success at " + positionSeconds + " seconds " +
                                        "with description '" + desc + "' " +
                                        "(id="+id+")");
                            }
                        }
                    }
                    catch(Exception cse3)
                    {
                        // Reached when the success body is not the expected JSON; the marker
                        // itself was still accepted, so this still logs success.
                        Logger.getInstance().logInfo("Twitch", "Set Marker success! ");
                    }


                    break;
                case 400:
                case 401:
                case 404:
                    // For 4xx replies the body is on the error stream; getInputStream would throw
                    // here.
                    BufferedReader br3 = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    StringBuilder sb3 = new StringBuilder();
                    String line3;
                    while ((line3 = br3.readLine()) != null) {
                        sb3.append(line3+"\n");
                    }
                    br3.close();

                    System.out.println(sb3.toString());

                    Logger.getInstance().logError("Twitch", "Set Marker failed! "+sb3.toString());

                    // Only a 401 is shown to the user, using Twitch's "message" field; if that
                    // field is missing or the body is not JSON, the catch swallows it and only the
                    // log line above remains.
                    if (status == 401) {

                        try
                        {
                            JSONObject jo3 = new JSONObject(sb3.toString());
                            if (jo3 != null)
                            {
                                TwitchApi.notifyError("Could not set a Stream Marker. No access: " + jo3.getString("message"));
                            }
                        }
                        catch (Exception cs)
                        {
                        }

                    }

                    break;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get information about the currently running streams for this user.
     * @return Information about the currently running streams
     */
    public static String getStreams()
    {

        try
        {
            // The stream lookup is keyed by the channel id; while the channel is offline the reply
            // holds an empty "data" array.
            URL streamsUrl = new URL("https://api.twitch.tv/helix/streams?user_id=" + getChannelId());

            HttpsURLConnection connection = (HttpsURLConnection) streamsUrl.openConnection();
            connection.setRequestProperty ("Authorization", "Bearer " + TwitchApi.getAccessToken());
            connection.setRequestProperty("Client-ID", "YOUR_TWITCH_CLIENT_ID");

            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.connect();

            int status = connection.getResponseCode();

            switch (status) {
                case 200:
                case 201:

                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line+"\n");
                    }
                    br.close();

                    // A success body is returned as raw JSON text for the caller to parse.
                    return sb.toString();
                case 400:
                case 401:
                case 404:
                    BufferedReader br3 = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    StringBuilder sb3 = new StringBuilder();
                    String line3;
                    while ((line3 = br3.readLine()) != null) {
                        sb3.append(line3+"\n");
                    }
                    br3.close();

                    // Error bodies for 400/401/404 are returned in the same way, so the caller
                    // must tell them apart by content.
                    return sb3.toString();
            }

        } catch (UnknownHostException e) {

            Logger.getInstance().logError("Twitch", "Retrieving the viewer counts failed (Host issue): " + e.getMessage());

        } catch (MalformedURLException e) {
            Logger.getInstance().logError("Twitch", "Retrieving the viewer counts failed (malformed url): " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.getInstance().logError("Twitch", "Retrieving the viewer counts failed (io issue): " + e.getMessage());
            e.printStackTrace();
        }

        // This text is returned for any other status and after any caught exception, so it is the
        // value callers see on every failure path.
        return "no value...";
    }

    /**
     * Checks whether the access token is available or not.
     * @return True if available.
     */
    public static boolean hasAccessToken()
    {
        // Whitespace-only tokens count as missing because of the trim.
        return !Pref.getInstance().getTwitchAccessToken().trim().isEmpty();
    }

    /**
     * Sets the game for this channel.
     * @param gameName The name of the game to set.
     */
    public static void setGame(String gameName)
    {
        // The body is built by string concatenation; when the lookup finds nothing, lookupGameId
        // returns "" and the request is sent as {"game_id":""}.
        String json = "{\"game_id\":\"" + lookupGameId(gameName) + "\"}";
        updateChannelInfo(json);
    }

    /**
     * Resolve the game id
     * @param gameName The name
     * @return The game id
     */
    private static String lookupGameId(String gameName)
    {
        // lookup the game name and get the game ID

        String url = UrlEscapers.urlFragmentEscaper().escape("https://api.twitch.tv/helix/games?name=" + gameName);
        // the fragment escaper leaves '&' alone, so escape it by hand
        url = url.replace("&", "%26");

        // false stops httpGet from escaping again; the URL is already escaped above, so a second
        // pass would turn each '%' into %25.
        String result = httpGet(url, false);

        // Twitch returns {"data":[{"id":...,"name":...}]}; only the first entry's id is used.
        JSONObject jo = new JSONObject(result);

        if (jo.has("data"))
        {
            JSONArray ja = jo.getJSONArray("data");
            // An empty "data" array means the name matched no category; a response without "data"
            // at all falls straight through to the empty return.
            if (ja.length() > 0)
            {
                JSONObject first = ja.getJSONObject(0);
                if (first.has("id"))
                {
                    return first.getString("id");
                }
            }
            else
                Logger.getInstance().logError("Twitch", "The name of the category (or game) you provided is not known within Twitch. No results were found.");
        }

        // The empty string signals "not found" to setGame, which still sends it.
        return "";
    }

    /**
     * Sets the title on your profile.
     * @param title The title to set
     */
    public static void setTitle(String title)
    {
        // JSONObject escapes quotes in the title, unlike the string concatenation used in setGame.
        String json = new JSONObject().put("title", title).toString();
        updateChannelInfo(json);
    }

    /**
     * Updates the channel information.
     * @param json The json as body for the request
     */
    public static void updateChannelInfo(String json) {
        try {
            // Only the broadcaster id goes in the query; the fields to change come from the JSON
            // body, so one method serves both setTitle and setGame.
            String url = "https://api.twitch.tv/helix/channels?broadcaster_id="+ TwitchApi.getChannelId();

            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(json))
                    .header("Authorization", "Bearer " + getAccessToken())
                    .header("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .header("Content-Type", "application/json")
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // The status is sorted into three logged outcomes, all at info level; nothing is
            // returned, so callers cannot tell whether the change applied.
            switch (response.statusCode()) {
                case 200, 201, 204 ->
                        Logger.getInstance().logInfo("Twitch", "Twitch changing channel info result (" + response.statusCode() + "):  SUCCESS");
                case 400, 401, 404, 410, 422 ->
                        Logger.getInstance().logInfo("Twitch", "Twitch changing channel info result (" + response.statusCode() + "):  FAILED");
                default ->
                        Logger.getInstance().logInfo("Twitch", "Twitch changing channel info result (" + response.statusCode() + "):  UNSUCCESSFULL");
            }
        } catch (MalformedURLException e) {
            Logger.getInstance().logError("Twitch", "Twitch changing channel info Malformed URL: " + e.getMessage());
        } catch (IOException e) {
            Logger.getInstance().logError("Twitch", "Twitch changing channel info Exception: " + e.getMessage());
        } catch (InterruptedException e) {
            Logger.getInstance().logError("Twitch", "Twitch changing channel interrupt Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Gets the stream information for the logged in user.
     * @return Stream information as a JSON String.
     */
    public static String getStreamsForUser(){
        // Same endpoint as getStreams, but through httpGet, so a failure yields "" rather than "no
        // value...".
        return httpGet("https://api.twitch.tv/helix/streams?user_id=" + getChannelId(), true);
    }

    /**
     * Gets the channel details on a certain channel.
     * @param broadcasterId Broadcaster id of the channel to get.
     * @return The channel info as a JSON String
     */
    public static String getChannelInfo(String broadcasterId) {
        // The broadcaster id is appended as given; httpGet escapes the whole URL before sending.
        return httpGet("https://api.twitch.tv/helix/channels?broadcaster_id=" + broadcasterId, true);
    }

    /**
     * Gets channel details for the logged in channel.
     * @return The channel details
     */
    public static String getOwnChannelInfo() {
        // Equivalent to getChannelInfo(getChannelId()).
        return httpGet("https://api.twitch.tv/helix/channels?broadcaster_id=" + TwitchApi.getChannelId(), true);
    }

    /**
     * Starts a commercial.
     * @param length The length of the commercial to set.
     */
    public static void startCommercial(int length)
    {
        // Body {"broadcaster_id": channel, "length": seconds}; the response body is dropped, so
        // success or failure is not reported to the caller.
        org.json.JSONObject json = new org.json.JSONObject();
        json.put("broadcaster_id", TwitchApi.getChannelId());
        json.put("length", length);
        httpPost("https://api.twitch.tv/helix/channels/commercial", json.toString());

    }

    /**
     * Creates a Twitch Clip.
     */
    public static void createClip()
    {
        // Creates a clip of the live stream; on success the state lastClipUrl receives the clip's
        // page address, and on 401 a popup names the missing access.
        try {
            // Create Clip reads the broadcaster from the query, not from the body
            URL clipUrl = new URL("https://api.twitch.tv/helix/clips?broadcaster_id=" + getChannelId());

            HttpsURLConnection connection = (HttpsURLConnection) clipUrl.openConnection();
            connection.setRequestProperty ("Authorization", "Bearer " + TwitchApi.getAccessToken());
            connection.setRequestProperty("Client-ID", "YOUR_TWITCH_CLIENT_ID");

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty( "Content-Type", "application/json");

            // The same id is also sent in the body; the endpoint reads it from the query string.
            String payload = "{\"broadcaster_id\":\"" + getChannelId() + "\"}";
            try( DataOutputStream wr = new DataOutputStream( connection.getOutputStream())) {
                wr.write(payload.getBytes(StandardCharsets.UTF_8));
            }

            connection.connect();

            int status = connection.getResponseCode();

            switch (status) {
                case 200:
                case 201:

                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line+"\n");
                    }
                    br.close();

                    Logger.getInstance().logInfo("Twitch", "Twitch Create Clip: Success - " + sb.toString());
                    break;
                // A 202 means Twitch accepted the request and is still creating the clip; the
                // response already carries the clip id and edit URL.
                case 202:

                    BufferedReader br2 = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb2 = new StringBuilder();
                    String line2;
                    while ((line2 = br2.readLine()) != null) {
                        sb2.append(line2+"\n");
                    }
                    br2.close();

                    Logger.getInstance().logInfo("Twitch", "Twitch Create Clip: 202 - " + sb2.toString());


                    // getJSONArray and getString throw if fields are missing; that is an
                    // IOException-free path, so such an exception is not caught by the handlers
                    // below.
                    org.json.JSONObject jo2 = new org.json.JSONObject(sb2.toString());
                    if (jo2.has("data"))
                    {
                        JSONArray jsonArray = jo2.getJSONArray("data");
                        if (jsonArray.length() > 0)
                        {
                            JSONObject data = jsonArray.getJSONObject(0);
                            Logger.getInstance().logInfo("Twitch", "Twitch Clip ID: " + data.getString("id"));
                            Logger.getInstance().logInfo("Twitch", "Twitch Clip edit url: " + data.getString("edit_url"));

                            // The edit URL minus "/edit" is stored as the clip's viewing address;
                            // for instance a value ending in ".../clipid/edit" becomes
                            // ".../clipid".
                            StateSystem.getInstance().setState(AppStates.lastClipUrl.id, data.getString("edit_url").replace("/edit", ""));
                        }
                    }

                    break;
                case 400:
                case 401:
                case 404:
                    BufferedReader br3 = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    StringBuilder sb3 = new StringBuilder();
                    String line3;
                    while ((line3 = br3.readLine()) != null) {
                        sb3.append(line3+"\n");
                    }
                    br3.close();

                    System.out.println(sb3.toString());

                    // As in sendStreamMarker, only a 401 with a readable "message" field produces
                    // a popup.
                    if (status == 401) {

                        try
                        {
                            JSONObject jo3 = new JSONObject(sb3.toString());
                            if (jo3 != null)
                            {
                                TwitchApi.notifyError("Could not create a Twitch Clip. No access: " + jo3.getString("message"));
                            }
                        }
                        catch (Exception cs)
                        {
                        }

                    }

                    // All three 4xx codes, 401 included, are logged with their body.
                    Logger.getInstance().logError("Twitch", "Twitch Create Clip error code: " + status + " - " + sb3.toString());
                    break;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the JSON for the API call to Twitch PubSub
     * @param topics List of topics for the message
     * @return JSONObject with the message
     */
    public static org.json.JSONObject buildListenMessage(String[] topics) {
        // Produces
        // {"type":"LISTEN","nonce":<random>,"data":{"topics":[...],"auth_token":<token>}}, the
        // listen request a PubSub socket expects.
        org.json.JSONObject json = new org.json.JSONObject();
        json.put("type", "LISTEN");
        // A new random nonce for every message lets a reply be matched to the request it answers.
        json.put("nonce", AppPaths.randomId());

        org.json.JSONObject data = new org.json.JSONObject();

        org.json.JSONArray arrTopics = new org.json.JSONArray();

        for (String topic:topics) {
            arrTopics.put(topic);
        }

        data.put("topics",arrTopics);
        // The current access token is embedded at build time, so a message built before the token
        // changes still carries the old one.
        data.put("auth_token",getAccessToken());

        json.put("data", data);
        return json;
    }

    /**
     * Starts the integration with Twitch
     */
    public static void startTwitchIntegration()
    {
        // Requires both a non-blank token and a non-blank channel id; without them nothing is
        // started and no client is created.
        if (!TwitchApi.hasAccessToken() || getChannelId().trim().isEmpty()) {
            Logger.getInstance().logInfo("Twitch","Cannot start Twitch integration as Twitch is not setup in Acme Panel.");
            return;
        }

        // start stuff
        addRecentChatMessage(new ChatMessage("Si", "Si", System.currentTimeMillis(), 0, true));

        // PubSub and EventSub are started before the reward fetch, the stats poller and the chat
        // client; each start method logs its own failure and returns, so one failing client does
        // not stop the rest.
        startPubSub();

        startEventSub();

        // The reward fetch runs on its own thread, so its HTTP call does not block startup;
        // RewardsListSink receives the result.
        new Thread(() -> fetchCustomRewards(new RewardsListSink())).start();

        // StatsPoller is started once here; calling this method again would start another poller.
        new StatsPoller().start();

        startChatListener();
    }

    /**
     * Gets a recent chat message
     * @param num Number within the recent chat messages list
     * @return The recent chat message (or null if not found)
     */
    public static ChatMessage getRecentChatMessage(int num)
    {
        // Index 0 is the newest message; an index at or past the current size returns null, and
        // the index must not be negative.
        if (num < recentChatMessages.size())
            return recentChatMessages.get(num);
        else
            return null;
    }

    /**
     * Add a recent message on top and only keep 5 item in the list.
     * @param msg The message to add
     */
    public static void addRecentChatMessage(ChatMessage msg)
    {
        // Inserts at the front, then trims from the end; with five stored messages, a sixth pushes
        // the count to six and remove(5) drops the oldest.
        recentChatMessages.add(0,msg);
        while (recentChatMessages.size() > 5)
            recentChatMessages.remove(5);

    }

    /**
     * starts the chat listener
     */
    public static TwitchChatClient startChatListener() {
        // A new client is created on each call; the method returns it, or null when the socket
        // cannot be deployed.
        Logger.getInstance().logInfo("Twitch", "Starting Chat listener...");
        try {
            return new TwitchChatClient();
        } catch (DeploymentException e) {
            Logger.getInstance().logError("Twitch", "Cannot connect to chat :-(");
            return null;
        }
    }

    /**
     * Starts the PubSub connection.
     */
    public static void startPubSub()
    {
        // Both null and blank tokens stop the start here, so no socket is opened without
        // credentials.
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isBlank()) {
            Logger.getInstance().logInfo("Twitch", "PubSub not started because Twitch has not been set up in Acme Panel");
            return;
        }

        try {
            // The client is created only for its side effects; no reference is kept.
            new TwitchPubSub("nothing");
        } catch (DeploymentException e) {
            Logger.getInstance().logError("Twitch", "Cannot connect socket for PubSub");
        }
    }

    /**
     * Starts the EventSub connections.
     */
    public static void startEventSub()
    {

        // Same token guard as startPubSub; the channel id is not checked here, unlike in
        // startTwitchIntegration.
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isBlank()) {
            Logger.getInstance().logInfo("Twitch", "EventSub not started because Twitch has not been set up in Acme Panel");
            return;
        }

        try {
            // As with PubSub, the EventSub client is not stored; its failure is logged with the
            // exception message.
            new EventSubClient();
        } catch (DeploymentException e) {
            Logger.getInstance().logError("Twitch", "Cannot connect socket for EventSub: " + e.getMessage());
        }
    }

    /**
     * Notify end user for an error.
     * @param errorMessage The message
     */
    public static void notifyError(String errorMessage)
    {
        // Shown on the main stage window at NORMAL level with a fixed "Twitch Error" title.
        NotificationWindow.showMessage(MainStage.instance , "Twitch Error", errorMessage, StatusLevel.NORMAL);
    }

    /**
     * Gets the subscription tier from a text tier
     * @param tier The tier name (1000, 2000, 3000) or 'prime' for Twitch Prime
     * @return Tier level (1000, 2000 or 3000), 1 for Twitch Prime or 0 otherwise
     */
    public static int getSubscriptionTier(String tier)
    {
        // Case-insensitive, so "Prime" and "PRIME" both give 1; any other text, such as "4000" or
        // "", gives 0, and a null tier throws.
        switch (tier.toLowerCase())
        {
            case "prime":
                return 1;
            case "1000":
                return 1000;
            case "2000":
                return 2000;
            case "3000":
                return 3000;
            default:
                return 0;
        }
    }

    /**
     * Registers the states for Twitch.
     */
    public static void registerStates() {

        // add the twitch states
        Group twitchGroup = new Group(Messages.getMessage("Settings.option.twitch"));

        // Each variable is built with an id, a label from the message bundle, the token users type
        // and a ValueLookup that reads the named state; withoutLevel3 is applied to every variable
        // built this way.
        Group bitsGroup = new Group(Messages.getMessage("Twitch.cat_bits"));

        bitsGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_bits_person")
                .withLabel(Messages.getMessage("DynamicText.twitch_last_bits_person"))
                .withToken("$twitch_last_bits_person")
                .fromRecord(new ValueLookup("$twitch_last_bits_person", AppStates.lastBitsPerson.id))
                .withoutLevel3()
                .build());
        bitsGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_bits_amount")
                .withLabel(Messages.getMessage("DynamicText.twitch_last_bits_amount"))
                .withToken("$twitch_last_bits_amount")
                .fromRecord(new ValueLookup("$twitch_last_bits_amount", AppStates.lastBitsAmount.id))
                .withoutLevel3()
                .build());

        bitsGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_bits_message")
                .withLabel(Messages.getMessage("DynamicText.twitch_last_bits_message"))
                .withToken(AppStates.lastBitsMessage.token)
                .fromRecord(new ValueLookup(AppStates.lastBitsMessage.token, AppStates.lastBitsMessage.id))
                .withoutLevel3()
                .build());

        bitsGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_bits_context")
                .withLabel(Messages.getMessage("DynamicText.twitch_last_bits_context"))
                .withToken(AppStates.lastBitsContext.token)
                .fromRecord(new ValueLookup(AppStates.lastBitsContext.token, AppStates.lastBitsContext.id))
                .withoutLevel3()
                .build());

        // Subgroups are attached to the root group in the order they are built here.
        twitchGroup.addSubgroup(bitsGroup);

        Group channelPoints = new Group(Messages.getMessage("Twitch.cat_channel_points"));

        channelPoints.addItem(new DynamicVariableBuilder()
                .withId("twitch_channel_point_redeemer")
                .withLabel(Messages.getMessage("DynamicText.twitch_last_channel_redeemer"))
                .withToken("$twitch_last_channel_point_redeemer")
                .fromRecord(new ValueLookup("$twitch_last_channel_point_redeemer", AppStates.lastChannelPointsPerson.id))
                .withoutLevel3()
                .build());
        channelPoints.addItem(new DynamicVariableBuilder()
                .withId("twitch_channel_point_message")
                .withLabel(Messages.getMessage("DynamicText.twitch_last_channel_message"))
                .withToken("$twitch_last_channel_point_message")
                .fromRecord(new ValueLookup("$twitch_last_channel_point_message", AppStates.lastChannelPointsMessage.id))
                .withoutLevel3()
                .build());

        twitchGroup.addSubgroup(channelPoints);


        Group messagesGroup = new Group(Messages.getMessage("Twitch.cat_messages"));
        // Creates ten variables, a message and a sender for each buffer slot 0 to 4, matching the
        // five-entry cap of recentChatMessages.
        for (int i = 0; i < 5; i++) {

            // The lambdas need an effectively final copy of the loop index; ii stays fixed per
            // iteration while i changes.
            int ii = i;
            // Produces "${twitch-chat0}" to "${twitch-chat4}"; slot 0 is the newest message.
            String token = "${twitch-chat" + i + "}";
            messagesGroup.addItem(new DynamicVariableBuilder()
                    .withId("twitch_chat_message_" + i)
                    .withLabel(Messages.getMessage("DynamicText.twitch_chat_message_prefix") + i)
                    .withToken(token)
                    .withFormatter((config, txt) -> {
                        try {
                            ChatMessage chatMessage = getRecentChatMessage(ii);
                            // When the slot is empty the text is returned unchanged, so the token
                            // stays visible rather than becoming blank.
                            if (chatMessage == null)
                                return txt;
                            else
                                return txt.replace(token, chatMessage.getMessage());
                        }
                        catch(Exception cse)
                        {
                            return txt;
                        }
                    })
                    .withoutLevel3()
                    .build());

            // Produces "${twitch-sender0}" to "${twitch-sender4}", filled from the user of the
            // message in the same slot.
            String senderToken = "${twitch-sender" + i + "}";
            messagesGroup.addItem(new DynamicVariableBuilder()
                    .withId("twitch_chat_sender_" + i)
                    .withLabel(Messages.getMessage("DynamicText.twitch_chat_sender_prefix") + i)
                    .withToken(senderToken)
                    .withFormatter((config, txt) -> {
                        try {
                            ChatMessage chatMessage = getRecentChatMessage(ii);
                            if (chatMessage == null)
                                return txt;
                            else
                                return txt.replace(senderToken, chatMessage.getUser());
                        }
                        catch(Exception cse)
                        {
                            return txt;
                        }
                    })
                    .withoutLevel3()
                    .build());
        }


        // add the event items
        twitchGroup.addSubgroup(messagesGroup);

        // Adds the chat-mode states as actions to the messages group; applyChatSettings sets the
        // slow-mode and unique-chat states to "On" or "Off".
        LocalStates.addAction(messagesGroup, ObservableStates.slowModeState);
        LocalStates.addAction(messagesGroup, ObservableStates.uniqueChatModeState);
        LocalStates.addAction(messagesGroup, ObservableStates.emoteModeState);

        // add the extra (latest states) into the 'latest message' group
        Group groupLatestMessage = new Group(Messages.getMessage("Twitch.cat_last_message_of"));

        groupLatestMessage.addItem(new DynamicVariableBuilder()
                .withId("TWITCH_LAST_BC_MESSAGE")
                .withLabel(Messages.getMessage("TwitchStates.last_broadcaster_message"))
                .withToken(AppStates.lastBroadcasterMessage.token)
                .fromRecord(new ValueLookup(AppStates.lastBroadcasterMessage.token, AppStates.lastBroadcasterMessage.id))
                .withoutLevel3()
                .build());

        groupLatestMessage.addItem(new DynamicVariableBuilder()
                .withId("TWITCH_LAST_MOD_MESSAGE")
                .withLabel(Messages.getMessage("TwitchStates.last_mod_message"))
                .withToken(AppStates.lastModMessage.token)
                .fromRecord(new ValueLookup(AppStates.lastModMessage.token, AppStates.lastModMessage.id))
                .withoutLevel3()
                .build());

        groupLatestMessage.addItem(new DynamicVariableBuilder()
                .withId("TWITCH_LAST_STAFF_MESSAGE")
                .withLabel(Messages.getMessage("TwitchStates.last_staff_message"))
                .withToken(AppStates.lastStaffMessage.token)
                .fromRecord(new ValueLookup(AppStates.lastStaffMessage.token, AppStates.lastStaffMessage.id))
                .withoutLevel3()
                .build());

        groupLatestMessage.addItem(new DynamicVariableBuilder()
                .withId("TWITCH_LAST_SUB_MESSAGE")
                .withLabel(Messages.getMessage("TwitchStates.last_sub_message"))
                .withToken(AppStates.lastSubMessage.token)
                .fromRecord(new ValueLookup(AppStates.lastSubMessage.token, AppStates.lastSubMessage.id))
                .withoutLevel3()
                .build());

        groupLatestMessage.addItem(new DynamicVariableBuilder()
                .withId("TWITCH_LAST_VIP_MESSAGE")
                .withLabel(Messages.getMessage("TwitchStates.last_vip_message"))
                .withToken(AppStates.lastVipMessage.token)
                .fromRecord(new ValueLookup(AppStates.lastVipMessage.token, AppStates.lastVipMessage.id))
                .withoutLevel3()
                .build());

        // The last-message-by-role variables become a subgroup of the messages group, not of the
        // root.
        messagesGroup.addSubgroup(groupLatestMessage);

        // add the extra (latest states) into the 'latest person' group
        Group groupLatestMessagePerson = new Group(Messages.getMessage("Twitch.cat_last_person_of"));
        groupLatestMessagePerson.addItem(new DynamicVariableBuilder()
                .withId("TWITCH_LAST_BC_NAME")
                .withLabel(Messages.getMessage("TwitchStates.last_broadcaster_sender"))
                .withToken(AppStates.lastBroadcasterName.token)
                .fromRecord(new ValueLookup(AppStates.lastBroadcasterName.token, AppStates.lastBroadcasterName.id))
                .withoutLevel3()
                .build());

        groupLatestMessagePerson.addItem(new DynamicVariableBuilder()
                .withId("TWITCH_LAST_MOD_NAME")
                .withLabel(Messages.getMessage("TwitchStates.last_mod_sender"))
                .withToken(AppStates.lastModName.token)
                .fromRecord(new ValueLookup(AppStates.lastModName.token, AppStates.lastModName.id))
                .withoutLevel3()
                .build());

        groupLatestMessagePerson.addItem(new DynamicVariableBuilder()
                .withId("TWITCH_LAST_STAFF_NAME")
                .withLabel(Messages.getMessage("TwitchStates.last_staff_sender"))
                .withToken(AppStates.lastStaffName.token)
                .fromRecord(new ValueLookup(AppStates.lastStaffName.token, AppStates.lastStaffName.id))
                .withoutLevel3()
                .build());

        groupLatestMessagePerson.addItem(new DynamicVariableBuilder()
                .withId("TWITCH_LAST_SUB_NAME")
                .withLabel(Messages.getMessage("TwitchStates.last_sub_sender"))
                .withToken(AppStates.lastSubName.token)
                .fromRecord(new ValueLookup(AppStates.lastSubName.token, AppStates.lastSubName.id))
                .withoutLevel3()
                .build());

        groupLatestMessagePerson.addItem(new DynamicVariableBuilder()
                .withId("TWITCH_LAST_VIP_NAME")
                .withLabel(Messages.getMessage("TwitchStates.last_vip_sender"))
                .withToken(AppStates.lastVipName.token)
                .fromRecord(new ValueLookup(AppStates.lastVipName.token, AppStates.lastVipName.id))
                .withoutLevel3()
                .build());

        // The last-sender-by-role variables sit next to the last-message ones, under the messages
        // group.
        messagesGroup.addSubgroup(groupLatestMessagePerson);

        Group groupWhisper = new Group(Messages.getMessage("Twitch.cat_whispers"));

        // withState takes the id, label and token from the AppStates entry rather than setting
        // them one by one.
        groupWhisper.addItem(new DynamicVariableBuilder().withState(AppStates.lastWhisperName).withoutLevel3().build());
        groupWhisper.addItem(new DynamicVariableBuilder().withState(AppStates.lastWhisperMessage).withoutLevel3().build());

        twitchGroup.addSubgroup(groupWhisper);

        Group subscribersGroup = new Group(Messages.getMessage("Twitch.cat_subscribers"));

        Group giftBombGroup = new Group(Messages.getMessage("Twitch.cat_giftsub_bomb"));
        // DynamicVariable.fromRecord builds each gift-bomb variable straight from its state entry,
        // without the builder.
        giftBombGroup.addItem(DynamicVariable.fromRecord(AppStates.giftSubBombGifter));
        giftBombGroup.addItem(DynamicVariable.fromRecord(AppStates.giftSubBombAmount));
        giftBombGroup.addItem(DynamicVariable.fromRecord(AppStates.giftSubBombTier));
        giftBombGroup.addItem(DynamicVariable.fromRecord(AppStates.giftSubBombAllTimeAmount));

        subscribersGroup.addSubgroup(giftBombGroup);

        subscribersGroup.addItem(
                new DynamicVariableBuilder()
                        .withId("twitch_last_sub_count")
                        .withLabel(Messages.getMessage("TwitchStates.last_subscriber"))
                        .withToken("$twitch_last_sub")
                        .fromRecord(new ValueLookup("$twitch_last_sub", AppStates.lastNewSub.id))
                        .withoutLevel3()
                        .build()
        );

        subscribersGroup.addItem(
                new DynamicVariableBuilder()
                        .withId("twitch_last_resub_count")
                        .withLabel(Messages.getMessage("TwitchStates.last_resubscriber"))
                        .withToken("$twitch_last_resub")
                        .fromRecord(new ValueLookup("$twitch_last_resub", AppStates.lastResub.id))
                        .withoutLevel3()
                        .build()
        );

        subscribersGroup.addItem(
                new DynamicVariableBuilder()
                        .withId("TWITCH_LAST_SUB_GIFTER")
                        .withLabel(Messages.getMessage("TwitchStates.last_sub_recipient"))
                        .withToken("$twitch_last_recipient_sub")
                        .fromRecord(new ValueLookup("$twitch_last_recipient_sub", AppStates.lastSubGifter.id))
                        .withoutLevel3()
                        .build()
        );

        twitchGroup.addSubgroup(subscribersGroup);

        Group followersGroup = new Group(Messages.getMessage("Twitch.cat_followers"));
        followersGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_follow_count")
                .withLabel(Messages.getMessage("DynamicText.twitch_followers_count"))
                .withToken("$twitch_follow_count")
                .fromRecord(new ValueLookup("$twitch_follow_count", AppStates.followerCount.id))
                .withoutLevel3()
                .build());
        followersGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_last_follower")
                .withLabel(Messages.getMessage("TwitchStates.follower"))
                .withToken(AppStates.lastFollower.token)
                .fromRecord(new ValueLookup(AppStates.lastFollower.token, AppStates.lastFollower.id))
                .withoutLevel3()
                .build());
        twitchGroup.addSubgroup(followersGroup);

        Group raidGroup = new Group(Messages.getMessage("Twitch.cat_raid"));
        raidGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_raid_name")
                .withLabel(Messages.getMessage("DynamicText.twitch_raid_name"))
                .withToken(AppStates.raidName.token)
                .fromRecord(new ValueLookup(AppStates.raidName.token, AppStates.raidName.id))
                .withoutLevel3()
                .build());
        raidGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_raid_amount")
                .withLabel(Messages.getMessage("DynamicText.twitch_raid_amount"))
                .withToken(AppStates.raidAmount.token)
                .fromRecord(new ValueLookup(AppStates.raidAmount.token, AppStates.raidAmount.id))
                .withoutLevel3()
                .build());
        twitchGroup.addSubgroup(raidGroup);

        // The only variable in this method that also calls withoutLevel2.
        twitchGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_last_clip_url")
                .withLabel(Messages.getMessage("DynamicText.twitch_last_clip_url"))
                .withToken("$twitch_last_clip_url")
                .fromRecord(new ValueLookup("$twitch_last_clip_url", AppStates.lastClipUrl.id))
                .withoutLevel3()
                .withoutLevel2()
                .build());

        twitchGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_host_name")
                .withLabel(Messages.getMessage("DynamicText.twitch_host_name"))
                .withToken(AppStates.hostName.token)
                .fromRecord(new ValueLookup(AppStates.hostName.token, AppStates.hostName.id))
                .withoutLevel3()
                .build());

        twitchGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_view_count")
                .withLabel(Messages.getMessage("DynamicText.twitch_view_count"))
                .withToken("$twitch_view_count")
                .fromRecord(new ValueLookup("$twitch_view_count", AppStates.viewerCount.id))
                .withoutLevel3()
                .build());

        twitchGroup.addItem(new DynamicVariableBuilder()
                .withId("twitch_chatter_count")
                .withLabel(Messages.getMessage("DynamicText.twitch_chatters_count"))
                .withToken("$twitch_chatter_count")
                .fromRecord(new ValueLookup("$twitch_chatter_count", AppStates.chatterCount.id))
                .withoutLevel3()
                .build());

        // register this group in the state registry
        StateRegistry.getInstance().registerRootGroup(twitchGroup);

        // Runs after the root group is registered; the event groups live in a separate group
        // registered as local.
        registerEventActions();
    }

    /**
     * Builds a second "Twitch" group holding one subgroup per event kind, each listing the fields
     * the event exposes as actions; it is registered as a local group, apart from the variable
     * tree.
     */
    private static void registerEventActions() {
        // add the events
        Group twitchGroup = new Group(Messages.getMessage("Settings.option.twitch"));
        // The allowed argument values for yes/no event fields: "1" for true and "0" for false.
        List<Object> trueFalse = Arrays.asList("1", "0");

        // groupEvent is reassigned for each event kind; every subgroup is attached to twitchGroup
        // before its actions are added.
        Group groupEvent = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_chat_message"));
        twitchGroup.addSubgroup(groupEvent);

        LocalStates.addAction(groupEvent, ObservableStates.chatMessage);
        LocalStates.addActionWithArgs(groupEvent, ObservableStates.chatIsBroadcaster, trueFalse);
        LocalStates.addActionWithArgs(groupEvent, ObservableStates.chatIsModerator, trueFalse);
        LocalStates.addAction(groupEvent, ObservableStates.chatSenderName);
        LocalStates.addAction(groupEvent, ObservableStates.chatSenderId);
        LocalStates.addActionWithArgs(groupEvent, ObservableStates.chatIsSubscriber, trueFalse);
        LocalStates.addActionWithArgs(groupEvent, ObservableStates.chatIsVip, trueFalse);
        LocalStates.addActionWithArgs(groupEvent, ObservableStates.chatIsStaff, trueFalse);
        LocalStates.addActionWithArgs(groupEvent, ObservableStates.chatIsFirstMessage, trueFalse);
        LocalStates.addActionWithArgs(groupEvent, ObservableStates.chatIsReturningChatter, trueFalse);
        LocalStates.addActionWithArgs(groupEvent, ObservableStates.chatIsHighlighted, trueFalse);
        LocalStates.addActionWithArgs(groupEvent, ObservableStates.chatIsReply, trueFalse);
        LocalStates.addActionWithArgs(groupEvent, ObservableStates.chatIsAction, trueFalse);

        // The channel points group here is separate from the custom reward redemption group added
        // further down.
        groupEvent = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_channel_point_redeem"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.channelPointRewardId);
        LocalStates.addAction(groupEvent, ObservableStates.channelPointRedeemer);
        LocalStates.addAction(groupEvent, ObservableStates.channelPointMessage);
        LocalStates.addAction(groupEvent, ObservableStates.channelPointRewardTitle);
        LocalStates.addAction(groupEvent, ObservableStates.channelPointCost);
        LocalStates.addAction(groupEvent, ObservableStates.channelPointRedeemerId);

        groupEvent = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_new_subscription"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.subUserName);
        LocalStates.addAction(groupEvent, ObservableStates.subUserId);
        LocalStates.addAction(groupEvent, ObservableStates.subTier);
        LocalStates.addAction(groupEvent, ObservableStates.subIsGift);
        LocalStates.addAction(groupEvent, ObservableStates.subMessage);
        LocalStates.addAction(groupEvent, ObservableStates.subCumulativeMonths);
        LocalStates.addAction(groupEvent, ObservableStates.subStreakMonths);
        LocalStates.addAction(groupEvent, ObservableStates.subDurationMonths);
        LocalStates.addAction(groupEvent, ObservableStates.subGifterName);
        LocalStates.addAction(groupEvent, ObservableStates.subGifterId);
        LocalStates.addAction(groupEvent, ObservableStates.subRecipientName);
        LocalStates.addAction(groupEvent, ObservableStates.subRecipientId);

        groupEvent = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_bits"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.bitsUserName);
        LocalStates.addAction(groupEvent, ObservableStates.bitsAmount);
        LocalStates.addAction(groupEvent, ObservableStates.bitsMessage);
        LocalStates.addAction(groupEvent, ObservableStates.bitsTotalUsed);
        LocalStates.addAction(groupEvent, ObservableStates.bitsUserId);
        LocalStates.addAction(groupEvent, ObservableStates.bitsContext);

        groupEvent = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_following"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.followerName);
        LocalStates.addAction(groupEvent, ObservableStates.followerId);
        LocalStates.addAction(groupEvent, ObservableStates.followedAt);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_when_channel_info_updates_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.channelUpdateTitle);
        LocalStates.addAction(groupEvent, ObservableStates.channelUpdateCategory);
        LocalStates.addAction(groupEvent, ObservableStates.channelUpdateCategoryId);
        LocalStates.addAction(groupEvent, ObservableStates.channelUpdateLanguage);
        LocalStates.addAction(groupEvent, ObservableStates.channelUpdateLabels);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_twitch_hype_train_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.hypeTrainState);
        LocalStates.addAction(groupEvent, ObservableStates.hypeTrainLevel);
        LocalStates.addAction(groupEvent, ObservableStates.hypeTrainTotal);
        LocalStates.addAction(groupEvent, ObservableStates.hypeTrainProgress);
        LocalStates.addAction(groupEvent, ObservableStates.hypeTrainGoal);
        LocalStates.addAction(groupEvent, ObservableStates.hypeTrainTopContributions);
        LocalStates.addAction(groupEvent, ObservableStates.hypeTrainLastContribution);
        LocalStates.addAction(groupEvent, ObservableStates.hypeTrainEndsAt);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_twitch_goal_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.goalState);
        LocalStates.addAction(groupEvent, ObservableStates.goalType);
        LocalStates.addAction(groupEvent, ObservableStates.goalCurrentAmount);
        LocalStates.addAction(groupEvent, ObservableStates.goalTargetAmount);
        LocalStates.addAction(groupEvent, ObservableStates.goalDescription);
        LocalStates.addAction(groupEvent, ObservableStates.goalStartedAt);
        LocalStates.addAction(groupEvent, ObservableStates.goalEndedAt);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_twitch_charity_campaign_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.charityState);
        LocalStates.addAction(groupEvent, ObservableStates.charityName);
        LocalStates.addAction(groupEvent, ObservableStates.charityDescription);
        LocalStates.addAction(groupEvent, ObservableStates.charityLogo);
        LocalStates.addAction(groupEvent, ObservableStates.charityWebsite);
        LocalStates.addAction(groupEvent, ObservableStates.charityCurrentAmount);
        LocalStates.addAction(groupEvent, ObservableStates.charityTargetAmount);
        LocalStates.addAction(groupEvent, ObservableStates.charityCurrency);
        LocalStates.addAction(groupEvent, ObservableStates.charityStartedAt);
        LocalStates.addAction(groupEvent, ObservableStates.charityStoppedAt);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_twitch_donation_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.donationUserName);
        LocalStates.addAction(groupEvent, ObservableStates.donationUserId);
        LocalStates.addAction(groupEvent, ObservableStates.donationCharityName);
        LocalStates.addAction(groupEvent, ObservableStates.donationCharityDescription);
        LocalStates.addAction(groupEvent, ObservableStates.donationCampaignId);
        LocalStates.addAction(groupEvent, ObservableStates.donationCharityLogo);
        LocalStates.addAction(groupEvent, ObservableStates.donationCharityWebsite);
        LocalStates.addAction(groupEvent, ObservableStates.donationAmount);
        LocalStates.addAction(groupEvent, ObservableStates.donationCurrency);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_twitch_prediction_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.predictionState);
        LocalStates.addAction(groupEvent, ObservableStates.predictionId);
        LocalStates.addAction(groupEvent, ObservableStates.predictionTitle);
        LocalStates.addAction(groupEvent, ObservableStates.predictionWinningOutcome);
        LocalStates.addAction(groupEvent, ObservableStates.predictionLocksAt);
        LocalStates.addAction(groupEvent, ObservableStates.predictionEndedAt);
        LocalStates.addAction(groupEvent, ObservableStates.predictionOutcomes);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_twitch_poll_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.pollState);
        LocalStates.addAction(groupEvent, ObservableStates.pollId);
        LocalStates.addAction(groupEvent, ObservableStates.pollTitle);
        LocalStates.addAction(groupEvent, ObservableStates.pollBitsVoting);
        LocalStates.addAction(groupEvent, ObservableStates.pollChannelPointsVoting);
        LocalStates.addAction(groupEvent, ObservableStates.pollChannelPointsPerVote);
        LocalStates.addAction(groupEvent, ObservableStates.pollStartedAt);
        LocalStates.addAction(groupEvent, ObservableStates.pollEndsAt);
        LocalStates.addAction(groupEvent, ObservableStates.pollBitsPerVote);
        LocalStates.addAction(groupEvent, ObservableStates.pollChoices);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_twitch_ban_unban_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.banAction);
        LocalStates.addAction(groupEvent, ObservableStates.bannedUserName);
        LocalStates.addAction(groupEvent, ObservableStates.bannedUserId);
        LocalStates.addAction(groupEvent, ObservableStates.banModeratorName);
        LocalStates.addAction(groupEvent, ObservableStates.banModeratorId);
        LocalStates.addAction(groupEvent, ObservableStates.banReason);
        LocalStates.addAction(groupEvent, ObservableStates.banIsPermanent);
        LocalStates.addAction(groupEvent, ObservableStates.banEndsAt);
        LocalStates.addAction(groupEvent, ObservableStates.bannedAt);
        LocalStates.addAction(groupEvent, ObservableStates.banChannelName);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_twitch_ad_break_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.adBreakState);
        LocalStates.addAction(groupEvent, ObservableStates.adBreakDuration);
        LocalStates.addAction(groupEvent, ObservableStates.adBreakIsAutomatic);
        LocalStates.addAction(groupEvent, ObservableStates.adBreakRequesterId);
        LocalStates.addAction(groupEvent, ObservableStates.adBreakRequesterName);
        LocalStates.addAction(groupEvent, ObservableStates.adBreakStartedAt);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_twitch_shoutout_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.shoutoutFromName);
        LocalStates.addAction(groupEvent, ObservableStates.shoutoutFromId);
        LocalStates.addAction(groupEvent, ObservableStates.shoutoutViewerCount);
        LocalStates.addAction(groupEvent, ObservableStates.shoutoutStartedAt);
        LocalStates.addAction(groupEvent, ObservableStates.shoutoutModeratorName);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_twitch_subscription_end_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.subEndUserName);
        LocalStates.addAction(groupEvent, ObservableStates.subEndUserId);
        LocalStates.addAction(groupEvent, ObservableStates.subEndTier);
        LocalStates.addAction(groupEvent, ObservableStates.subEndIsGift);
        LocalStates.addAction(groupEvent, ObservableStates.subEndedAt);

        groupEvent = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_new_whisper"));
        twitchGroup.addSubgroup(groupEvent);

        LocalStates.addAction(groupEvent, ObservableStates.whisperSender);
        LocalStates.addAction(groupEvent, ObservableStates.whisperSenderId);
        LocalStates.addAction(groupEvent, ObservableStates.whisperMessage);

        groupEvent = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_raid"));
        twitchGroup.addSubgroup(groupEvent);

        LocalStates.addAction(groupEvent, ObservableStates.raidFromId);
        LocalStates.addAction(groupEvent, ObservableStates.raidFromName);
        LocalStates.addAction(groupEvent, ObservableStates.raidViewers);
        LocalStates.addAction(groupEvent, ObservableStates.raidFromLogin);

        groupEvent = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_host"));
        twitchGroup.addSubgroup(groupEvent);

        LocalStates.addAction(groupEvent, ObservableStates.hostChannelName);

        groupEvent = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_gift_sub_bomb"));
        twitchGroup.addSubgroup(groupEvent);

        LocalStates.addAction(groupEvent, ObservableStates.giftBombGifterName);
        LocalStates.addAction(groupEvent, ObservableStates.giftBombAmount);
        LocalStates.addAction(groupEvent, ObservableStates.giftBombTotalGifted);
        LocalStates.addAction(groupEvent, ObservableStates.giftBombTier);

        groupEvent = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_custom_reward_redeemed"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.rewardRedemptionId);
        LocalStates.addAction(groupEvent, ObservableStates.rewardId);
        LocalStates.addAction(groupEvent, ObservableStates.rewardTitle);
        LocalStates.addAction(groupEvent, ObservableStates.rewardCost);
        LocalStates.addAction(groupEvent, ObservableStates.rewardPrompt);
        LocalStates.addAction(groupEvent, ObservableStates.rewardUserName);
        LocalStates.addAction(groupEvent, ObservableStates.rewardUserInput);
        LocalStates.addAction(groupEvent, ObservableStates.rewardUserId);

        groupEvent = new Group(Messages.getMessage("Twitch.MenuItem_twitch_create_shoutout_event"));
        twitchGroup.addSubgroup(groupEvent);
        LocalStates.addAction(groupEvent, ObservableStates.shoutoutToName);
        LocalStates.addAction(groupEvent, ObservableStates.shoutoutToId);
        LocalStates.addAction(groupEvent, ObservableStates.shoutoutCreatedBy);

        // Local actions for this plugin
        StateRegistry.getInstance().registerLocalGroup(twitchGroup);
    }

    /**
     * Reads the stored flag on every call, not the in-memory scopeWarningShown.
     */
    public static boolean getStoredScopeWarningShown() {
        return Pref.getInstance().isTwitchScopeWarningShown();
    }

    /**
     * Mark all scope warnings as shown so they do not appear.
     */
    public static void markScopeWarningShown() {
        // The in-memory check keeps repeated calls from writing the preference again in one
        // session.
        if (scopeWarningShown.get() == true)
            return; // already shown for this session

        scopeWarningShown.set(true);
        Pref.getInstance().setTwitchScopeWarningShown(true);
    }

    /**
     * Check whether the Twitch plugin has been configured.
     * @return true if so
     */
    public static boolean isReady() {

        // Returns true when the stored scope-warning flag is set; otherwise both the access token
        // and the chat token must be non-blank.
        if (getStoredScopeWarningShown())
            return true;
        else if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isBlank() && TwitchApi.getChatToken() != null && !TwitchApi.getChatToken().isBlank())
            return true;
        else
            return false;
    }

    /**
     * Gets the user information and updated the preferences
     */
    public static String fetchAndStoreUserInfo() {
        // Returns the user id, or "" when no token is stored, the request fails or the reply lacks
        // an id.
        String userId = "";
        // request information about the user from Twitch
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return userId;

        String result = TwitchApi.getUserInfo();
        if (!result.trim().isEmpty()) {
            org.json.JSONObject jo = new org.json.JSONObject(result);
            if (jo.has("data")) {
                // Only the first entry of "data" is used; with a user token the users endpoint
                // describes the token's own user.
                JSONObject dataObject = jo.getJSONArray("data").getJSONObject(0);

                if (dataObject.has("id")) {
                    // The id, display name and login are each stored only when present, so a
                    // missing field keeps the previous stored value.
                    Pref.getInstance().setTwitchUserId(dataObject.getString("id"));
                    userId = dataObject.getString("id");
                } else {
                    Logger.getInstance().logError("Twitch", "Could not get all user information. User object returned but is missing id token.");
                }

                if (dataObject.has("display_name")) {
                    Pref.getInstance().setTwitchDisplayName(dataObject.getString("display_name"));
                }

                if (dataObject.has("login")) {
                    Pref.getInstance().setTwitchLogin(dataObject.getString("login"));

                } else {
                    Logger.getInstance().logError("Twitch", "Could not get all user information. User object returned but is missing id name.");
                }
            }
        } else {
            Logger.getInstance().logError("Twitch", "Could not get user information. Cannot create proper connection. Maybe accesstoken is invalid.");
        }

        return userId;
    }

    /**
     * Returns "Error 01" without a token; otherwise the raw body, which is empty on success and
     * error JSON on failure.
     */
    public static String sendAnnouncement(String message, String color)
    {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty()) {
            return "Error 01";
        }

        org.json.JSONObject json = new org.json.JSONObject();
        json.put("message", message);
        json.put("color", color);

        // The broadcaster is sent as its own moderator, so the token's user must be the
        // broadcaster.
        return httpPost("https://api.twitch.tv/helix/chat/announcements?broadcaster_id="+getBroadcasterId()+"&moderator_id="+getBroadcasterId(),
                json.toString());
    }

    /**
     * gets an image url for the normal profile or offline profile image url. Only image url will be supported.
     * @param typeImage Use 0 for normal profile, 1 for offline profile
     * @param username The username we need
     * @return The image url or an empty result
     */
    public static String getProfileImageUrl(int typeImage, String username) {
        // Returns "" for no token, no "data", an unknown user, a typeImage other than 0 or 1, a
        // missing field or unparsable JSON; only the empty-array case is logged.
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "";

        // The username is appended without escaping, since shouldEscape is false.
        String result = httpGet("https://api.twitch.tv/helix/users?login="+username, false);

        try {
            JSONObject jo = new JSONObject(result);
            if (!jo.has("data"))
                return "";

            JSONArray ja = jo.getJSONArray("data");

            if (ja.length() <= 0) {
                Logger.getInstance().logError("Twitch", "The call for this user returned no results. User does not seem to exist.");
                return "";
            }

            // we get twitch user data which only has one entry
            JSONObject userData = ja.getJSONObject(0);

            // check to see if we need the profile_image_url
            if (typeImage == 0 && userData.has("profile_image_url"))
                return userData.getString("profile_image_url");

            // check to see if we need the offline_image_url
            if (typeImage == 1 && userData.has("offline_image_url"))
                return userData.getString("offline_image_url");

            // unable to get a proper image
            return "";
        }
        catch (Exception cse)
        {
            Logger.getInstance().logError("Twitch", "Could not parse the user information to get the image url: " + cse.getMessage());
            return "";
        }

    }

    /**
     * Posts a Twitch event to the eventbus system.
     *
     * @param payload The JSON as String.
     */
    public static void postEvent(String payload) {
        // The payload is wrapped in a JsonPayload and posted to the shared bus, where any
        // registered subscribers receive it.
        EventBusHolder.getBus().post(new JsonPayload(payload));
    }

    /**
     * Gets the userid from a twitch login name
     *
     * @param logInName The login name
     * @return The user id (or an empty string if not found)
     */
    public static String getUserIdFromLogin(String logInName) {
        // Escaping is on, so special characters in the login are percent-encoded before sending.
        String result = httpGet("https://api.twitch.tv/helix/users?login=" + logInName, true);

        if (result != null && !result.isBlank()) {
            try {
                JSONObject jo = new JSONObject(result);

                if (jo.has("data")) {
                    JSONArray ja = jo.getJSONArray("data");

                    if (ja.length() > 0) {
                        // The login is compared case-insensitively, so "SomeUser" matches the
                        // stored "someuser"; the first match's id is returned.
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject data = ja.getJSONObject(i);
                            if (data != null) {
                                if (data.optString("login").equalsIgnoreCase(logInName)) {
                                    return data.optString("id");
                                }
                            }
                        }
                        Logger.getInstance().logError("Twitch", "Failed to get userid from loginname. User not found in data: " + logInName);
                    } else
                    {
                        Logger.getInstance().logError("Twitch", "Failed to get userid from loginname. List is empty for " + logInName);
                    }
                } else{
                    Logger.getInstance().logError("Twitch", "Failed to get userid from loginname. Result empty for " + logInName);
                }
            } catch (Exception ex) {
                Logger.getInstance().logError("Twitch", "Failed to get userid from loginname. " + ex.getMessage());
            }
        }
        return "";
    }

    /**
     * Delete all messages from the chat room
     *
     * @return The result of this action
     */
    public static String clearChat() {
        // The "{}" returned without a token looks like an empty JSON object, not an error text.
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty()) {
            return "{}";
        }

        // A null body makes httpDelete send no body; the broadcaster acts as moderator.
        return httpDelete("https://api.twitch.tv/helix/moderation/chat?broadcaster_id=" + getBroadcasterId() + "&moderator_id=" + getBroadcasterId(), null);
    }

    /**
     * Gets the chat settings for the broadcaster and updates states accordingly
     *
     * @return True if updated correctly
     */
    public static boolean fetchChatSettings() {
        // Returns false only for a missing token or a blank response; the parsing itself is done
        // by applyChatSettings.
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty()) {
            return false;
        }

        String result = httpGet("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getBroadcasterId(), true);

        return applyChatSettings(result);
    }

    /**
     * Returns true for any non-blank text, even when it is not valid JSON or lacks "data"; parse
     * errors are swallowed in the catch below.
     */
    private static boolean applyChatSettings(String result) {
        if (result == null) {
            return false;
        }

        if (result.isBlank()) {
            return false;
        }

        try {
            JSONObject jo = new JSONObject(result);

            if (jo.has("data")) {
                JSONArray ja = jo.getJSONArray("data");
                if (ja.length() > 0) {
                    // we have one object in the array with data on the settings
                    JSONObject settings = ja.getJSONObject(0);
                    // Each mode state is updated only when its key is present, so a reply missing
                    // a key leaves the earlier "On"/"Off" value in place.
                    if (settings.has("slow_mode")) {
                        boolean slowMode = settings.optBoolean("slow_mode", false);
                        StateSystem.getInstance().setState(ObservableStates.slowModeState.id, slowMode ? "On" : "Off");
                    }
                    if (settings.has("unique_chat_mode")) {
                        boolean uniqueChatMode = settings.optBoolean("unique_chat_mode", false);
                        StateSystem.getInstance().setState(ObservableStates.uniqueChatModeState.id, uniqueChatMode ? "On" : "Off");
                    }
                }
            }
        } catch (Exception cse) {
        }

        // Reached after both the success path and the swallowed-exception path.
        return true;
    }

    /**
     * -1 turns slow mode off; any other value enables it with that wait in seconds.
     */
    public static String setSlowMode(int waitSeconds) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "{}";

        boolean slowMode = true;

        // disable the slow mode
        if (waitSeconds == -1)
            slowMode = false;

        // For example 30 gives {"slow_mode":true,"slow_mode_wait_time":30}, and -1 gives
        // {"slow_mode":false} with no wait time.
        JSONObject payload = new JSONObject();
        payload.put("slow_mode", slowMode);
        if (slowMode)
            payload.put("slow_mode_wait_time", waitSeconds);

        return httpPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getBroadcasterId() + "&moderator_id=" + getBroadcasterId(), payload.toString());
    }

    /**
     * Sends {"emote_mode": true or false} to the same chat settings endpoint as the other mode
     * setters.
     */
    public static String setEmoteMode(boolean emoteMode) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "{}";

        JSONObject payload = new JSONObject();
        payload.put("emote_mode", emoteMode);

        return httpPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getBroadcasterId() + "&moderator_id=" + getBroadcasterId(), payload.toString());
    }

    /**
     * Same pattern as setEmoteMode, with the subscriber_mode key.
     */
    public static String setSubscriberMode(boolean subscriberMode) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "{}";

        JSONObject payload = new JSONObject();
        payload.put("subscriber_mode", subscriberMode);

        return httpPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getBroadcasterId() + "&moderator_id=" + getBroadcasterId(), payload.toString());
    }

    /**
     * -1 turns follower mode off; any other value, including 0, enables it with that many minutes;
     * 10 gives {"follower_mode":true,"follower_mode_duration":10}.
     */
    public static String setFollowerMode(int minutesFollowing) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "{}";

        boolean mode = true;

        // disable the follower mode
        if (minutesFollowing == -1)
            mode = false;

        JSONObject payload = new JSONObject();
        payload.put("follower_mode", mode);
        if (mode)
            payload.put("follower_mode_duration", minutesFollowing);

        return httpPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getBroadcasterId() + "&moderator_id=" + getBroadcasterId(), payload.toString());
    }

    /**
     * The broadcaster is always the sender; toUserId must be a numeric user id, not a login
     * (getUserIdFromLogin maps one to the other).
     */
    public static String sendWhisper(String toUserId, String message) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "{}";

        org.json.JSONObject json = new org.json.JSONObject();
        json.put("message", message);

        return httpPost("https://api.twitch.tv/helix/whispers?to_user_id="+toUserId+"&from_user_id=" + getBroadcasterId(),
                json.toString());
    }

    /**
     * Gets a list of chatters for a certain broadcaster
     * @param broadcasterId The broadcaster we need to get the chatters for
     * @return The result or an empty string
     */
    public static String getChatters(String broadcasterId) {
        // Requests up to 1000 chatters in one page and returns the raw JSON; the "{}" returned
        // without a token looks like an empty reply.
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "{}";

        return httpGet("https://api.twitch.tv/helix/chat/chatters" +
                "?broadcaster_id=" + broadcasterId + "&moderator_id="+getBroadcasterId() +
                "&first=1000", false);
    }

    /**
     * Adds the VIP with POST and removes it with DELETE on the same URL, both without a body.
     */
    public static String setVip(String userId, boolean isVip) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "Error 01";

        String result;

        if (isVip) {
            result = httpPost("https://api.twitch.tv/helix/channels/vips" +
                    "?broadcaster_id=" + getBroadcasterId() +
                    "&user_id="+userId, null);
        } else {
            result = httpDelete("https://api.twitch.tv/helix/channels/vips" +
                    "?broadcaster_id=" + getBroadcasterId() +
                    "&user_id="+userId, null);
        }

        return result;
    }

    /**
     * Only sends the change; the unique-chat state itself is updated by applyChatSettings.
     */
    public static String setUniqueChatMode(boolean uniqueChatMode) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "{}";

        JSONObject payload = new JSONObject();

        payload.put("unique_chat_mode", uniqueChatMode);

        return httpPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getBroadcasterId() + "&moderator_id=" + getBroadcasterId(), payload.toString());
    }

    /**
     * A ban posts {"data":{"user_id":...,"reason":...}}, with "reason" left out when blank; an
     * unban is a DELETE with the user id in the query.
     */
    public static String banUser(String userId, boolean isBanned, String reason) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "Error 01";

        String result;

        if (isBanned) {
            // create the actual user object to ban
            JSONObject json = new JSONObject();
            json.put("user_id", userId);

            if (reason == null || reason.isBlank()) {
                // ignore the reason and leave it out
            } else {
                json.put("reason", reason);
            }

            // the user object is wrapped in a 'data' object
            JSONObject json2 = new JSONObject();
            json2.put("data", json);

            result = httpPost("https://api.twitch.tv/helix/moderation/bans?broadcaster_id="+getBroadcasterId()+"&moderator_id=" + getBroadcasterId(),
                    json2.toString());
        } else {
            result = httpDelete("https://api.twitch.tv/helix/moderation/bans?broadcaster_id="+getBroadcasterId()+"&moderator_id=" + getBroadcasterId() + "&user_id="+userId,
                    null);
        }

        return result;
    }

    /**
     * Starting a raid needs the target's user id; cancelling needs only the broadcaster id, so
     * userId is ignored in that branch.
     */
    public static String raid(String userId, boolean isRaiding) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "Error 01";

        String result;

        if (isRaiding) {

            result = httpPost("https://api.twitch.tv/helix/raids?from_broadcaster_id="+getBroadcasterId()+"&to_broadcaster_id=" + userId, null);
        } else {
            result = httpDelete("https://api.twitch.tv/helix/raids?broadcaster_id="+getBroadcasterId(), null);
        }

        return result;
    }

    /**
     * Same POST-adds, DELETE-removes pattern as setVip, on the moderators endpoint.
     */
    public static String addModerator(String userId, boolean isModerator) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "Error 01";

        String result;

        if (isModerator) {

            result = httpPost("https://api.twitch.tv/helix/moderation/moderators?broadcaster_id="+getBroadcasterId()+"&user_id=" + userId, null);
        } else {
            result = httpDelete("https://api.twitch.tv/helix/moderation/moderators?broadcaster_id="+getBroadcasterId()+"&user_id=" + userId, null);
        }

        return result;
    }

    /**
     * The body is an empty JSON object; all parameters go in the query string.
     */
    public static String sendShoutout(String userId) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "{}";

        org.json.JSONObject json = new org.json.JSONObject();
        // no content in body
        return httpPost("https://api.twitch.tv/helix/chat/shoutouts?from_broadcaster_id="+getBroadcasterId()+"&moderator_id="+getBroadcasterId()+"&to_broadcaster_id="+userId,
                json.toString());
    }

    /**
     * broadcasterId selects the channel whose shield mode changes, while the moderator is always
     * the logged-in channel.
     */
    public static String setShieldMode(boolean isShieldMode, String broadcasterId) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "{}";

        org.json.JSONObject json = new org.json.JSONObject();
        json.put("is_active", isShieldMode);

        return httpPut("https://api.twitch.tv/helix/moderation/shield_mode?broadcaster_id="+broadcasterId+"&moderator_id="+getBroadcasterId(),
                json.toString());
    }

    /**
     * Timeouts and their end both POST to the bans endpoint; a timeout differs from a ban only by
     * the duration field.
     */
    public static String timeoutUser(String userid, boolean isTimeout, int seconds, String reason) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "Error 01";

        String result;

        if (isTimeout) {

            // create the actual user object to ban
            JSONObject json = new JSONObject();
            json.put("user_id", userid);
            // The duration is in seconds; for example 600 gives a ten-minute timeout.
            json.put("duration", seconds);

            if (reason == null || reason.isBlank()) {
                // ignore the reason and leave it out
            } else {
                json.put("reason", reason);
            }

            // the user object is wrapped in a 'data' object
            JSONObject json2 = new JSONObject();
            json2.put("data", json);

            result = httpPost("https://api.twitch.tv/helix/moderation/bans?broadcaster_id="+getBroadcasterId()+"&moderator_id=" + getBroadcasterId(),
                    json2.toString());
        } else {

            // a timeout of one second ends the current timeout
            JSONObject json = new JSONObject();
            json.put("user_id", userid);
            json.put("duration", 1);

            // the user object is wrapped in a 'data' object
            JSONObject json2 = new JSONObject();
            json2.put("data", json);

            result = httpPost("https://api.twitch.tv/helix/moderation/bans?broadcaster_id="+getBroadcasterId()+"&moderator_id="+getBroadcasterId(),
                    json2.toString());
        }

        return result;
    }

    /**
     * Update the number of chatters within the chat channel
     */
    public static void updateChatterCount() {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return;

        // first=1 keeps the page small; only the "total" field is read, which counts all chatters
        // whatever the page size.
        String result = httpGet("https://api.twitch.tv/helix/chat/chatters" +
                "?broadcaster_id=" + getBroadcasterId() + "&moderator_id="+getBroadcasterId() +
                "&first=1", false);

        if (result == null || result.isBlank())
            return;

        try {
            org.json.JSONObject jo = new org.json.JSONObject(result);
            // If "total" is missing the state keeps its old value; the count is stored as a
            // string, such as "42".
            if (jo.has("total")) {
                int totalChatters = jo.getInt("total");
                StateSystem.getInstance().setState(AppStates.chatterCount.id, totalChatters + "");
            }
        }
        catch(Exception cse)
        {
            // The HTML gateway page is not JSON, so it lands here; it gets its own shorter log
            // line instead of the raw dump.
            if (result != null && result.contains("502 Bad Gateway"))
                Logger.getInstance().logError("Twitch", "Could not retrieve Twitch chatter information because the Twitch endpoint returned an issue with their servers.");
            else
                Logger.getInstance().logError("Twitch", "Could not retrieve Twitch chatter information: " + cse.getMessage() + " || RAW Twitch API message: " + result);
        }

    }

    /**
     * Registers one EventSub subscription for the given type and version, delivered over the
     * websocket whose session id is passed in; returns the raw reply or "Error 01" without a
     * token.
     */
    public static String subscribeEventSub(String sessionId, String type, String version, JSONObject condition) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty())
            return "Error 01";

        JSONObject transport = new JSONObject();
        transport.put("method","websocket");

        transport.put("session_id", sessionId);

        // Produces {"type":..., "version":..., "condition":{...},
        // "transport":{"method":"websocket","session_id":...}}.
        JSONObject postObject = new JSONObject();
        postObject.put("type", type);
        postObject.put("version", version);
        postObject.put("condition", condition);
        postObject.put("transport", transport);

        String result;
        if ("wss://eventsub.wss.twitch.tv/ws".contains("localhost")) {
            // running locally, so use the debug url instead
            result = httpPost("http://127.0.0.1:8080/eventsub/subscriptions", postObject.toString());
        } else {
            result = httpPost("https://api.twitch.tv/helix/eventsub/subscriptions", postObject.toString());
        }

        return result;
    }

    /**
     * Resolve a local object from twitch.
     * @param stringMap The map
     * @param type The object type
     * @param path The property path
     * @return The property
     */
    public static String resolveLocalObject(StringMap stringMap, String type, String path) {
        String objectName = "";

        // Only these two names map to stored state tokens. Any other type looks up the empty
        // key, which usually leads to the error text below.
        switch (type) {
            case "TwitchPollChoices":
                objectName = ObservableStates.pollChoices.token;
                break;
            case "TwitchPredictionOutcomes":
                objectName = ObservableStates.predictionOutcomes.token;
                break;
        }

        // The raw JSON for polls and predictions comes from the caller's map, keyed by the state
        // token chosen above.
        String rawData = stringMap.get(objectName);
        if (rawData != null && !rawData.isBlank()) {
            try {
                DataStructure ds = DataStructure.parse(rawData);
                if (ds != null) {
                    // Only the subtree under "data" is walked; resolvePath returns a String, so
                    // the concatenation only guards against null.
                    Object result = resolvePath(ds.opt("data"), path);
                    return result + "";
                }
            } catch (Exception ex) {
                System.err.println("Error processing local object: " + ex.getMessage());
            }
        }

        // technical error
        return "<Error parsing " + type + ">";
    }

    /**
     * Walks dot-separated steps: a name picks a key of an object, and "[n]" picks element n of an
     * array or the n-th entry of names() on an object. For example "[1].title" on an array of
     * choices returns the second choice's title.
     */
    private static String resolvePath(Object subTree, String path) {
        String[] steps = path.split("\\.");

        Object node = subTree;

        for(String step: steps) {
            if (node instanceof JSONObject) {
                // On an object, an index step uses the key order of names(), which JSONObject does
                // not tie to the order in the source text.
                if (step.contains("[")) {
                    int value = parseArrayIndex(step);
                    JSONObject jsonObject = (JSONObject) node;
                    if (jsonObject.length() <= value) {
                        // the JSON does not have this information
                        return "<Index Not Available>";
                    }
                    JSONArray names = jsonObject.names();
                    node = jsonObject.get(names.getString(value));
                } else {
                    if (((JSONObject) node).has(step)) {
                        node = ((JSONObject) node).get(step);
                    } else {
                        return "<Path Incorrect>";
                    }
                }
            } else if (node instanceof JSONArray) {
                // we have array
                int value = parseArrayIndex(step);
                // Indexes past the end give a marker string instead of throwing.
                if (((JSONArray) node).length() <= value) {
                    // the JSON does not have this information
                    return "<Index Not Available>";
                }
                node =((JSONArray) node).get(value);
            } else {
                // anything other than JSON is reported
                return "<Incorrect Root>";
            }
        }

        // A null node yields the not-found marker; a JSON null value is an object, so it is
        // returned as its text "null".
        if (node != null)
            return node + "";

        return "<Path Not Found>";
    }

    /**
     * Reads the text between the first '[' and the first ']'; "[3]" gives 3, "[ 3 ]" also gives 3
     * after trimming, and "[x]" keeps the default -1.
     */
    private static int parseArrayIndex(String step) {
        String value = step.substring(step.indexOf("[") + 1, step.indexOf("]"));
        int intValue = -1;
        try {
            intValue = Integer.parseInt(value.trim());
        }
        catch(Exception cse)
        {
            // do not change default
        }
        return intValue;
    }

    /**
     * Returns the shared list itself, so changes by the caller affect the cache.
     */
    public static ArrayList<CustomReward> getCustomRewards() {
        return customRewards;
    }

    /**
     * Get the Custom Rewards on the Twitch Channel. This only returns the rewards that are managed by this extension.
     *
     * @param sink The sink to return the list of custom rewards to.
     */
    public static void fetchCustomRewards(Sink sink) {

        // Code 4 reports a missing token before any request is made; the other codes are 3 for an
        // empty reply, 2 for unparsable JSON, 1 for an unexpected shape, and 5 to 8 for Twitch
        // error statuses.
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty()) {
            sink.report(4,"No Twitch Access Token found, cannot communicate with API.", null);
            return;
        }

        // only_manageable_rewards=true limits the list to rewards created with this app's client
        // id, the only ones it may update or delete.
        String rawResponse = httpGet("https://api.twitch.tv/helix/channel_points/custom_rewards" +
                "?only_manageable_rewards=true" +
                "&broadcaster_id=" + TwitchApi.getChannelId(), false);

        if (rawResponse == null || rawResponse.isBlank()) {
            sink.report(3,"Empty result from Twitch Api for get all custom rewards.", rawResponse);
            return;
        }

        try {
            JSONObject jo = new JSONObject(rawResponse);
            if (jo.has("data")) {

            // The cache is cleared only once a "data" array is present, so failed requests keep
            // the previous list.
            customRewards.clear();
                // we have a nice response
                JSONArray ja = jo.getJSONArray("data");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject descriptionObject = ja.getJSONObject(i);
                    CustomReward reward = CustomReward.fromJson(descriptionObject);
                    customRewards.add(reward);
                }

                // accept(null) signals success; the results are read from customRewards, not
                // passed in.
                sink.accept(null);
                return;
            } else if (jo.has("error")) {
                // Twitch error bodies carry "error", "status" and "message"; status picks the
                // report code, and message is passed on to the user.
                String reason = jo.optString("message", "Unknown reason.");
                int code = jo.optInt("status");
                if (code == 400) {
                    sink.report(5,"It seems Twitch rejected the request. Usually this means you have not specified the required fields. Check the Acme Panel logs for more information. (Twitch message: " + reason + ")", jo);
                }
                else if (code == 401) {
                    sink.report(6,"It seems you have no access. Can you log out from Twitch in Acme Panel and re-authenticate? This will get you the appropiate access to create, update and delete custom rewards.", jo);
                }
                else if (code == 403) {
                    sink.report(7,"Twitch indicates that this request has failed because you are not a partner or affiliate.", jo);
                }
                else {
                    sink.report(8,"Unkown Twitch error occurs (" + code + ") - " + reason, jo);
                }
            } else {
                sink.report(1,"Response does not have expected custom rewards", jo);
            }
        } catch (Exception ex) {
            // failure during request
            sink.report(2,"Could not parse the result from Twitch Api for get all custom rewards.", rawResponse);

            return;
        }

    }

    /**
     * Appends without checking for a reward with the same id, so a later fetch is what replaces
     * the list as a whole.
     */
    public static void addCustomReward(CustomReward customReward) {
        customRewards.add(customReward);
    }

    /**
     * Sends only the limits that are enabled: a disabled max-per-stream leaves out max_per_stream
     * entirely. Reports follow the same codes as fetchCustomRewards, and accept(null) means the
     * reward was created.
     */
    public static void createCustomReward(CustomReward reward, Sink sink) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty()) {
            sink.report(4,"No Twitch Access Token found, cannot communicate with API.", null);
            return;
        }

        JSONObject json = new JSONObject();
        json.put("title", reward.getTitle());
        json.put("cost", reward.getCost());
        json.put("prompt", reward.getPrompt());
        // The background colour is sent only when set; a blank value leaves it to Twitch's
        // default.
        if (!reward.getBackgroundColor().isBlank())
            json.put("background_color", reward.getBackgroundColor());

        json.put("is_user_input_required", reward.getUserInputRequired());

        // Each limit is a pair: its enabled flag is always sent, and its value only when enabled.
        json.put("is_max_per_stream_enabled", reward.getMaxPerStreamSetting().getEnabled());
        if (reward.getMaxPerStreamSetting().getEnabled())
            json.put("max_per_stream", reward.getMaxPerStreamSetting().getMaxPerStream());

        json.put("is_max_per_user_per_stream_enabled", reward.getMaxPerUserPerStreamSetting().getEnabled());
        if (reward.getMaxPerUserPerStreamSetting().getEnabled())
            json.put("max_per_user_per_stream", reward.getMaxPerUserPerStreamSetting().getMaxPerUserPerStream());

        json.put("is_global_cooldown_enabled", reward.getGlobalCooldownSetting().getEnabled());
        if (reward.getGlobalCooldownSetting().getEnabled())
            json.put("global_cooldown_seconds", reward.getGlobalCooldownSetting().getGlobalCooldownSeconds());


        // The body from httpPost is returned even for error statuses, so it is parsed below either
        // way.
        String rawResponse = httpPost("https://api.twitch.tv/helix/channel_points/custom_rewards?broadcaster_id=" + getChannelId(), json.toString());

        if (rawResponse == null || rawResponse.isBlank()) {
            sink.report(3,"An empty result is received when creating a custom reward.", rawResponse);
            return;
        }

        try
        {
            JSONObject jo = new JSONObject(rawResponse);
            // A "data" key means Twitch returned the created reward; its contents are not read or
            // added to the cache here.
            if (jo.has("data")) {
                sink.accept(null);
            } else if (jo.has("error")) {
                String error = jo.optString("error", "error");
                String reason = jo.optString("message", "Unknown reason.");
                int code = jo.optInt("status");
                if (code == 400) {
                    sink.report(5,"It seems Twitch rejected the request. Usually this means you have not specified the required fields. Check the Acme Panel logs for more information. (Twitch message: " + reason + ")", jo);
                }
                else if (code == 401) {
                    sink.report(6,"It seems you have no access. Can you log out from Twitch in Acme Panel and re-authenticate? This will get you the appropiate access to create, update and delete custom rewards.", jo);
                }
                else if (code == 403) {
                    sink.report(7,"Twitch indicates that this request has failed because you are not a partner or affiliate.", jo);
                }

            } else {
                sink.report(1,"Create New Custom Reward Response does not indicate success.", jo);
            }
        }
        catch(Exception cse2)
        {
            sink.report(2,"Could not parse the result from Twitch Api when creating custom rewards.", rawResponse);
        }
    }

    /**
     * Unlike creation, every limit value is sent with its flag, and is_enabled and is_paused are
     * included; the reward is chosen by its id in the query.
     */
    public static void updateCustomReward(CustomReward reward, Sink sink) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty()) {
            sink.report(4,"No Twitch Access Token found, cannot communicate with API.", null);
            return;
        }

        JSONObject json = new JSONObject();
        json.put("title", reward.getTitle());
        json.put("cost", reward.getCost());
        json.put("prompt", reward.getPrompt());
        if (!reward.getBackgroundColor().isBlank())
            json.put("background_color", reward.getBackgroundColor());

        json.put("is_user_input_required", reward.getUserInputRequired());

        // The value is sent even when its flag is off.
        json.put("is_max_per_stream_enabled", reward.getMaxPerStreamSetting().getEnabled());
        json.put("max_per_stream", reward.getMaxPerStreamSetting().getMaxPerStream());

        json.put("is_max_per_user_per_stream_enabled", reward.getMaxPerUserPerStreamSetting().getEnabled());
        json.put("max_per_user_per_stream", reward.getMaxPerUserPerStreamSetting().getMaxPerUserPerStream());

        json.put("is_global_cooldown_enabled", reward.getGlobalCooldownSetting().getEnabled());
        json.put("global_cooldown_seconds", reward.getGlobalCooldownSetting().getGlobalCooldownSeconds());

        json.put("is_enabled", reward.getEnabled());
        json.put("is_paused", reward.getPaused());

        // The reward id goes in the query as "id", next to the broadcaster id.
        String rawResponse = httpPatch("https://api.twitch.tv/helix/channel_points/custom_rewards?broadcaster_id=" + getChannelId() + "&id=" + reward.getRewardId(), json.toString());

        if (rawResponse == null || rawResponse.isBlank()) {
            sink.report(3,"An empty result is received when updating a custom reward.", rawResponse);
            return;
        }

        try
        {
            JSONObject jo = new JSONObject(rawResponse);
            if (jo.has("data")) {
                sink.accept(null);
            } else if (jo.has("error")) {
                String error = jo.optString("error", "error");
                String reason = jo.optString("message", "Unknown reason.");
                int code = jo.optInt("status");
                if (code == 400) {
                    sink.report(5,"It seems Twitch rejected the request. Usually this means you have not specified the required fields. Check the Acme Panel logs for more information. (Twitch message: " + reason + ")", jo);
                }
                else if (code == 401) {
                    sink.report(6,"It seems you have no access. Can you log out from Twitch in Acme Panel and re-authenticate? This will get you the appropiate access to create, update and delete custom rewards.", jo);
                }
                else if (code == 403) {
                    sink.report(7,"Twitch indicates that this request has failed because you are not a partner or affiliate.", jo);
                }
                else if (code == 404) {
                    // 404 means the reward id does not exist on the channel, possibly removed
                    // outside the app.
                    sink.report(8,"Twitch indicates that this request has failed because the given id of the reward does not match a reward on Twitch.", jo);
                }
            } else {
                sink.report(1,"Update Custom Reward Response does not indicate success.", jo);
            }
        }
        catch(Exception cse2)
        {
            sink.report(2,"Could not parse the result from Twitch Api when updating this custom rewards.", rawResponse);
        }
    }

    /**
     * Success is an empty reply, which goes straight to accept(null); any JSON body is treated as
     * a failure and reported.
     */
    public static void deleteCustomReward(CustomReward reward, Sink sink) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty()) {
            sink.report(4,"No Twitch Access Token found, cannot communicate with API.", null);
            return;
        }

        // "" is passed as content, so the DELETE carries an empty string body rather than
        // noBody().
        String rawResponse = httpDelete("https://api.twitch.tv/helix/channel_points/custom_rewards?broadcaster_id=" + getChannelId() + "&id=" + reward.getRewardId(), "");

        // An empty reply, such as from a successful delete, counts as success here, unlike the
        // create and update methods, which report code 3.
        if (rawResponse == null || rawResponse.isBlank()) {
            sink.accept(null);
            return;
        }

        try
        {
            JSONObject jo = new JSONObject(rawResponse);

            // there is no 'data' struct within this response
            if (jo.has("error")) {
                String error = jo.optString("error", "error");
                String reason = jo.optString("message", "Unknown reason.");
                int code = jo.optInt("status");
                if (code == 400) {
                    sink.report(5,"It seems Twitch rejected the request.\n(Twitch message: " + reason + ")", jo);
                }
                else if (code == 401) {
                    sink.report(6,"It seems you have no access. Can you log out from Twitch in Acme Panel and re-authenticate? This will get you the appropiate access to create, update and delete custom rewards.", jo);
                }
                else if (code == 403) {
                    sink.report(7,"Twitch indicates that this request has failed because you are not a partner or affiliate.", jo);
                }
                else if (code == 404) {
                    sink.report(8,"Twitch indicates that this request has failed because the given id of the reward does not match a reward on Twitch.", jo);
                }
                else
                {
                    sink.report(9, "Unknown state. (" + "Twitch message: " + reason + ")" + " (Status: " + code + ")", jo);
                }
            } else {
                // A JSON reply without "error" is still reported as code 1, with its text in the
                // message.
                sink.report(1,"Deleting Custom Reward Response unexpected result. (Twitch message: " + jo.toString() + ")", jo);
            }
        }
        catch(Exception cse2)
        {
            sink.report(2,"Could not parse the result from Twitch Api when deleting this custom rewards.", rawResponse);
        }
    }


    /**
     * Patches a reward with caller-built JSON, so only the fields in that JSON change; reports
     * follow the same codes as updateCustomReward.
     */
    public static void updateCustomRewardById(String rewardId, String json, Sink sink) {
        if (TwitchApi.getAccessToken() == null || TwitchApi.getAccessToken().isEmpty()) {
            sink.report(4,"No Twitch Access Token found, cannot communicate with API.", null);
            return;
        }

        // The JSON is forwarded unchanged; httpPatch escapes only the URL, not the body.
        String rawResponse = httpPatch("https://api.twitch.tv/helix/channel_points/custom_rewards?broadcaster_id=" + getChannelId() + "&id=" + rewardId, json);

        if (rawResponse == null || rawResponse.isBlank()) {
            sink.report(3,"An empty result is received when updating a custom reward.", rawResponse);
            return;
        }

        try
        {
            JSONObject jo = new JSONObject(rawResponse);
            if (jo.has("data")) {
                sink.accept(null);
            } else if (jo.has("error")) {
                String reason = jo.optString("message", "Unknown reason.");
                int code = jo.optInt("status");
                if (code == 400) {
                    sink.report(5,"It seems Twitch rejected the request. (Twitch message: " + reason + ")", jo);
                }
                else if (code == 401) {
                    sink.report(6,"It seems you have no access. Can you log out from Twitch in Acme Panel and re-authenticate? This will get you the appropiate access to create, update and delete custom rewards.", jo);
                }
                else if (code == 403) {
                    sink.report(7,"Twitch indicates that this request has failed because you are not a partner or affiliate.", jo);
                }
                else if (code == 404) {
                    sink.report(8,"Twitch indicates that this request has failed because the given id of the reward does not match a reward on Twitch.", jo);
                }
            } else {
                sink.report(1,"Update Custom Reward Response does not indicate success.", jo);
            }
        }
        catch(Exception cse2)
        {
            sink.report(2,"Could not parse the result from Twitch Api when updating this custom rewards.", rawResponse);
        }
    }
}
