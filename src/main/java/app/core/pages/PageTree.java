/*
 * Mirrors a pages directory in memory: each PageTree holds the subfolder trees and the PageEditors
 * for the files of one directory, and scanFolder fills it recursively. Relative paths start with a
 * prefix and join names with File.separator. findPage, upsertPage and removeFolder follow such a
 * path down one segment at a time. The other methods recurse over the whole subtree to count,
 * search, collect or rewrite page references, or to build TreeItem<PageRule> rows. In those rows,
 * folder rules are marked active and hold the folder path as target, and page rules hold the file
 * name.
 */
package app.core.pages;

import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.core.model4.ButtonConfig;
import app.core.model4.EventData;
import app.flow.browser.Flow;
import app.state.StateDef;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.scene.control.TreeItem;

public class PageTree {

    private ArrayList<PageTree> folders;
    private ArrayList<PageEditor> pages;
    /**
     * Relative path of this folder; it stays empty for the base tree. listTreeItems checks for
     * that empty value.
     */
    private String path;
    private String name;

    public PageTree() {

        name = "";
        folders = new ArrayList<>();
        pages = new ArrayList<>();
        path = "";

    }

    public ArrayList<PageEditor> getPages() {

        return pages;

    }

    public String getName() {

        return name;

    }

    public void setName(String name) {

        this.name = name;

    }

    public String getPath() {

        return path;

    }

    public void setPath(String path) {

        this.path = path;

    }

    /**
     * Child editors and subtrees are cleared depth-first before both lists are emptied.
     */
    public void clear() {

        for (PageTree f : folders) {

            f.clear();

        }

        for (PageEditor p : pages) {

            p.clear();

        }

        folders.clear();
        pages.clear();

    }

    public void scanFolder(File dir, String prefix) {

        // listFiles returns null when the directory is missing or can't be read, so the code tries
        // to create it once and lists it again.
        File[] files = dir.listFiles();

        if (files == null) {

            dir.mkdirs();
            files = dir.listFiles();

        }

        if (files != null) {

            // Entries are added to the existing lists, which are not cleared first, so scanning
            // the same directory twice lists its contents twice.
            for (File file : files) {

                if (file.isDirectory()) {

                    PageTree f = new PageTree();
                    f.setName(file.getName());
                    f.setPath(prefix + File.separator + file.getName());

                    folders.add(f);

                    f.scanFolder(file, prefix + File.separator + file.getName());

                } else {

                    // A file is skipped if "null.tml" or "DS_Store" appears anywhere in its
                    // absolute path, including in a folder name above it.
                    if (!file.getAbsolutePath().contains("null.tml")
                            && !file.getAbsolutePath().contains("DS_Store")) {

                        PageEditor p = new PageEditor();
                        p.setName(file.getName());
                        // With prefix "" and the file "Home.tml", the file name becomes
                        // File.separator + "Home.tml", such as "/Home.tml".
                        p.setFileName(prefix + File.separator + file.getName());
                        p.load();
                        p.getPage().setPath(p.getFileName());
                        pages.add(p);

                    }

                }

            }

        } else {

            // The base folder could neither be read nor created.
            Logger.getInstance().logError("Pages", "Could not load the page manager. Base folder is not accessible.");

        }

    }

    /**
     * With an empty filter, this always returns a folder item, even for an empty folder. With a
     * filter, it returns null for a folder with no matching pages anywhere below it, so such
     * folders are dropped, and it expands the folders that are kept.
     */
    public TreeItem<PageRule> buildTree(String filter) {

        PageRule rule = new PageRule();

        rule.setName(name);
        rule.setTarget(path);
        rule.setActive(true); // folders are used as active
        TreeItem<PageRule> f = new TreeItem<>(rule);

        for (PageTree node : folders) {

            TreeItem<PageRule> child = node.buildTree(filter);

            if (child != null) {

                child.setExpanded(!filter.isEmpty());
                f.getChildren().add(child);

            }

        }

        f.getChildren().addAll(listPageItems(filter));

        if (f.getChildren().size() < 1 && !filter.isEmpty()) {

            return null;

        }

        return f;

    }

    /**
     * Builds folders only, with no pages, and expands every level. It never returns null.
     */
    public TreeItem<PageRule> buildTree() {

        PageRule rule = new PageRule();

        rule.setName(name);
        rule.setTarget(path);
        rule.setActive(true); // folders are used as active
        TreeItem<PageRule> f = new TreeItem<>(rule);

        for (PageTree node : folders) {

            f.getChildren().add(node.buildTree());

        }

        f.setExpanded(true);

        return f;

    }

