package app.plugin;

import app.core.log.Logger;
import app.core.utilities.Pref;
import app.util.EventBusHolder;
import app.util.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Accept loop that binds the plugin registration port and starts one PluginInstance thread per
 * accepted connection. It runs until shutdown closes the socket or an unrecoverable socket error
 * occurs.
 */
public class RegistrationServer extends Thread {

	private ServerSocket serverSocket;
	private String host = "127.0.0.1";
	private int port = 12136;

	private AtomicBoolean running = new AtomicBoolean(true);

	public RegistrationServer( int port) throws IOException {
		this.port = port;
	}

	@Override
	public void run() {

		try {
			String networkIp = Pref.getInstance().getPluginNetworkIp();

			if (networkIp != null && ! networkIp.isBlank()) {
				if (networkIp.equalsIgnoreCase("self")) {
					host = NetworkInfo.getInstance().getLocalAddress();
					if (host == null || host.isBlank()) {
						Logger.getInstance().logError("Plugin System",
								"Server - creating socket error: Networked interface could not be retrieved. Using 127.0.0.1 instead.");
						host = "127.0.0.1";
					}
				} else {
					host = networkIp;
				}
			}
			// The backlog is 50 pending connections. If binding fails, serverSocket stays null and
			// the loop below retries every second.
			serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
			// A timeout of 0 makes accept block indefinitely, so the SocketTimeoutException branch
			// is not reached with this setting.
			serverSocket.setSoTimeout(0);

		} catch (UnknownHostException e) {
			Logger.getInstance().logError("Plugin System",
					"Server - creating socket error: " + host + " | " + port + " | " + e.getLocalizedMessage() + "");
		} catch (IOException e) {
			Logger.getInstance().logError("Plugin System",
					"Server - creating socket error: " + host + " | " + port + " | " + e.getLocalizedMessage() + "");
		}

		while (running.get()) {
			try {
				// Retry binding once per second while running; this covers both a failed first
				// bind and a later failure.
				if (serverSocket == null) {
					try {
						Thread.sleep(1000);
						serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
						serverSocket.setSoTimeout(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Logger.getInstance().logInfo("Plugin System",
							"(" + host + ") Waiting for request on port " + serverSocket.getLocalPort() + "...");
					Socket socket = serverSocket.accept();
					socket.setTcpNoDelay(true);

					// handleConnection only starts a thread and returns, so the next accept is not
					// held up by a slow plugin.
					handleConnection(socket);
				}

			} catch (SocketException se) {
				// Closing the socket from shutdown makes a blocked accept throw a SocketException
				// whose message contains "closed". That is the normal exit path, and it depends on
				// the message text.
				if (se.getMessage().contains("closed")) {
					break;
				} else if (se.getMessage().contains("Address already in use")) {
					Logger.getInstance().logError("Plugin System",
							"Error starting plugin communication service. Address and port already in use. Try to restart the PC.");
					break;

				}
				Logger.getInstance().logError("Plugin System", "Server - Socket exits: " + se.getMessage() + " | "
						+ se.getLocalizedMessage());

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (SocketTimeoutException ste) {
				Logger.getInstance().logError("Plugin System", "Socket timed out!");
				break;
			} catch (IOException e) {
				Logger.getInstance().logError("Plugin System", "Error: " + e.getMessage() + " | " + e.getLocalizedMessage());
				break;
			}

		}
		Logger.getInstance().logInfo("Plugin System",
				"The plugin registration communication thread has stopped. If not shutting down, please restart Touch Portal.");
		// Also reached after an error break, so the socket is closed and running is cleared on
		// every exit.
		shutdown();
	}

	private void handleConnection(Socket socket) {
		Logger.getInstance().logInfo("Plugin System", "Creating plugin instance connection on port "
				+ socket.getLocalPort() + " on " + socket.getInetAddress().getHostAddress());
		PluginInstance pi = new PluginInstance(socket);
		pi.start();

	}

	public void shutdown() {
		try {
			EventBusHolder.getBus().unregister(this);

			if (serverSocket != null) {
				// Closing first unblocks a pending accept in run, which then exits through the
				// "closed" branch.
				serverSocket.close();
			}
			running.set(false);
		} catch (IOException ioe) {
		}

	}

}
