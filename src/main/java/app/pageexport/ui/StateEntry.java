package app.pageexport.ui;

/**
 * One value renamed during a page import because a value with the same id already existed: its
 * placeholder, id and pretty name before and after, used to rewrite the imported pages and flows.
 */
public class StateEntry {

    private String oldPlaceholder = "";
    private String newPlaceholder = "";
    private String originalId = "";
    private String newId = "";
    private String originalName = "";
    private String newName = "";

    public void addPlaceholder(String oldPlaceholder, String newPlaceholder) {
        this.oldPlaceholder = oldPlaceholder;
        this.newPlaceholder = newPlaceholder;
    }

    public void addStateId(String originalId, String newId) {
        this.originalId = originalId;
        this.newId = newId;
    }

    public void addPrettyName(String originalName, String newName) {
        this.originalName = originalName;
        this.newName = newName;
    }

    /** The old placeholder text. */
    public String getOld() {
        return oldPlaceholder;
    }

    /** The new placeholder text. */
    public String getNew() {
        return newPlaceholder;
    }

    public String getOriginalId() {
        return originalId;
    }

    public String getNewId() {
        return newId;
    }

    public String getNewName() {
        return newName;
    }

    /** The new id. */
    public String getId() {
        return newId;
    }

    /** The new pretty name. */
    public String getName() {
        return newName;
    }
}
