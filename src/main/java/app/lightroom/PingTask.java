/*
 * Timer task that sends the text TPPING through its LightroomConnection on every run.
 */
package app.lightroom;

import java.util.TimerTask;

class PingTask extends TimerTask {

  final LightroomConnection connection;


  PingTask(LightroomConnection connection) {
    this.connection = connection;
  }

  @Override
  public void run() {
    connection.send("TPPING");
  }
}
