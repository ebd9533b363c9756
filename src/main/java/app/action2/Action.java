package app.action2;

import app.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Comparable is used as a raw type, so compareTo casts its argument to Action, and comparing
 * against any other class throws ClassCastException.
 */
public class Action implements Comparable {

    private String title = "Touch Portal Action";
    private String fallbackType = "action";
    private String image;
    private String category = "Unknown";
    private String description;
    private String descriptionFile;
    private ArrayList<Param> params = new ArrayList<>();
    private ArrayList<String> notes = new ArrayList<>();
    private String guide;
    private ArrayList<String> requires = new ArrayList<>();
    /**
     * Starts as an empty string, unlike image, description and guide, which stay null when their
     * tag is absent.
     */
    private String linkTag = "";
    private ArrayList<Faq> faqs = new ArrayList<>();
    private ArrayList<String> types = new ArrayList<>();

    private int orderNr = 1;

    private String appVersion = "1.0";

    /**
     * A category's index in this list is its primary sort key, and categories not in the list sort
     * after all listed ones. parseLine lowercases categories, so entries must be lowercase to
     * match; setCategory does not lowercase.
     */
    static ArrayList<String> categoryOrder = new ArrayList<>();

    static {
        categoryOrder.add("run");
        categoryOrder.add("nav");
        categoryOrder.add("input");
        categoryOrder.add("keyboard");
        categoryOrder.add("mouse");
        categoryOrder.add("utility");
        categoryOrder.add("tpfunction");
        categoryOrder.add("clipboard");
        categoryOrder.add("systemapp");
        categoryOrder.add("logic");
        categoryOrder.add("value");
        categoryOrder.add("values");
        categoryOrder.add("state_values");
        categoryOrder.add("state_button");
        categoryOrder.add("state_text");
        categoryOrder.add("state_number");
        categoryOrder.add("file");
        categoryOrder.add("fileio");
        categoryOrder.add("http");
        categoryOrder.add("visuals");
        categoryOrder.add("media");
        categoryOrder.add("obs");
        categoryOrder.add("twitch");
        categoryOrder.add("slobs");
        categoryOrder.add("sldesktop");
        categoryOrder.add("streamlabsdesktop");
        categoryOrder.add("xsplit");
        categoryOrder.add("selive");
        categoryOrder.add("ps");
        categoryOrder.add("photoshop");
        categoryOrder.add("lr");
        categoryOrder.add("lightroom");
        categoryOrder.add("hue");
    }

    public static Action load(File content_file) {
        boolean readUsefulInfoNow = false;
        try {
            String contents = FileUtil.readFileText(content_file.getAbsolutePath(), StandardCharsets.UTF_8);
            // check if we have something useful to read
            boolean useful = contents.contains("/** TP Action");
            if (!useful) {
                return null;
            }

            // we have something useful, lets read each line
            Action tpAction = new Action();

            // The file is read a second time here, line by line; the earlier whole-text read only
            // decided whether to go on.
            List<String> lines = FileUtils.readLines(content_file, StandardCharsets.UTF_8);
            for (String line : lines) {
                if (readUsefulInfoNow) {
                    // we exit out when we reach the end of the comment block
                    if (useful && line.contains("*/")) {
                        return tpAction;
                    }
                    // let this action parse each line
                    tpAction.parseLine(line);
                } else {
                    // we wait for our comment block
                    if (line.contains("/** TP Action")) {
                        readUsefulInfoNow = true;
                    }
                }
            }
            return tpAction;
        } catch (Exception e) {
            System.err.println("Something went wrong: " + e.getMessage());
            return null;
        }
    }

    private void parseLine(String line) {
        if (line.contains("* @title ")) {
            title = line.replace("* @title ", "").trim();
        } else if (line.contains("* @type")) {
            // One @type line can add several types: "Action, Event" adds "action" then "event".
            // Repeated @type lines add duplicates.
            String typeStr = line.replace("* @type ", "").trim();
            if (typeStr.toLowerCase().contains("action")) {
                types.add("action");
            }
            if (typeStr.toLowerCase().contains("event")) {
                types.add("event");
            }
            if (typeStr.toLowerCase().contains("connector")) {
                types.add("connector");
            }
        } else if (line.contains("* @category")) {
            // The value is lowercased so it can be found in categoryOrder.
            category = line.replace("* @category ", "").trim().toLowerCase();
        } else if (line.contains("* @link_tag")) {
            linkTag = line.replace("* @link_tag ", "").trim().toLowerCase();
        } else if (line.contains("* @image")) {
            image = line.replace("* @image ", "").trim().toLowerCase();
        } else if (line.contains("* @descriptionfile")) {
            descriptionFile = line.replace("* @descriptionfile ", "").trim();
        } else if (line.contains("* @description")) {
            description = line.replace("* @description ", "").trim();
        } else if (line.contains("* @ordernr")) {
            // A NumberFormatException here propagates to load, which then returns null for the
            // whole file.
            orderNr = Integer.parseInt(line.replace("* @ordernr ", "").trim());
        } else if (line.contains("* @appversion")) {
            appVersion = line.replace("* @appversion ", "").trim();
        } else if (line.contains("* @param")) {
            Param param = Param.parse(line);
            params.add(param);
        } else if (line.contains("* @note")) {
            String note = line.replace("* @note ", "").trim();
            notes.add(note);
        } else if (line.contains("* @require")) {
            String require = line.replace("* @require ", "").trim();
            requires.add(require);
        } else if (line.contains("* @guide")) {
            guide = line.replace("* @guide ", "").trim();
        } else if (line.contains("* @faq")) {
            String faqText = line.replace("* @faq ", "").trim();
            Faq faq = new Faq(faqText);
            faqs.add(faq);
        }
    }

