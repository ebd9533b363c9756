/*
 * Answers a device that connects with the older single-line protocol. One line is read from the
 * socket. A line holding a quoted restore key brings the desktop window back and queues files for
 * import. Any other line gets a blank page carrying a version warning, written back on the same
 * socket, which is then closed. A notification is posted, and the same text is sent again over a
 * new connection to the device's address on the second configured port.
 */
package app.core.actions2;

import app.core.association.FileImportManager;
import app.core.log.Logger;
import app.core.model3.RestoreStageMessage;
import app.core.model4.Page;
import app.core.notification.Notification;
import app.core.notification.NotificationManager;
import app.core.utilities.Pref;
import app.util.EventBusHolder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javafx.application.Platform;

import org.json.JSONArray;
import org.json.JSONObject;

public class LegacySocketThread extends Thread{

    private Socket socket;

    public LegacySocketThread(Socket socket){
        this.socket = socket;
    }

    @Override
    public void run() {
        if(socket != null) {
            //device wants to connect
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                // Only the first line is read; anything after it is ignored.
                String str = br.readLine();
                Logger.getInstance().logError("System", "Deprecated Communication received: "+str);
                if(socket != null) {
                    Logger.getInstance().logError("System", "Deprecated Communication info: " + socket.getInetAddress().getHostAddress() + " (" + socket.getPort() + ") (" + socket.getLocalPort() + ")");
                }
                // This is a plain substring test, so the quoted word anywhere in the line, as key
                // or value, takes the restore path.
                if(str.contains("\"restore\"")){
                    restoreSession(str, socket);
                }else {

                    JSONObject pageObj = buildPageResponse();

                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());

                    String transmission = "ufp=" + pageObj.toString();

                    // getBytes() with no argument encodes in the platform default charset. The
                    // second send below uses UTF-8 and adds a line end.
                    out.write(transmission.getBytes());
                    out.flush();

                    // The address is taken before close so the reply connection can still be
                    // opened to it.
                    InetAddress address = socket.getInetAddress();

                    socket.close();

                    sendVersionNotice();

                    // The same "ufp=" text goes out a second time, on the port from
                    // Pref.getPortTwo.
                    Socket replySocket = new Socket(address, Pref.getInstance().getPortTwo());
                    replySocket.setTcpNoDelay(true);
                    OutputStream os = replySocket.getOutputStream();
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    pw.println(transmission.toString());
                    pw.flush();
                    pw.close();
                    os.close();
                    replySocket.close();

                }
            } catch (IOException e) {
                Logger.getInstance().logError("Communication", "Error (2) - "+e.getLocalizedMessage());
            }
        }else{
            Logger.getInstance().logError("Communication", "No valid socket. Thread is closing.");
        }
    }

    /**
     * Builds a blank Page with the version warning applied. Its exported JSON is stored as a
     * string under COMMUNICATION_RESULT_PAGE, so the page is nested as text inside the outer
     * object, next to pageReset set to 0.
     */
    private JSONObject buildPageResponse(){
        //connection OK, proceed to send basic page
        Page pageObj = new Page();
        pageObj.applyVersionWarning();
        JSONObject response = new JSONObject();
        response.put("COMMUNICATION_RESULT_PAGE", pageObj.toExportJson().toString());
        response.put("pageReset", 0);
        return response;
    }

    private void sendVersionNotice(){
        Date now = new Date();
        Notification n = new Notification();
        // Date.getDay gives the day of the week, 0 to 6, so this id suffix repeats every seven
        // days.
        n.setId("OLD_VERSION_CONNECTION_"+now.getDay());
        n.setTitle("Device App version too low");
        n.setMessage("You are trying to connect a device that is running an old version of the Panelboard mobile app. Connection cannot be made. Please update the mobile device to the latest version. ");
        n.setDateCreated(now);
        n.setDateLastUpdated(now);
        n.setLevel(2);
        n.setRead(false);
        n.setPinnedToTop(false);
        n.setSource("TP");

        NotificationManager.getInstance().addNotification(n);
    }

    /**
     * The restore event is posted first, file paths are registered next, and the reply is written
     * last. A request that is not valid JSON is logged, and the restore still replies.
     */
    private static void restoreSession(String request, Socket socket){
        //Send the event required to show the app
        Logger.getInstance().logInfo("System", "Restore visibility of stages event send...");
        EventBusHolder.getBus().post(new RestoreStageMessage());
        try {
            Logger.getInstance().logInfo("System", "Restore INF1: "+request);
            JSONObject params = new JSONObject(request);

            if(params != null){
                JSONArray importFiles = params.optJSONArray("fileAssociations");
                if(importFiles != null && importFiles.length() > 0){
                    Logger.getInstance().logInfo("System", "Restore INF1: has files");
                    for(int i = 0; i < importFiles.length(); i++){
                        JSONObject file = importFiles.getJSONObject(i);
                        // An entry without a file key registers an empty path; the result is only
                        // logged.
                        boolean result = FileImportManager.getInstance().registerFile(file.optString("file", ""));
                        if(result){
                            Logger.getInstance().logInfo("System", "Restore INF1: found & processed -> "+file.optString("file", ""));
                        }else{
                            Logger.getInstance().logInfo("System", "Restore INF1: found & FAILED -> "+file.optString("file", ""));
                        }
                    }
                }
            }
        }catch(Exception e){
            Logger.getInstance().logError("System", "Could not load file. Error: "+e.getMessage());
        }

        // runLater queues the import on the JavaFX thread, so the reply below can reach the device
        // before the import popup opens. Only the first association is imported here.
        Platform.runLater(()->{
            if(FileImportManager.getInstance().getAssociations().size() > 0){
                Logger.getInstance().logInfo("System", "Restore INF1: Show import file popup...");
                FileImportManager.getInstance().importFirstAssociation();
            }else{
                Logger.getInstance().logInfo("System", "Restore INF1: no files need to be imported...");
            }
        });

        JSONObject resultObj = new JSONObject();
        resultObj.put("result", "restored");

        //Respond to legacy command
        try {
            DataOutputStream reply = new DataOutputStream(socket.getOutputStream());
            reply.write(resultObj.toString().getBytes());
            reply.flush();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
