/*
 * Keeps the scene list received from the XSplit plugin and the integration's enabled flag. It also
 * builds outgoing command strings and posts volume and audio-setting events. XSplitConnection
 * fills the singleton by calling clear and then addScene for each scene, and sends the wrapTp
 * strings; the post methods reach the plugin through XSplitConnection's bus handlers.
 */
package app.xsplit;

import app.core.variables.DynamicVariable;
import app.core.variables.Group;
import app.core.variables.StateRegistry;
import app.core.state.AppStates;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.value.holder.MicVolumeEvent;
import app.value.holder.NoiseSuppressionEvent;
import app.value.holder.SilenceDetectionEvent;
import app.value.holder.SpeakerVolumeEvent;
import app.util.EventBusHolder;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class XSplitController
{
  private static XSplitController instance;
  private ArrayList<XSplitScene>  scenes     = new ArrayList<>();
  /**
   * Kept parallel to scenes, because addScene and clear always update both lists; index i in each
   * refers to the same scene.
   */
  private ArrayList<String>       sceneNames = new ArrayList<>();
  
  /**
   * Starts from the saved preference when the class loads. enable switches it on for the session
   * and saves it.
   */
  public static AtomicBoolean enabled = new AtomicBoolean(Pref.getInstance().isXsplitEnabled());
  
  /**
   * Double-checked creation: the lock is taken only while no instance exists, so later calls
   * return without synchronizing.
   */
  public static XSplitController getInstance()
  {
    if ( instance == null )
    {
      synchronized ( XSplitController.class )
      {
        if ( instance == null )
        {
          instance = new XSplitController();
        }
      }
    }
    return instance;
  }
  
  private XSplitController()
  {
  
  }
  
  // Protocol Messages
  
  public static final String wrapTp020( String sceneId )
  {
    return "TP020(TP)" + sceneId;
  }
  
  public static final String wrapTp040( String sceneId )
  {
    return "TP040(TP)" + sceneId;
  }
  
  public static String wrapTp200( final String profile )
  {
    return "TP200(TP)" + profile;
  }
  
  public static String wrapTp201( final String profile )
  {
    return "TP201(TP)" + profile;
  }
  
  public static String wrapTp300( final int profile )
  {
    return "TP300(TP)" + profile;
  }
  
  public static String wrapTp102( final int volume )
  {
    return "TP102(TP)" + volume;
  }
  
  public static String wrapTp103( final int volume )
  {
    return "TP103(TP)" + volume;
  }
  
  /**
   * Booleans are sent as 1 or 0, so wrapTp450(true) gives "TP450(TP)1".
   */
  public static String wrapTp450( final boolean state )
  {
    return "TP450(TP)" + ( state ? 1 : 0 );
  }
  
  public static String wrapTp451( final boolean state )
  {
    return "TP451(TP)" + ( state ? 1 : 0 );
  }
  
  public static boolean isEnabled()
  {
    return enabled.get();
  }
  
  /**
   * Writes the preference only on the change from false to true, so repeated scene lists do not
   * rewrite it.
   */
  public static void enable()
  {
    if ( !enabled.get() )
    {
      enabled.set( true );
      Pref.getInstance().setXsplitEnabled( true );
    }
  }
  
  public void clear()
  {
    scenes.clear();
    sceneNames.clear();
  }
  
  public void addScene( final XSplitScene scene )
  {
    scenes.add( scene );
    sceneNames.add( scene.getName() );
  }
  
  /**
   * Returns the live list rather than a copy, so callers see later clears and additions.
   */
  public ArrayList<XSplitScene> getScenes()
  {
    return scenes;
  }
  
  /**
   * Returns the first scene whose name matches ignoring case, or null when none does.
   */
  public XSplitScene findScene( String name )
  {
    if ( scenes != null )
    {
      for ( XSplitScene s : scenes )
      {
        if ( s.getName().equalsIgnoreCase( name ) )
        {
          return s;
        }
      }
      return null;
    }
    return null;
  }
  
  public ArrayList<String> getSceneNames()
  {
    return sceneNames;
  }
  
  
  /**
   * These posts are picked up by the matching XSplitConnection subscribers, which send TP102,
   * TP103, TP450 or TP451 with the value.
   */
  public void postSpeakerVolume( int volume )
  {
    EventBusHolder.getBus().post( new SpeakerVolumeEvent( volume ) );
  }
  
  public void postMicVolume( int volume )
  {
    EventBusHolder.getBus().post( new MicVolumeEvent( volume ) );
  }
  
  public void postSilenceDetection( boolean state )
  {
    EventBusHolder.getBus().post( new SilenceDetectionEvent( state ) );
  }
  
  public void postNoiseSuppression( boolean state )
  {
    EventBusHolder.getBus().post( new NoiseSuppressionEvent( state ) );
  }
  
  /**
   * Groups the recording state and the nine streaming-channel states, the same ones handleMessage
   * sets, under one XSplit category in the state registry.
   */
  public static void registerActions()
  {
    Group categoryGroup = new Group( Messages.getMessage( "ActionCat.xsplit" ) );
    categoryGroup.addItem( DynamicVariable.fromRecord( AppStates.xsplitRecordingState ) );
    categoryGroup.addItem( DynamicVariable.fromRecord( AppStates.xsplitTwitchStreamingState ) );
    categoryGroup.addItem( DynamicVariable.fromRecord( AppStates.xsplitYoutubeStreamingState ) );
    categoryGroup.addItem( DynamicVariable.fromRecord( AppStates.xsplitRestreamStreamingState ) );
    categoryGroup.addItem( DynamicVariable.fromRecord( AppStates.xsplitFacebookStreamingState ) );
    categoryGroup.addItem( DynamicVariable.fromRecord( AppStates.xsplitGoodGameStreamingState ) );
    categoryGroup.addItem( DynamicVariable.fromRecord( AppStates.xsplitPeriscopeStreamingState ) );
    categoryGroup.addItem( DynamicVariable.fromRecord( AppStates.xsplitUstreamStreamingState ) );
    categoryGroup.addItem( DynamicVariable.fromRecord( AppStates.xsplitYouNowStreamingState ) );
    categoryGroup.addItem( DynamicVariable.fromRecord( AppStates.xsplitCustomRtmpStreamingState ) );
    StateRegistry.getInstance().registerRootGroup( categoryGroup );
  }
}