    /**
     * The categories "keyboard" (index 3) and "obs" (index 21) give a negative result, so keyboard
     * actions come first. Two unlisted categories compare as equal immediately, without looking at
     * order number or title.
     */
    public int compareByOrder(Action other) {
        int thisCategoryIndex = categoryOrder.indexOf(this.category);
        int otherCategoryIndex = categoryOrder.indexOf(other.getCategory());

        if (thisCategoryIndex == -1 && otherCategoryIndex == -1) return 0;
        if (thisCategoryIndex == -1) return 1;
        if (otherCategoryIndex == -1) return -1;

        int categoryComparison = Integer.compare(thisCategoryIndex, otherCategoryIndex);
        if (categoryComparison != 0) {
            return categoryComparison;
        }

        int orderNrComparison = Integer.compare(this.orderNr, other.getOrderNr());
        if (orderNrComparison != 0) {
            return orderNrComparison;
        }

        // Uses each action's first type. Plain string order puts "action" before "connector"
        // before "event".
        int typeComparison = this.getType().compareTo(other.getType());
        if (typeComparison != 0) {
            return typeComparison;
        }

        return this.title.compareTo(other.getTitle());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The loop returns on its first element, so this is the first type added, or fallbackType when
     * the list is empty.
     */
    public String getType() {
        for (String type : this.types) {
            return type;
        }
        return fallbackType;
    }

    public void setFallbackType(String fallbackType) {
        this.fallbackType = fallbackType;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<Param> getParams() {
        return params;
    }

    public void setParams(ArrayList<Param> params) {
        this.params = params;
    }

    public ArrayList<String> getNotes() {
        return notes;
    }

    public void setNotes(ArrayList<String> notes) {
        this.notes = notes;
    }

    public String getGuide() {
        return guide;
    }

    public void setGuide(String guide) {
        this.guide = guide;
    }

    public ArrayList<String> getRequires() {
        return requires;
    }

    public void setRequires(ArrayList<String> requires) {
        this.requires = requires;
    }

    public String getLinkTag() {
        return linkTag;
    }

    public void setLinkTag(String linkTag) {
        this.linkTag = linkTag;
    }

    public ArrayList<Faq> getFaqs() {
        return faqs;
    }

    public ArrayList<String> getTypes() {
        return types;
    }

    public void setTypes(ArrayList<String> types) {
        this.types = types;
    }

    public int getOrderNr() {
        return orderNr;
    }

    public void setOrderNr(int orderNr) {
        this.orderNr = orderNr;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDescriptionFile() {
        return descriptionFile;
    }

    public void setDescriptionFile(String descriptionFile) {
        this.descriptionFile = descriptionFile;
    }

    /**
     * The list fields params, notes, requires and types are passed by reference, so the copy
     * shares those lists with this action. removeType on either one changes both. fallbackType and
     * faqs are not carried over, so the copy has the default "action" and an empty FAQ list.
     */
    public Action copy() {
        Action action = new Action();
        action.setCategory(this.getCategory());
        action.setDescription(this.getDescription());
        action.setDescriptionFile(this.getDescriptionFile());
        action.setGuide(this.getGuide());
        action.setImage(this.getImage());
        action.setNotes(this.getNotes());
        action.setParams(this.getParams());
        action.setRequires(this.getRequires());
        action.setLinkTag(this.getLinkTag());
        action.setTitle(this.getTitle());
        action.setTypes(this.getTypes());
        action.setAppVersion(this.getAppVersion());
        action.setOrderNr(this.getOrderNr());
        return action;
    }

    /**
     * Only the first matching entry is removed.
     */
    public void removeType(String type) {
        types.remove(type);
    }

    @Override
    public int compareTo(Object action) {
        return this.compareByOrder((Action) action);
    }
}