    public ArrayList<TreeItem<PageRule>> listPageItems(String filter) {

        ArrayList<TreeItem<PageRule>> list = new ArrayList<TreeItem<PageRule>>();

        for (PageEditor p : pages) {

            PageRule rule = new PageRule();

            rule.setName(p.getName());
            rule.setTarget(p.getFileName());

            // The file name is lowercased but the filter is not, so the match ignores case only
            // when the filter is already lower case.
            if (p.getFileName().toLowerCase().contains(filter) || filter.isEmpty()) {

                TreeItem<PageRule> r = new TreeItem<>(rule);
                list.add(r);

            }

        }

        return list;

    }

    /**
     * Gets the total number of pages stored in this folder and all
     * of its sub folders.
     */
    public int countPages() {

        int c = 0;

        for (PageTree f : folders) {

            c = c + f.countPages();

        }

        c = c + pages.size();

        return c;

    }

    /**
     * Use this to get a page by its path.
     */
    public PageEditor findPage(String path) {

        // Example with "/A/B/x.tml": substring(1) gives "A/B/x.tml", so pos is 1. The segment "/A"
        // with separators removed gives "A", and the search goes on in folder A with "/B/x.tml".
        // Folder names are matched without regard to case.
        if (path != null && !path.isBlank()) {

            int pos = path.substring(1).indexOf(File.separator);

            if (pos > -1) {

                String s = path.substring(0, pos + 1).replace(File.separator, "");

                for (PageTree f : folders) {

                    if (f.getName().equalsIgnoreCase(s)) {

                        return f.findPage(path.substring(pos + 1));

                    }

                }

            } else {

                for (PageEditor p : pages) {

                    // At the last segment, the first page whose file name contains the path,
                    // compared without regard to case, is returned.
                    if (p.getFileName().toLowerCase().contains(path.toLowerCase())) {

                        return p;

                    }

                }

                return null;

            }

        }

        return null;

    }

    /**
     * Returns the number of images matching the filter in all pages,
     * skipping the page with the given file name.
     *
     * @param filter          filter string
     * @param exclusionFileID file name of the page that should be excluded.
     */
    public int countMatches(String filter, String exclusionFileID) {

        int c = 0;

        for (PageTree f : folders) {

            c = c + f.countMatches(filter, exclusionFileID);

        }

        // Each page other than the excluded one counts 1 for a background image equal to the
        // filter, plus 1 for each button in the 15 × 15 grid that has an image with that name.
        for (PageEditor p : pages) {

            if (!p.getFileName().equalsIgnoreCase(exclusionFileID)) {

                String s = p.getPage().getBackgroundImage();

                if (s.equalsIgnoreCase(filter)) {

                    c++;

                }

                // Step through all buttons from the page
                for (int col = 0; col < 15; col++) {

                    for (int row = 0; row < 15; row++) {

                        ButtonConfig b = p.getPage().getButton(col, row);

                        if (b != null && b.hasImageNamed(filter)) {

                            c++;

                        }

                    }

                }

            }

        }

        return c;

    }

    /**
     * Checks subfolders before local pages and stops at the first page that has a binding for the
     * state.
     */
    public boolean containsMatch(StateDef state) {

        for (PageTree f : folders) {

            if (f.containsMatch(state)) {

                return true;

            }

        }

        for (PageEditor p : pages) {

            if (p.getPage().hasBinding(state)) {

                return true;

            }

        }

        return false;

    }

    public ArrayList<TreeItem<PageRule>> listTreeItems(String filter) {

        ArrayList<TreeItem<PageRule>> list = new ArrayList<>();

        // Only the base tree, whose path is empty, produces items. Any other folder returns an
        // empty list.
        if (path.isEmpty()) {

            for (PageTree t : folders) {

                TreeItem<PageRule> item = t.buildTree(filter);

                if (item != null) {

                    item.setExpanded(!filter.isEmpty());
                    list.add(item);

                }

            }

            list.addAll(listPageItems(filter));

        }

        return list;

    }

    /**
     * PageSelector builds its folder picker from this list, so the picker shows folders only.
     */
    public ArrayList<TreeItem<PageRule>> listRootItems() {

        ArrayList<TreeItem<PageRule>> list = new ArrayList<>();

        for (PageTree t : folders) {

            TreeItem<PageRule> item = t.buildTree();

            if (item != null) {

                list.add(item);

            }

        }

        return list;

    }

    public void upsertPage(String fileID, String newPath) {

        // Walks the path segment by segment in the same way as findPage.
        int pos = newPath.substring(1).indexOf(File.separator);

        if (pos > -1) {

            String s = newPath.substring(0, pos + 1).replace(File.separator, "");

            for (PageTree f : folders) {

                if (f.getName().equalsIgnoreCase(s)) {

                    f.upsertPage(fileID, newPath.substring(pos + 1));

                    return;

                }

            }

            // No known folder matches the path, so scan it from disk.

            String ns = fileID.replace(newPath, "");
            this.scanFolder(new File(AppPaths.getPagesFolder() + ns), newPath);

            return;

        } else {

            for (PageEditor p : pages) {

                // If a page's file name contains fileID, that page is treated as already known.
                if (p.getFileName().contains(fileID)) {

                    // Page is already known. Reload page.

                    p.reload();

                    return;

                }

            }

            PageEditor n = new PageEditor();
            // The display name has every separator and ".tml" removed; for example, "/x.tml"
            // becomes "x".
            n.setName(newPath.replace(File.separator, "").replace(".tml", ""));
            n.setFileName(fileID);
            n.load();
            n.getPage().setPath(n.getFileName());
            pages.add(n);

            return;

        }

    }

