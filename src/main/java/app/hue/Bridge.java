/*
 * Holds one bridge's address and user name plus the lights, rooms, zones and scenes loaded from
 * it. The address and user round-trip through a single "ip*user" string: parseBridge reads it and
 * toString writes it back in the same form. The resource lists start empty in the constructor and
 * are only appended to. The getters hand out the live lists, so a caller that sorts them sorts the
 * bridge's own copy.
 */
package app.hue;

import java.util.ArrayList;

public class Bridge
{
    private String ip;
    private String user;

    //Store bridge resources here, lights, groups, (zones/rooms), scenes.
    private ArrayList<HueResource> lights;
    private ArrayList<HueResource> rooms;
    private ArrayList<HueResource> zones;
    private ArrayList<Scene2> scenes;

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public Bridge(){
        lights = new ArrayList<HueResource>();
        rooms = new ArrayList<HueResource>();
        zones = new ArrayList<HueResource>();
        scenes=new ArrayList<Scene2>();
    }

    public static Bridge parseBridge(String rawBridgeStringValue){
        Bridge b=new Bridge();
        // Split drops trailing empty parts. "a*b" gives ip "a" and user "b", but "a*" yields one
        // part and "a*b*c" yields three, so both return null.
        String[] array=rawBridgeStringValue.split("\\*");
        if(array.length==2){
            b.setIp(array[0]);
            b.setUser(array[1]);
            return b;
        }
        return null;
    }

    @Override
    public String toString(){
        return ip+"*"+user;
    }

    public void addLight(HueResource light){
        lights.add(light);
    }

    public void addRoom(HueResource room){
        rooms.add(room);
    }

    public void addZone(HueResource zone){
        zones.add(zone);
    }

    public ArrayList<HueResource> getLights(){
        return lights;
    }

    public ArrayList<HueResource> getRooms(){
        return rooms;
    }

    public ArrayList<HueResource> getZones(){
        return zones;
    }

    public void addScene(Scene2 s){
        scenes.add(s);
    }

    public ArrayList<Scene2> getScenes(){
        return scenes;
    }

    public ArrayList<Scene2> getScenesInGroup(String id){
        ArrayList<Scene2> out=new ArrayList<Scene2>();
        for(Scene2 o:scenes){
            // Group ids match ignoring case; an id no scene carries gives an empty list.
            if(o.getGroupId().equalsIgnoreCase(id)){
                out.add(o);
            }
        }
        return out;
    }
}
