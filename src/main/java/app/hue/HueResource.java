/*
 * Describes one bridge resource (a light, room or zone) by id, display name, the type the bridge
 * reported and a numeric kind code. typeLabel and typeCode convert between those codes and the
 * localized labels that BridgeManager.typeOptions also uses. compareTo gives the case-insensitive
 * name order used to sort a bridge's lists.
 */
package app.hue;

import app.frames.Messages;
import app.util.ThreadUtils;

public class HueResource implements Comparable {
    private String bridgeId = "";

    /**
     * Internal Philips ID
     */
    public String id;

    /**
     * Displayed name in the UI
     **/
    public String name;

    /**
     * Type as reported by the bridge
     */
    public String type;

    /**
     * 1 is Light, 2 is Room, 3 is Zone
     */
    public int kind;

    private String iconName = "classicbulb";

    public HueResource(String id, String name, String type, int kind) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.kind = kind;
    }

    public HueResource() {
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Only this constructor sets bridgeId; the others leave it "".
     */
    public HueResource(String bridgeId, String id, String name, String type, int kind) {
        this.bridgeId = bridgeId;
        this.id = id;
        this.name = name;
        this.type = type;
        this.kind = kind;
    }

    public static String typeLabel(int kind) {
        if (kind == 1) {
            return Messages.getMessage("Option.Hue_type_light");
        }
        if (kind == 2) {
            return Messages.getMessage("Option.Hue_type_room");
        }
        if (kind == 3) {
            return Messages.getMessage("Option.Hue_type_zone");
        }
        // Codes other than 1, 2 and 3 give an empty label.
        return "";
    }

    public static int typeCode(String label) {
        if (label.equalsIgnoreCase(Messages.getMessage("Option.Hue_type_light"))) {
            return 1;
        }
        if (label.equalsIgnoreCase(Messages.getMessage("Option.Hue_type_room"))) {
            return 2;
        }
        if (label.equalsIgnoreCase(Messages.getMessage("Option.Hue_type_zone"))) {
            return 3;
        }
        // An unknown label falls back to 1, so it reads as a light. Known labels round-trip:
        // typeCode(typeLabel(2)) returns 2.
        return 1;
    }

    public int compareByName(HueResource resourceB){
        //Sort by name, ignoring case
        String aText="",bText="";
        if(ThreadUtils.isEmpty(this.name) || ThreadUtils.isEmpty(resourceB.name)){
            // When ThreadUtils.isEmpty reports either name, the two compare equal, so such entries
            // get no defined place in a sort.
            return 0;
        }else{
            aText=this.name.toLowerCase();
            bText=resourceB.name.toLowerCase();
        }
        return aText.compareTo(bText);
    }

    /**
     * This is used when sorting
     */
    @Override
    public int compareTo(Object o) {
        // Because the Comparable is raw, any argument is cast here, and a non-HueResource throws
        // ClassCastException.
        HueResource ob = (HueResource) o;

        return compareByName(ob);
    }
}
