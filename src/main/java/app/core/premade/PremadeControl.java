/*
 * Represents one node of a premade-control tree and turns a subtree into JavaFX tree items. Folder
 * nodes hold children, while leaf nodes carry a JSON template, replacement entries and a
 * completion message. Each node gets a random id at construction, checked against the buttons tree
 * held by PremadeControls, and hasId and findById search a subtree depth-first by that id.
 * buildTreeItems filters leaves by name and drops folders left empty, and createIcon picks a
 * cached icon or a stock image.
 */
package app.core.premade;

import app.core.controls.AppPaths;
import app.util.ImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

import org.json.JSONObject;

/**
 * A node of a premade tree. When folder is true it is a folder with children; otherwise it is an
 * insertable control with a template and replacements.
 */
public class PremadeControl {

    private String name;
    private boolean folder = false;
    private PremadeTag tag = null;
    private int     order = 1;
    private String iconFile = "";
    private JSONObject template = null;
    private ArrayList<Replacement> replacements = new ArrayList<>();
    private ArrayList<PremadeControl> children = new ArrayList<>();
    private String doneMessage = "";
    /**
     * Replaced in the constructor, so this default never survives construction.
     */
    private int id = 1;

    public PremadeControl() {
       Random random = new Random();
       // Draws from 0 to 9,999,999 and redraws while PremadeControls reports the id as present in
       // its current buttons tree.
       id = random.nextInt(10000000);
       while (PremadeControls.getInstance().hasControlId(id)) {
           id = random.nextInt(10000000);
       }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public void addChild(PremadeControl child) {
        this.children.add(child);
    }

    public void insertChild(PremadeControl child, int position) {
        this.children.add(position, child);
    }

    public int getChildCount() {
        return this.children.size();
    }

    public ArrayList<Replacement> getReplacements() {
        return this.replacements;
    }

    public JSONObject getTemplate() {
        return this.template;
    }

    public void setTemplate(JSONObject template) {
        this.template = template;
    }

    public String getDoneMessage() {
        return doneMessage;
    }

    public void setDoneMessage(String doneMessage) {
        this.doneMessage = doneMessage;
    }

    public void addReplacement(Replacement replacement) {
        this.replacements.add(replacement);
    }

    /**
     * Uses the cached icon only when it exists and ends in ".png", drawn tinted white at 24x24.
     * Otherwise a stock folder or button image is chosen by the folder flag.
     */
    public ImageView createIcon(String color) {
        // A null or blank icon name leaves iconFile null, which sends the method to a stock image.
        File iconFile = null;
        if (this.iconFile != null && !this.iconFile.isBlank())
            iconFile = new File(AppPaths.getPnpCacheFolder() + File.separator + this.iconFile);

        // The extension test is case-insensitive, so "Icon.PNG" qualifies. A cached file in any
        // other format still falls back to a stock image.
        if (iconFile != null && iconFile.exists() && iconFile.getAbsolutePath().trim().toLowerCase().endsWith(".png")) {
            return new ImageView(ImageCache.getInstance().getTintedFileImage(iconFile, 24, 24, Color.WHITE));
        } else {
            if (folder) return new ImageView(ImageCache.getInstance().getImage("cat_run.png"));
            else return new ImageView(ImageCache.getInstance().getImage("button_default_24.png"));
        }
    }

    /**
     * Returns items for this node's children only, not the node itself. A leaf is kept when its
     * name matches. A folder is kept, expanded, only if its own recursive call yields at least one
     * item, so folders with no matching leaves disappear. Folder names are not compared with the
     * filter.
     */
    public ArrayList<TreeItem<PremadeControl>> buildTreeItems(String filter, boolean onlyMatches) {
        ArrayList<TreeItem<PremadeControl>> list = new ArrayList<>();
        if (children != null) {
            for (PremadeControl child : children) {
                if (child.isFolder()) {
                    TreeItem<PremadeControl> childTreeItem = new TreeItem(child);
                    childTreeItem.setExpanded(true);
                    ArrayList<TreeItem<PremadeControl>> subItems = child.buildTreeItems(filter, true);
                    if (subItems.size() > 0) {
                        childTreeItem.getChildren().addAll(subItems);
                        list.add(childTreeItem);
                    }
                } else if (matchesFilter(child, filter)) {
                    list.add(new TreeItem<>(child));
                }
            }
        }
        return list;
    }

    private static boolean matchesFilter(PremadeControl control, String filter) {
        // A null or blank filter matches every leaf. Otherwise the filter is trimmed and checked
        // as a case-insensitive substring, e.g. " Vol " matches "Master Volume". A leaf with a
        // null name never matches a non-blank filter.
        if (filter == null || filter.isBlank()) return true;
        String name = control.getName();
        return name != null && name.toLowerCase().contains(filter.trim().toLowerCase());
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }

    public PremadeControl getChild(int index) {
        // Returns null for an index at or past the end instead of throwing.
        if (children.size() > index) return children.get(index);
        else return null;
    }

    public boolean hasId(int id) {
        // Checks this node, then each child subtree in order, and stops at the first hit.
        if (this.id == id) return true;
        for (PremadeControl child : children) {
            if (child.hasId(id)) return true;
        }
        return false;
    }

    public PremadeControl findById(int id) {
        // The same pre-order search as hasId, but it returns the node itself, or null when the id
        // is absent.
        if (this.id == id) return this;
        for (PremadeControl child : children) {
            PremadeControl found = child.findById(id);
            if (found != null) return found;
        }
        return null;
    }
}
