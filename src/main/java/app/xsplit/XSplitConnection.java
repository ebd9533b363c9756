/*
 * Serves one XSplit plugin client over a hand-built WebSocket link. run answers the HTTP upgrade,
 * asks for the scene list, then reads bytes until they form complete frames, decodes each with
 * decodeFrame and passes the text to handleMessage. handleMessage either posts a KeyValuePair or
 * applies JSON updates to XSplitController and the app's states. Going the other way, the Guava
 * bus subscribers turn UI events into "CODE(TP)argument" strings, and sendMessage wraps each one
 * in an unmasked text frame. The running flag is shared by the reader thread and shutdown, so the
 * bus registration taken in the constructor is released at most once.
 */
package app.xsplit;

import app.core.log.Logger;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.value.holder.CountValue;
import app.value.holder.NoiseSuppressionEvent;
import app.value.holder.KeyValuePair;
import app.value.holder.LabelValue;
import app.value.holder.MicMuteEvent;
import app.value.holder.MicVolumeEvent;
import app.value.holder.NameValue;
import app.value.holder.NoteValue;
import app.value.holder.NumberedLabel;
import app.value.holder.PushToLiveEvent;
import app.value.holder.ScenesRequestEvent;
import app.value.holder.SilenceDetectionEvent;
import app.value.holder.SpeakerMuteEvent;
import app.value.holder.SpeakerVolumeEvent;
import app.value.holder.TestEvent;
import app.value.holder.TitleValue;
import app.util.EventBusHolder;
import app.util.StateManager;

