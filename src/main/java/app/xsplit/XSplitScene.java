/*
 * Models one scene with its id, name and list of SceneSource entries. A scene is built from the
 * plugin's JSON in fromJson or from a separator-joined string, and can be updated from JSON
 * written by toJson. toJson and updateFromJson share the ID, NAME and SOURCES keys, with each
 * source stored as its serialize string, so a scene can be saved and restored.
 */
package app.xsplit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XSplitScene
{
  private String                    id;
  private String                    name;
  private ArrayList<SceneSource> sources = new ArrayList<>();
  
  public XSplitScene( String id, String name )
  {
    this.id = id;
    this.name = name;
  }
  
  /**
   * The format is name(tp1)id(tp1)sources, with sources joined by (tp3).
   * "Main(tp1)7(tp1)Cam(tp4)3(tp3)Mic(tp4)4" gives scene Main, id 7, and sources Cam and Mic.
   * Parts that are missing keep the defaults "scene" and "-1".
   */
  public XSplitScene( String value )
  {
    this.name = "scene";
    this.id = "-1";
    sources.clear();
    if ( ! value.isEmpty() )
    {
      String[] parts = value.split( "\\(tp1\\)" );
      if ( parts.length > 0 )
      {
        name = parts[ 0 ];
        if ( parts.length > 1 )
          id = parts[ 1 ];
        if ( parts.length > 2 )
        {
          String src = parts[ 2 ];
          if ( ! src.trim().isEmpty() )
          {
            String[] p2 = src.split( "\\(tp3\\)" );
            for ( String pp : p2 )
            {
              SceneSource s = new SceneSource( pp );
              sources.add( s );
            }
          }
        }
      }
    }
  }
  
  /**
   * A missing id or name falls back to "-1" or "Unknown Scene". Sources are appended in array
   * order.
   */
  public static XSplitScene fromJson( JSONObject scene )
  {
    XSplitScene newScene = new XSplitScene(
      scene.optString( "id", "-1" ),
      scene.optString( "name", "Unknown Scene" )
    );
    if ( scene.has( "sources" ) )
    {
      JSONArray sources = scene.getJSONArray( "sources" );
      for ( int i = 0; i < sources.length(); i++ )
      {
        JSONObject source = sources.getJSONObject( i );
        newScene.addSource( SceneSource.fromJson( source ) );
      }
    }
    return newScene;
  }
  
  private void addSource( SceneSource source )
  {
    sources.add( source );
  }
  
  
  @Override
  public String toString()
  {
    return this.name;
  }
  
  public String toJson(){
    JSONObject scene = new JSONObject();
    scene.put("ID", this.id);
    scene.put("NAME", this.name);
    scene.put("SOURCES", sourcesToJson() );
    return scene.toString();
  }

  private JSONArray sourcesToJson()
  {
    JSONArray array = new JSONArray();
    for ( SceneSource src : sources )
    {
      array.put(src.serialize());
    }
    return array;
  }

  /**
   * Only keys that are present get applied, and SOURCES replaces the whole list. If parsing fails
   * partway, the exception is swallowed and any fields set before the failure stay changed.
   */
  public void updateFromJson( String json )
  {
    try
    {
      JSONObject data = new JSONObject(json);
      if(data.has("ID")){
        this.id = data.getString("ID");
      }
      if(data.has("NAME")){
        this.name = data.getString("NAME");
      }
      if(data.has("SOURCES")){
        this.sources.clear();
        for(Object srcId : data.getJSONArray("SOURCES")){
          SceneSource src = new SceneSource((String) srcId);
          this.sources.add(src);
        }
      }
    }
    catch ( JSONException e )
    {
      // ignore
    }
  }
  
  public String getId()
  {
    return id;
  }
  
  /**
   * Matches ids ignoring case and returns the first hit, or null.
   */
  public SceneSource findSource( String byId )
  {
    for ( SceneSource s : sources )
    {
      if ( s.getId().equalsIgnoreCase( byId ) )
      {
        return s;
      }
    }
    return null;
  }
  
  public String getName()
  {
    return name;
  }
  
  public ArrayList<SceneSource> getSources()
  {
    return sources;
  }
}
