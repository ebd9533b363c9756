/*
 * Holds one asset entry from a JSON reply of the asset service; fromJson builds it and
 * AssetItemView and the button handlers read it. fromJson copies each known key only when it is
 * present, so an absent key leaves the field's default: 0, null, 102400 for the file size, or an
 * empty string for the support link and endpoint. The description is turned from simple HTML list
 * markup into plain lines, and the presence of an amount marks the entry as type 2.
 * getPromoFileName derives the name used for both the cached file and the remote image request.
 */
package app.assets;

import app.core.log.Logger;

import org.json.JSONObject;

/**
 * Wrapper for an asset item
 */
public class AssetData {
    /**
     * Numeric kind of the entry. fromJson sets 2 when an amount is present, and the card and
     * handlers treat 3 as a plugin. It is separate from typeName, which holds the raw "type"
     * string.
     */
    private int type;
    private int assetId;
    private String name;
    private String description;
    private int amount;
    private int downloads;
    private String imageUrl;
    private String promoImageUrl;
    private String fileUrl;
    private String author;
    private String authorWebsite;
    private int gridX;
    private int gridY;
    private String typeName;
    /**
     * Used as the size whenever the reply has no fileSize key: 100 * 1024 = 102400.
     */
    private long fileSize = 100 * 1024;
    /**
     * Starts empty rather than null, so an entry without a support link still holds a blank
     * string.
     */
    private String supportLink = "";
    private String notes = "";
    private String endpoint = "";

    /**
     * Creates an asset data entry from a JSON response object.
     *
     * @param o the object
     * @return asset data wrapper
     */
    public static AssetData fromJson(JSONObject o) {
        AssetData asset = new AssetData();
        if (o.has("id")) asset.setAssetId(o.getInt("id"));
        if (o.has("name")) asset.setName(o.getString("name"));
        // Tags are replaced one by one in this order, then the text is trimmed. For example,
        // "<ul><li>A</li></ul>" becomes a line break, "- A" and two line breaks, and the trim
        // leaves "- A". Tags not listed here stay in the text.
        if (o.has("description"))
            asset.setDescription(o.getString("description")
                    .replace("<br>", System.lineSeparator())
                    .replace("<ol>", System.lineSeparator())
                    .replace("</ol>", System.lineSeparator())
                    .replace("<ul>", System.lineSeparator())
                    .replace("</ul>", System.lineSeparator())
                    .replace("<li>", "- ")
                    .replace("&quot;", "\"")
                    .replace("</li>", System.lineSeparator())
                    .trim());
        if (o.has("imgUrl")) asset.setImageUrl(o.getString("imgUrl"));
        if (o.has("promoImgUrl")) asset.setPromoImageUrl(o.getString("promoImgUrl"));
        if (o.has("fileUrl")) asset.setFileUrl(o.getString("fileUrl"));
        if (o.has("fileSize")) asset.setFileSize(o.getLong("fileSize"));
        if (o.has("author")) asset.setAuthor(o.getString("author"));
        if (o.has("authorWebsite")) asset.setAuthorWebsite(o.getString("authorWebsite"));
        // An amount marks the entry as type 2. Without the key, type keeps its default of 0 here.
        if (o.has("amount")) {
            asset.setAmount(o.getInt("amount"));
            asset.setType(2);
        }
        if (o.has("downloads")) asset.setDownloads(o.getInt("downloads"));
        if (o.has("gridx")) asset.setGridX(o.getInt("gridx"));
        if (o.has("gridy")) asset.setGridY(o.getInt("gridy"));
        if (o.has("supportLink")) asset.setSupportLink(o.getString("supportLink"));
        if (o.has("endpoint")) asset.setEndpoint(o.getString("endpoint"));
        // The "type" string goes only to typeName and never changes the numeric type.
        if (o.has("type")) asset.setTypeName(o.getString("type"));
        return asset;
    }

    private void setPromoImageUrl(String promoImgUrl) {
        this.promoImageUrl = promoImgUrl;
    }

    public String getPromoImageUrl() {
        return this.promoImageUrl;
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAmount(int count) {
        this.amount = count;
    }

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAuthorWebsite(String authorWebsite) {
        this.authorWebsite = authorWebsite;
    }

    public void setGridX(int gridX) {
        this.gridX = gridX;
    }

    public void setGridY(int gridY) {
        this.gridY = gridY;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getSupportLink() {
        return supportLink;
    }

    public void setSupportLink(String supportLink) {
        this.supportLink = supportLink;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Returns the file name of the promo image based on its URL
     * @return the filename.
     */
    public String getPromoFileName() {
        // A null or blank URL yields the placeholder name instead of a cache path.
        if (promoImageUrl == null || promoImageUrl.isBlank())
            return "placeholder_image.png";
        try {
            int lastSlash = promoImageUrl.lastIndexOf( "/" );
            if (lastSlash == -1) {
                return promoImageUrl;
            }
            return promoImageUrl.substring(lastSlash);

        } catch (Exception e) {
            // Any exception while cutting is logged and also answered with the placeholder name.
            Logger.getInstance().logError("Asset Gallery", "Could not load Promo image file: " + e.getMessage());
            return "placeholder_image.png";
        }
    }

    public String getTypeName() {
        return typeName;
    }
}