    /**
     * Every page in the subtree is visited without stopping early, and the result is true if any
     * page reported a change.
     */
    public boolean clearPageReferences(String pageName) {

        boolean b = false;

        for (PageTree f : folders) {

            if (f.clearPageReferences(pageName)) {

                b = true;

            }

        }

        for (PageEditor p : pages) {

            if (p.getPage().clearPageReferences(pageName)) {

                b = true;

            }

        }

        return b;

    }

    /**
     * Like clearPageReferences, this visits every page and returns true if any page changed.
     */
    public boolean replacePageReferences(String oldPath, String newPath) {

        boolean b = false;

        for (PageTree f : folders) {

            if (f.replacePageReferences(oldPath, newPath)) {

                b = true;

            }

        }

        for (PageEditor p : pages) {

            if (p.getPage().replacePageReferences(oldPath, newPath)) {

                b = true;

            }

        }

        return b;

    }

    /**
     * Removes a folder by its path. Only empty folders are removed.
     *
     * @return true if the folder was removed, false if it still holds pages or was not found
     */
    public boolean removeFolder(String folderPath) {

        if (folderPath == null) {

            return false;

        }

        // Follows the same segment walk as findPage and returns false if a folder along the path
        // is not found.
        int pos = folderPath.substring(1).indexOf(File.separator);

        if (pos > -1) {

            String s = folderPath.substring(0, pos + 1).replace(File.separator, "");

            for (PageTree f : folders) {

                if (f.getName().equalsIgnoreCase(s)) {

                    return f.removeFolder(folderPath.substring(pos + 1));

                }

            }

            return false;

        } else {

            // An explicit iterator is used so the matching folder can be removed from the list
            // during the loop.
            Iterator<PageTree> iterator = folders.iterator();
            PageTree c;

            while (iterator.hasNext()) {

                c = iterator.next();

                if (c.getName().equalsIgnoreCase(folderPath.substring(1))) {

                    // countPages also counts pages in nested subfolders, so a folder with any page
                    // at any depth is kept.
                    if (c.countPages() > 0) {

                        return false;

                    }

                    iterator.remove();
                    // Removes the directory from disk after taking it out of the tree. The boolean
                    // that File.delete returns is not checked.
                    new File(AppPaths.getPagesFolder() + c.getPath()).delete();

                    return true;

                }

            }

        }

        return false;

    }

    /**
     * Adds pages depth-first, so pages from subfolders come before this folder's own pages.
     */
    public void collectPages(ArrayList<PageEditor> list) {

        for (PageTree t : folders) {

            t.collectPages(list);

        }

        for (PageEditor p : pages) {

            list.add(p);

        }

    }

    /**
     * Collects results in the same order as collectPages: subfolders first, then local pages.
     */
    public ArrayList<EventData> collectMatches(StateDef state) {

        ArrayList<EventData> matches = new ArrayList<>();

        for (PageTree tree : folders) {

            matches.addAll(tree.collectMatches(state));

        }

        for (PageEditor page : pages) {

            matches.addAll(page.getPage().collectBindingsFor(state));

        }

        return matches;

    }

    public ArrayList<EventData> collectMatches(Flow flow) {

        ArrayList<EventData> matches = new ArrayList<>();

        for (PageTree tree : folders) {

            matches.addAll(tree.collectMatches(flow));

        }

        for (PageEditor page : pages) {

            matches.addAll(page.getPage().collectDependencies(flow));

        }

        return matches;

    }

    /**
     * Scans all pages for an existing button with the
     * provided id.
     *
     * @return true if there was a button with that id
     */
    public boolean hasButtonId(String buttonId) {

        for (PageTree f : folders) {

            if (f.hasButtonId(buttonId)) {

                return true;

            }

        }

        for (PageEditor p : pages) {

            if (p.getPage().hasButtonId(buttonId)) {

                return true;

            }

        }

        return false;
    }

    /**
     * Only pages that report the old id are renamed, across the whole subtree.
     */
    public void renameButtonId(String oldId, String newId) {

        // Every subfolder is visited, whether or not it holds the old id.
        for (PageTree f : folders) {

            f.renameButtonId(oldId, newId);

        }

        for (PageEditor p : pages) {

            if (p.getPage().hasButtonId(oldId)) {

                p.getPage().renameButtonIdReferences(oldId, newId);

            }

        }

    }

}
