/*
 * Holds one scene source's id and display name, built either from a JSON object or from the
 * name(tp4)id string that serialize produces, so a source can round-trip through the JSON that
 * XSplitScene writes.
 */
package app.xsplit;

import org.json.JSONObject;

public class SceneSource
{
  private String id;
  private String name;
  
  public SceneSource(String id, String name){
    this.id = id;
    this.name = name;
  }
  
  /**
   * Reverses serialize: "Cam(tp4)3" gives name Cam and id 3. Text with no separator becomes the
   * name and keeps id "-1", and an empty string keeps both defaults.
   */
  public SceneSource(String value){
    this.name = "source";
    this.id = "-1";
    if(!value.isEmpty()){
      String[] parts = value.split("\\(tp4\\)");
      if(parts.length > 0){
        this.name = parts[0];
        if(parts.length > 1)
          this.id = parts[1];
      }
    }
  }
  
  public static SceneSource fromJson( JSONObject source )
  {
    SceneSource newSource = new SceneSource(
      source.optString( "id", "-1" ),
      source.optString( "name", "Unknown Sources" )
    );
    return newSource;
  }
  
  
  @Override
  public String toString(){
    return this.name;
  }
  
  public String serialize(){
    return this.name + "(tp4)" + this.id;
  }
  
  
  public String getName()
  {
    return name;
  }
  
  public String getId()
  {
    return id;
  }
}
