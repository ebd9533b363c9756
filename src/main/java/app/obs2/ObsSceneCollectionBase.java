/*
 * Holds a scene collection's name for subclasses, which implement activate; hasName lets them skip
 * an empty name.
 */
package app.obs2;

public abstract class ObsSceneCollectionBase
{
    private String name = "";

    public ObsSceneCollectionBase(String name) {
        this.name = name;
    }

    protected boolean hasName() {
        return !name.isEmpty();
    }

    public String getName() {
        return this.name;
    }

    public abstract void activate();
}
