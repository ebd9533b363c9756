/*
 * Wifi counterpart of the USB listener: the same TLS socket setup with client certificates
 * required, passing accepted sockets to ConnectionManager as WIFI. It differs in what ends it. If
 * setup failed, the thread logs, waits a second and returns, and any exception escaping accept,
 * SocketException included, stops listening. Each setup failure logs its own numbered message, and
 * a short Throttle pause follows every pass.
 */
package app.core.connection;

import app.core.log.Logger;
import app.core.utilities.Pref;
import app.util.Throttle;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * No name is passed to Thread, so this thread carries the JVM's default thread name.
 */
public class WifiConnectionListener extends Thread {
    private SSLServerSocket serverSocket;
    /**
     * Default only; run overwrites it with Pref's getPortTwo value.
     */
    private int port = 12135;

    @Override
    public void run() {
        port = Pref.getInstance().getPortTwo();
        Logger.getInstance().logInfo("MultipleConnection", "Starting service for listening for Wifi devices... (" + port + ")");

        // Setup server socket
        try {
            // Init keystores
            InputStream stream0 = getClass().getResourceAsStream("/resources/tpc_icons_test_single_file.tpi");
            // Uses a different trust-store resource from the USB listener, so the two transports
            // can accept different client certificates.
            InputStream stream1 = getClass().getResourceAsStream("/resources/tpc_icons_test_multiple_files_v4.tpi");
            serverSocket = SslServerFactory.createSslServerSocket(port, stream0, stream1, Throttle.getKeystorePassword());
            // A timeout of 0 makes accept wait with no limit.
            serverSocket.setSoTimeout(0);

            // Enforce 2-way authentication
            serverSocket.setNeedClientAuth(true);
        } catch (UnknownHostException e) {
            Logger.getInstance().logError("MultipleConnection", "FATAL ERROR (1)");
            e.printStackTrace();
        } catch (IOException e) {
            Logger.getInstance().logError("MultipleConnection", "FATAL ERROR (2)");
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Logger.getInstance().logError("MultipleConnection", "FATAL ERROR (3)");
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            Logger.getInstance().logError("MultipleConnection", "FATAL ERROR (4)");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Logger.getInstance().logError("MultipleConnection", "FATAL ERROR (5)");
            e.printStackTrace();
        } catch (CertificateException e) {
            Logger.getInstance().logError("MultipleConnection", "FATAL ERROR (6)");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Logger.getInstance().logError("MultipleConnection", "FATAL ERROR (7)");
            e.printStackTrace();
        }

        // Begin listening for connections
        while (true) {
            try {
                if (serverSocket != null) {
                    SSLSocket socket = (SSLSocket) serverSocket.accept();
                    try {
                        socket.setSendBufferSize(1024 * 1024);
                        socket.setReceiveBufferSize(1024 * 1024);
                        socket.setTcpNoDelay(true);

                        ConnectionManager.getInstance().handleIncomingSocket(socket, ConnectionTransport.WIFI);
                    } catch (Exception e) {
                        Logger.getInstance().logError("MultipleConnection", "Client setup failed");
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                } else {
                    try {
                        Logger.getInstance().logInfo("MultipleConnection", "FATAL ERROR (8)");
                        // If the sleep is interrupted, return is skipped and the loop checks the
                        // socket again after the catch.
                        Thread.sleep(1000);
                        return;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SocketException e) {
                Logger.getInstance().logError("MultipleConnection", "FATAL ERROR (9)");
                // Unlike the USB listener, a SocketException also ends this thread.
                break;
            } catch (SocketTimeoutException e) {
                Logger.getInstance().logError("MultipleConnection", "FATAL ERROR (10)");
                break;
            } catch (IOException e) {
                Logger.getInstance().logError("MultipleConnection", "FATAL ERROR (11)");
                break;
            } catch (Exception e) {
                Logger.getInstance().logError("MultipleConnection", "FATAL ERROR (12)");
                break;
            }

            // Pause between accepts; after a client setup failure has been handled, the loop also
            // continues from here.
            Throttle.sleep(1L);
        }
    }
}
