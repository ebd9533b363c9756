/*
 * Holds one page's name, file name and loaded Page, and loads that page from the pages folder.
 * After a successful load it registers the page with the PageManager singleton, based on the
 * page's navigation settings: as ignored when it blocks navigation, and, depending on its
 * navigation type, under each target or as the default page. reload disposes the current Page and
 * runs load again, so a file name must be set before either is called.
 */
package app.core.pages;

import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.core.model4.Page;

public class PageEditor {

  private Page page;
    private String name;
    private String fileName;

  public String getName()
  {
    return name;
  }
  public void setName(String name) {
    // Removes every ".tml" occurrence, so "home.tml" is stored as "home"; the argument must be
    // non-null.
    this.name = name.replace(".tml","");
  }
  public void clear() {
  }


    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public void reload() {
        page.dispose();

        load();
    }

    public boolean load() {

        // The field is replaced before loading, so after a failed load getPage returns this new
        // Page rather than the previous one.
        page = new Page();
        // fileName is appended directly to the folder string; no separator is inserted between
        // them.
        int result = page.loadFromFile(AppPaths.getPagesFolder() + fileName);
        // Only a result of 1 counts as success; any other value is logged and makes load return
        // false.
        if (result == 1) {
            // its a good load

            if (page.isBlockNavigation())
                PageManager.getInstance().addIgnored(fileName);

            switch (page.getNavigationType()) {
                case 1:

                    if (page.getNavigationTarget() != null && !page.getNavigationTarget().trim().isEmpty()) {
                        // Targets are separated by semicolons: "a;;b" yields "a", "" and "b", and
                        // the blank entry is skipped below. Entries are registered as they are,
                        // without trimming.
                        String[] targets = page.getNavigationTarget().split(";");
                        if (targets != null && targets.length > 0) {
                            for (String target : targets) {
                                if (target != null && !target.trim().isEmpty())
                                    PageManager.getInstance().putProcessPage(target, page);
                            }
                        }
                    }
                    break;
                case 2:

                    if (page.getNavigationTarget() != null && !page.getNavigationTarget().trim().isEmpty()) {
                        String[] targets = page.getNavigationTarget().split(";");
                        if (targets != null && targets.length > 0) {
                            for (String target : targets) {
                                if (target != null && !target.trim().isEmpty())
                                    PageManager.getInstance().putTitlePage(target, page);
                            }
                        }
                    }

                    break;
                case 3:
                    // Type 3 records this file name as the default page; any type other than 1, 2
                    // or 3 registers nothing.
                    PageManager.getInstance().setDefaultPage(fileName);
                    break;
            }

            return true;
        } else {
            Logger.getInstance().logError("Pages","Failed loading page: " + fileName);
        }
        return false;

    }

}
