/*
 * Listens on the USB port for TLS connections that must present a client certificate, and passes
 * each accepted socket to ConnectionManager tagged as USB. run builds the server socket once and
 * then accepts in a loop on this thread. If setup failed, the thread never exits: it logs and
 * sleeps one second per pass. A SocketException resumes accepting; any other exception from the
 * accept loop ends the thread.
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

public class UsbConnectionListener extends Thread {
    private SSLServerSocket serverSocket;
    private String label = Throttle.getLabel();
    /**
     * Default only; run replaces it with the USB port from Pref before the socket is created.
     */
    private int port = 13145;

    public UsbConnectionListener() {
        super("MultiConnectionManagerThreadUsb");
    }

    @Override
    public void run() {
        port = Pref.getInstance().getPortUsb();
        Logger.getInstance().logInfo("MultipleConnection", "Starting service for listening for USB devices... (" + port + ")");

        // Setup server socket
        try {
            // Init keystores
            InputStream stream0 = getClass().getResourceAsStream("/resources/tpc_icons_test_single_file.tpi");
            // Matching SslServerFactory's parameter order, stream0 becomes the JKS identity
            // keystore and stream1 the extra trust store.
            InputStream stream1 = getClass().getResourceAsStream("/resources/tpc_icons_test_multiple_files_v2.tpi");
            serverSocket = SslServerFactory.createSslServerSocket(port, stream0, stream1, Throttle.getKeystorePassword());
            // A timeout of 0 makes accept block with no limit, so timeouts do not reach the
            // SocketTimeoutException handler below.
            serverSocket.setSoTimeout(0);

            // Enforce 2-way authentication
            serverSocket.setNeedClientAuth(true);
        } catch (UnknownHostException e) {
            // Setup failures are only logged; serverSocket then stays null, and the accept loop
            // waits instead of exiting.
            Logger.getInstance().logError("MultipleConnection", "Could not create an incoming server for multiple connections (1): " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.getInstance().logError("MultipleConnection", "Could not create an incoming server for multiple connections (2): " + e.getMessage());
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // Begin listening for connections
        while (true) {
            try {
                // Runs until an exception escapes it; the outer loop then uses the exception type
                // to decide whether to resume.
                while (true) {
                    if (serverSocket != null) {
                        SSLSocket socket = (SSLSocket) serverSocket.accept();
                        try {
                            // 1 MiB send and receive buffers and TCP_NODELAY are set before the
                            // socket is handed over, so the connection starts with them.
                            socket.setSendBufferSize(1024 * 1024);
                            socket.setReceiveBufferSize(1024 * 1024);
                            socket.setTcpNoDelay(true);

                            // The first call to getInstance also loads the saved default pages.
                            ConnectionManager.getInstance().handleIncomingSocket(socket, ConnectionTransport.USB);
                        } catch (Exception e) {
                            // Any failure in setup or registration closes this socket, and the
                            // loop moves on to the next accept.
                            Logger.getInstance().logError("MultipleConnection", "Client setup failed");
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    } else {
                        try {
                            // With no server socket, this repeats every second for the life of the
                            // thread.
                            Logger.getInstance().logInfo("MultipleConnection", "Server is null... 11137 | " + label + " |");
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (SocketException e) {
                Logger.getInstance().logError("MultipleConnection", "Server - Socket exits: " + e.getMessage() + " | " + e.getLocalizedMessage());
                // continue resumes accepting on the same server socket.
                continue;
            } catch (SocketTimeoutException e) {
                Logger.getInstance().logError("MultipleConnection", "Socket timed out!");
            } catch (IOException e) {
                Logger.getInstance().logError("MultipleConnection", "Error: " + e.getMessage() + " | " + e.getLocalizedMessage());
            } catch (Exception e) {
                Logger.getInstance().logError("MultipleConnection", "Server running error: 11137 | " + label + " | " + e.getMessage());
            }
            
            // Reached after any exception other than SocketException, ending the thread and USB
            // listening.
            break;
        }
    }
}
