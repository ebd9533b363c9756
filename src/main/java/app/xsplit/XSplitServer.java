/*
 * Listens on the port from preferences and starts an XSplitConnection thread for each accepted
 * client, keeping every one in a list. When scenes are requested it posts ConnectionLostEvent if
 * no connection is running, and stopServer shuts everything down.
 */
package app.xsplit;

import app.core.utilities.Pref;
import app.value.holder.ConnectionLostEvent;
import app.value.holder.ScenesRequestEvent;
import app.util.EventBusHolder;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class XSplitServer extends Thread
{
  private AtomicBoolean running = new AtomicBoolean(true);
  private int port;
  private ServerSocket serverSocket;
  private ArrayList<XSplitConnection> connections = new ArrayList<>();
  private Socket clientSocket;

  public XSplitServer(){
    port = Pref.getInstance().getXsplitPort();
    EventBusHolder.getBus().register(this);
  }

  @Override
  public void run(){
    try
    {
      serverSocket = new ServerSocket( port );
    
      while ( running.get() )
      {
        // accept blocks here. When stopServer closes the server socket, accept throws and the
        // catch below ends the thread.
        clientSocket = serverSocket.accept();
        XSplitConnection connection = new XSplitConnection(clientSocket);
        connections.add(connection);
        connection.start();
      }
    }
    catch ( IOException e )
    {
      running.set( false );
      return;
    }
  }
  
  @Subscribe
  public void onRequestXSplitScenes( ScenesRequestEvent event ){
    updateConnectionStatus();
  }
  
  private void updateConnectionStatus()
  {
    // An empty list also counts as all dead, so a request made before any client connects reports
    // a lost connection.
    boolean allDead = true;
    for(XSplitConnection connection : connections){
      if(connection.isRunning()){
        allDead = false;
      }
    }
  
    if(allDead){
      EventBusHolder.getBus().post(new ConnectionLostEvent());
    }
  }

  /**
   * Closing the server socket unblocks accept. The catch-all around clientSocket also covers the
   * case where no client ever connected and the field is still null.
   */
  public void stopServer()
  {
    EventBusHolder.getBus().unregister( this );
    for(XSplitConnection connection:connections){
      connection.shutdown();
      connection.interrupt();
    }
    if(serverSocket != null)
    {
      try
      {
        serverSocket.close();
        serverSocket = null;
      }
      catch ( IOException e )
      {
        // ignore
      }
    }
    try{
      clientSocket.close();
      clientSocket = null;
    }catch(Exception ignore){}
    running.set(false);
  }
}