import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class XSplitConnection extends Thread
{
  /**
   * The accepted client socket. It is closed by shutdown, by either exception handler, or when an
   * empty frame is decoded.
   */
  private Socket        socket;
  /**
   * Starts true. Whichever caller first flips it with getAndSet(false), the reader thread or
   * shutdown, is the one that unregisters from the bus.
   */
  private AtomicBoolean running = new AtomicBoolean( true );
  
  public XSplitConnection( Socket socket )
  {
    System.out.println( "TouchPortal XSplit communication thread instance created..." );
    this.socket = socket;
    // Registration happens before the thread starts, so the handlers below can already write to
    // the socket while run is still in the handshake.
    EventBusHolder.getBus().register( this );
  }
  
  @Override
  public void run()
  {
    
    
    // Each pass starts over from the handshake. A pass ends only by exception or by the break
    // below; after that break the socket is closed, so getInputStream throws and the IOException
    // handler stops the loop.
    while ( running.get() )
    {
      try
      {
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        // Must come first, because the client expects the 101 upgrade reply before any frame, and
        // sendInitialRequests already writes frames.
        handshake( is, os );
        
        // Asks for the scene list straight after the upgrade, so XSplitController gets filled
        // without waiting for a UI request.
        sendInitialRequests( is, os );
        while ( true )
        {
          // A fresh buffer for each batch means frames already handled are never decoded a second
          // time.
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          
          int numberRead;
          String received = "";
          
          byte[] data = new byte[ 1024 ];
          
          // reading goes on until every frame received is complete; end of stream (-1) makes write throw and closes the connection.
          // One read may bring several frames sent close together, and each is handled in turn.
          do
          {
            numberRead = is.read( data );
            buffer.write( data, 0, numberRead );
          }
          while ( numberRead >= 1024 || ! hasCompleteFrames( buffer.toByteArray() ) );
          // Wrapping the whole batch lets each decodeFrame call move the position forward by one
          // frame.
          ByteBuffer frames = ByteBuffer.wrap( buffer.toByteArray() );
          do
          {
            received = decodeFrame( frames );
            if ( ! received.isEmpty() ) handleMessage( received );
          }
          while ( ! received.isEmpty() && frames.hasRemaining() );
          // An empty payload, such as a close frame with no body, is taken as the client leaving.
          // Any frames after it in the same batch are not decoded.
          if ( received.isEmpty() )
          {
            System.out.println( "TouchPortal XSplit communication thread instance TERMINATED..." );
            socket.close();
            break;
          }
          buffer.close();
        }
      }
      catch ( IOException e )
      {
        // getAndSet makes sure the unregistration runs only once, even when shutdown got here
        // first.
        if ( running.getAndSet( false ) ) EventBusHolder.getBus().unregister( this );
        try
        {
          socket.close();
        }
        catch ( IOException e1 )
        {
        
        }
        running.set( false );
      }
      catch ( IndexOutOfBoundsException ioobe )
      {
        // Handled like an I/O failure: unregister once, close the socket quietly and end the outer
        // loop.
        if ( running.getAndSet( false ) ) EventBusHolder.getBus().unregister( this );
        try
        {
          socket.close();
        }
        catch ( IOException e1 )
        {
        
        }
        running.set( false );
      }
    }
  }
  
  
  /**
   * Both requests are best effort. A failure is only printed, and run goes on into the read loop
   * anyway.
   */
  private void sendInitialRequests( final InputStream is, final OutputStream os )
  {
    try
    {
      sendMessage( "TP001" );  // get scenes
      sendMessage( "TP003" );
    }
    catch ( IOException ioe )
    {
      System.out.println( "Error - Could not send request for scenes list" );
    }
  }
  
  /**
   * Routes one decoded text message. If it contains "(tp)", the first two pieces of the split
   * become a KeyValuePair: "volume(tp)50" posts key volume and value 50, and any third piece is
   * dropped. A message such as "key(tp)" splits into one piece, so it falls through to JSON
   * parsing and is logged as an error.
   */
  private void handleMessage( String message )
  {
    Logger.getInstance().logInfo( "XSplit", "Incoming: " + message );
    String[] parts = message.split( "\\(tp\\)" );
    if ( parts.length > 1 )
    {
      String key = parts[ 0 ];
      String val = parts[ 1 ];
      KeyValuePair pair = new KeyValuePair( key, val );
      EventBusHolder.getBus().post( pair );
    }
    else
    {
      try
      {
        JSONObject object = new JSONObject( message );
        // getString throws when type is missing; the outer catch then only logs the problem.
        String     type   = object.getString( "type" );
        String channel = "";
        switch ( type )
        {
          // Replaces the whole scene list: the controller is cleared before scenes are added, so
          // scenes missing from this message disappear. The integration is switched on even when
          // no scenes array is present.
          case "TP950" :
            if ( object.has( "scenes" ) )
            {
              XSplitController.getInstance().clear();
              JSONArray scenes = object.getJSONArray( "scenes" );
              for ( int i = 0; i < scenes.length(); i++ )
              {
                XSplitScene scene = XSplitScene.fromJson( scenes.getJSONObject( i ) );
                XSplitController.getInstance().addScene( scene );
              }
            }
            XSplitController.enable();
            
            break;
          // A channel started. Its name is matched case-insensitively by substring, in this order,
          // and the first hit wins, so "Twitch via Restream" counts as Twitch. A name that matches
          // nothing changes no state.
          case "TP900" :
            channel = object.optString( "channel" );
            if ( channel != null && ! channel.isEmpty() )
            {
              if ( channel.toLowerCase().contains( "Local Recording".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitRecordingState.id, "Recording" );
                return;
              }
              if ( channel.toLowerCase().contains( "Twitch".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitTwitchStreamingState.id, "Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "Facebook".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitFacebookStreamingState.id, "Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "YouTube".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitYoutubeStreamingState.id, "Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "Restream".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitRestreamStreamingState.id, "Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "Periscope".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitPeriscopeStreamingState.id, "Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "YouNow".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitYouNowStreamingState.id, "Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "Ustream".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitUstreamStreamingState.id, "Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "GoodGame".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitGoodGameStreamingState.id, "Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "Custom RTMP".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitCustomRtmpStreamingState.id, "Live" );
                return;
              }
            }
            break;
          // Counterpart of TP900 for a stopped channel. It uses the same matching order and sets
          // Not Recording or Not Live.
          case "TP901" :
            channel = object.optString( "channel" );
            if ( channel != null && ! channel.isEmpty() )
            {
              if ( channel.toLowerCase().contains( "Local Recording".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitRecordingState.id, "Not Recording" );
                return;
              }
              if ( channel.toLowerCase().contains( "Twitch".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitTwitchStreamingState.id, "Not Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "Facebook".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitFacebookStreamingState.id, "Not Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "YouTube".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitYoutubeStreamingState.id, "Not Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "Restream".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitRestreamStreamingState.id, "Not Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "Periscope".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitPeriscopeStreamingState.id, "Not Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "YouNow".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitYouNowStreamingState.id, "Not Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "Ustream".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitUstreamStreamingState.id, "Not Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "GoodGame".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitGoodGameStreamingState.id, "Not Live" );
                return;
              }
              if ( channel.toLowerCase().contains( "Custom RTMP".toLowerCase() ) )
              {
                StateSystem.getInstance().setState( AppStates.xsplitCustomRtmpStreamingState.id, "Not Live" );
                return;
              }
            }
            break;
          // Stores the current scene name through StateManager, not StateSystem. optString yields
          // "" for a missing key, so a missing or empty scene leaves the state untouched.
          case "TP910" :
            String scene = object.optString( "scene" );
            if ( ! scene.isEmpty() )
            {
              StateManager.getInstance().setState( "STATE_ID_ON_XSPLIT_SCENE_CHANGED", scene );
            }
            break;
          default:
            break;
        }
      }
      catch ( Exception e )
      {
        Logger.getInstance().logError( "XSplit", "Cannot parse received message: " + e.getMessage() );
      }
    }
  }
  
  /**
   * Can be called from another thread. Closing the socket makes the blocked read in run throw,
   * which ends the reader, and getAndSet keeps the unregistration to one call whichever side gets
   * there first.
   */
  public void shutdown()
  {
    if ( running.getAndSet( false ) ) EventBusHolder.getBus().unregister( this );
    try
    {
      socket.close();
    }
    catch ( IOException ioe )
    { /* ignore */ }
  }
  
  
  /**
   * Each subscriber from here on turns one bus event into a protocol string and sends it. A send
   * failure is only logged, so the command is dropped.
   */
  @Subscribe
  public void onXsplitTestEvent( final TestEvent event )
  {
    try
    {
      sendMessage( "TP001" );  // get scenes
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send test information to client plugin" );
    }
  }
  
  
  /**
   * XSplitServer also subscribes to ScenesRequestEvent, so one request both asks the plugin for
   * scenes and checks whether any connection is alive.
   */
  @Subscribe
  public void onRequestScenes( ScenesRequestEvent event )
  {
    try
    {
      sendMessage( "TP001" );  // get scenes
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for scenes list" );
    }
  }
  
  /**
   * The NameValue text goes out as the argument of TP020.
   */
  @Subscribe
  public void onRequestXSplitSceneChangeEvent( final NameValue action )
  {
    try
    {
      sendMessage( XSplitController.wrapTp020( action.getText() ) );  // set scene
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for scenes selection" );
    }
  }
  
  @Subscribe
  public void onXSplitSetVolumeDefaultSpeakerMsg( SpeakerVolumeEvent volume )
  {
    try
    {
      sendMessage( XSplitController.wrapTp102( volume.getVolume() ) );  // set speaker volume
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for set speaker volume" );
    }
  }
  
  @Subscribe
  public void onXSplitSetVolumeDefaultMicMsg( MicVolumeEvent volume )
  {
    try
    {
      sendMessage( XSplitController.wrapTp103( volume.getVolume() ) );  // set mic volume
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for set volume mic" );
    }
  }
  
  @Subscribe
  public void onXSplitSetSilenceDetectionMsg( SilenceDetectionEvent enabled )
  {
    try
    {
      sendMessage( XSplitController.wrapTp450( enabled.isEnabled() ) );  // set silence detection
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for silence detection" );
    }
  }
  
  @Subscribe
  public void onXSplitSetNoiseSuppressionMsg( NoiseSuppressionEvent enabled )
  {
    try
    {
      sendMessage( XSplitController.wrapTp451( enabled.isEnabled() ) );  // set noise suppression
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for noise suppression" );
    }
  }
  
  
  @Subscribe
  public void onRequestXSplitSourceToggleEvent( final TitleValue action )
  {
    try
    {
      sendMessage( XSplitController.wrapTp040( action.getText() ) );  // toggle source
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for scenes selection" );
    }
  }
  
  /**
   * The count goes out as the numeric argument of TP300.
   */
  @Subscribe
  public void onSetXSplitRecordingStateMessage( final CountValue action )
  {
    try
    {
      sendMessage( XSplitController.wrapTp300( action.getCount() ) );
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for recording change: " + e.getMessage() );
    }
  }
  
  /**
   * Number 1 sends TP200 for the captioned channel, and any other number sends TP201. These are
   * the same strings the start and stop broadcast handlers below send.
   */
  @Subscribe
  public void onSetXSplitStreamingStateMessage( final NumberedLabel action )
  {
    try
    {
      if ( action.getNumber() == 1 )
      {
        sendMessage( XSplitController.wrapTp200( action.getCaption() ) );
      }
      else
      {
        sendMessage( XSplitController.wrapTp201( action.getCaption() ) );
      }
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for recording change: " + e.getMessage() );
    }
  }
  
  @Subscribe
  public void onRequestXSplitStartBroadcastEvent( final LabelValue action )
  {
    try
    {
      sendMessage( XSplitController.wrapTp200( action.getText() ) );
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send start recording action" );
    }
  }
  
  @Subscribe
  public void onRequestXSplitStopBroadcastEvent( final NoteValue action )
  {
    try
    {
      sendMessage( XSplitController.wrapTp201( action.getText() ) );
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send start recording action" );
    }
  }
  
  @Subscribe
  public void onRequestXSplitToggleSpeakerMuteEvent( final SpeakerMuteEvent action )
  {
    try
    {
      sendMessage( "TP101" );  // toggle speaker mute
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for speaker mute toggle" );
    }
  }
  
  @Subscribe
  public void onRequestXSplitToggleMicMuteEvent( final MicMuteEvent action )
  {
    try
    {
      sendMessage( "TP100" );  // toggle mic mute
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for mic mute toggle" );
    }
  }
  
  @Subscribe
  public void onXSplitPushToLiveMessage( final PushToLiveEvent action )
  {
    try
    {
      sendMessage( "TP400" );  // push to live
    }
    catch ( IOException e )
    {
      Logger.getInstance().logError( "XSplit", "Could not send request for mic mute toggle" );
    }
  }
  
  /**
   * Builds one unfragmented text frame from a header byte, a length field sized to the payload,
   * then the payload, and writes it in a single call. Lengths count encoded bytes, not characters.
   */
  public void sendMessage( String message ) throws IOException
  {
    System.out.println( "-- XSplit Send -- " + message );
    byte[] messageBytes    = message.getBytes();
    byte[] messageDataHead = new byte[ 10 ];
    // frame header: FIN + text opcode, then the payload length
    messageDataHead[ 0 ] = ( byte ) -127;
    int headerLength = 0;
    
    // Up to 125 bytes fits in the 7-bit length field of the second byte. The mask bit stays clear,
    // because frames sent from a server are unmasked.
    if ( messageBytes.length <= 125 )
    {
      messageDataHead[ 1 ] = ( byte ) messageBytes.length;
      headerLength = 2;
    }
    else if ( messageBytes.length >= 126 && messageBytes.length <= 65535 )
    {
      messageDataHead[ 1 ] = 126;
      int len = messageBytes.length;
      messageDataHead[ 2 ] = ( byte ) ( ( len >> 8 ) & ( byte ) 255 );
      messageDataHead[ 3 ] = ( byte ) ( ( len ) & ( byte ) 255 );
      headerLength = 4;
    }
    else
    {
      
      // Marker 127 is followed by an 8-byte big-endian length field.
      messageDataHead[ 1 ] = 127;
      int len = messageBytes.length;
      messageDataHead[ 2 ] = ( byte ) ( ( len >> 56 ) & ( byte ) 255 );
      messageDataHead[ 3 ] = ( byte ) ( ( len >> 48 ) & ( byte ) 255 );
      messageDataHead[ 4 ] = ( byte ) ( ( len >> 40 ) & ( byte ) 255 );
      messageDataHead[ 5 ] = ( byte ) ( ( len >> 32 ) & ( byte ) 255 );
      messageDataHead[ 6 ] = ( byte ) ( ( len >> 24 ) & ( byte ) 255 );
      messageDataHead[ 7 ] = ( byte ) ( ( len >> 16 ) & ( byte ) 255 );
      messageDataHead[ 8 ] = ( byte ) ( ( len >> 8 ) & ( byte ) 255 );
      messageDataHead[ 9 ] = ( byte ) ( ( len ) & ( byte ) 255 );
      headerLength = 10;
    }
    // Header and payload are copied into one array so the frame leaves in a single write.
    byte[] result = new byte[ headerLength + messageBytes.length ];
    int    offset = 0;
    for ( int i = 0; i < headerLength; i++ )
    {
      result[ offset ] = messageDataHead[ i ];
      offset++;
    }
    for ( int i = 0; i < messageBytes.length; i++ )
    {
      result[ offset ] = messageBytes[ i ];
      offset++;
    }
    OutputStream os = socket.getOutputStream();
    os.write( result );
    os.flush();
    System.out.println( "-- XSplit Send END -- " + message );
  }
  
  
  /**
   * Reads the HTTP upgrade request up to the blank line that ends its headers. For a GET it
   * replies 101 with Sec-WebSocket-Accept, the Base64 of the SHA-1 of the client key joined to the
   * WebSocket standard's fixed GUID. A request that does not start with GET gets no reply.
   */
  private static void handshake( InputStream is, OutputStream os ) throws UnsupportedEncodingException
  {
    String data = new Scanner( is, "UTF-8" ).useDelimiter( "\\r\\n\\r\\n" ).next();
    Matcher      get   = Pattern.compile( "^GET" ).matcher( data );
    
    if ( get.find() )
    {
      // The capture stops before the carriage return, because '.' does not match line terminators,
      // so the key is taken without a trailing CR.
      Matcher match = Pattern.compile( "Sec-WebSocket-Key: (.*)" ).matcher( data );
      match.find();
      byte[] response = null;
      try
      {
        response = ( "HTTP/1.1 101 Switching Protocols\r\n"
                     + "Connection: Upgrade\r\n"
                     + "Upgrade: websocket\r\n"
                     + "Sec-WebSocket-Accept: "
                     + Base64.getEncoder().encodeToString( MessageDigest.getInstance( "SHA-1" ).digest( ( match.group( 1 ) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11" ).getBytes( "UTF-8" ) ) )
                     + "\r\n\r\n" ).getBytes( "UTF-8" );
      }
      catch ( NoSuchAlgorithmException e )
      {
        e.printStackTrace();
      }
      try
      {
        os.write( response, 0, response.length );
      }
      catch ( IOException e )
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Walks the buffered bytes frame by frame using only the headers. It returns true only when the
   * data ends exactly on a frame boundary, so a partial header or payload at the end makes the
   * caller keep reading. Example: 0x81 0x85, a 4-byte mask and 5 payload bytes give size 5, head 6
   * and len 5, so pos moves to 11; with only 10 bytes present the check fails. An empty array
   * counts as complete.
   */
  private static boolean hasCompleteFrames( byte[] bytes )
  {
    int pos = 0;
    while ( pos < bytes.length )
    {
      if ( bytes.length - pos < 2 ) return false;
      int size = bytes[ pos + 1 ] & 0x7f;
      // Header length is 2 fixed bytes, plus 4 when the mask bit is set, plus 2 or 8 when size 126
      // or 127 signals an extended length.
      int head = 2 + ( ( bytes[ pos + 1 ] & 0x80 ) != 0 ? 4 : 0 ) + ( size == 126 ? 2 : size == 127 ? 8 : 0 );
      if ( bytes.length - pos < head ) return false;
      // Masking the 16-bit length with 0xFFFF keeps a value like 40000 positive instead of reading
      // it as a negative short.
      long len = size == 126 ? ( ByteBuffer.wrap( bytes, pos + 2, 2 ).getShort() & 0xFFFF )
                 : size == 127 ? ByteBuffer.wrap( bytes, pos + 2, 8 ).getLong() : size;
      if ( bytes.length - pos - head < len ) return false;
      pos += head + len;
    }
    return true;
  }
  
  /**
   * Decodes the frame at the buffer's current position and leaves the position just after it, so
   * repeated calls walk through a batch. It returns the payload as UTF-8 text whatever the opcode.
   */
  public String decodeFrame( ByteBuffer buffer )
  {
    byte b1 = buffer.get(), b2 = buffer.get();
    
    boolean fin = ( b1 & 0x80 ) != 0;
    boolean rsv1 = ( b1 & 0x40 ) != 0, rsv2 = ( b1 & 0x20 ) != 0, rsv3 = ( b1 & 0x10 ) != 0;
    
    byte opcode = ( byte ) ( b1 & 0x0f );
    
    boolean mask = ( b2 & 0x80 ) != 0;
    byte    size = ( byte ) ( b2 & 0x7f );
    
    int payloadLength = 0;
    
    // The leading zero byte keeps BigInteger's value positive: c3 0x01 and c4 0x2C give 300.
    if ( size == 0x7E )
    { // two bytes extended payload length
      byte c3 = buffer.get() , c4 = buffer.get();
      byte[] payLoadLengthinbytes = new byte[]{ 0, c3, c4 };
      payloadLength = ( new BigInteger( payLoadLengthinbytes ) ).intValue();
    }
    else if ( size == 0x7F )
    { // eight bytes extended payload length
      payloadLength = ( int ) buffer.getLong();
    }
    else
    { // short payload length
      payloadLength = size;
    }
    
    byte[] maskingKey = null;
    
    // Client frames carry a 4-byte key. Each payload byte is XORed with key byte i % 4, so payload
    // byte 5 uses key byte 1.
    if ( mask )
    { // masking
      maskingKey = new byte[ 4 ];
      buffer.get( maskingKey, 0, 4 );
    }
    // By this point hasCompleteFrames has checked that the batch holds this many payload bytes.
    byte[] buf = new byte[ payloadLength ];
    buffer.get( buf, 0, payloadLength );
    if ( mask )
    {
      for ( int i = 0; i < buf.length; i++ )
      {
        buf[ i ] ^= maskingKey[ i % 4 ];
      }
    }
    Charset charset = Charset.forName( "UTF-8" );
    return new String( buf, charset );
  }
  
  /**
   * XSplitServer reads this to decide whether any connection is still alive.
   */
  public boolean isRunning()
  {
    return running.get();
  }
}
