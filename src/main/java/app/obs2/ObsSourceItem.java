/*
 * Holds an item's name for subclasses, which implement activate; ObsLegacyMessage.getProfiles
 * builds ObsSetProfileAction instances of it.
 */
package app.obs2;

public abstract class ObsSourceItem {
    private String name = "";

    public ObsSourceItem(String name) {
        this.name = name;
    }

    protected boolean hasName() {
        return !name.isEmpty();
    }

    public String getName() {
        return name;
    }

    public abstract void activate();
}
