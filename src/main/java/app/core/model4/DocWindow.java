package app.core.model4;

import app.core.ui.MessageDialog;

import javafx.stage.Stage;

import org.json.JSONObject;

/**
 * The Class DocWindow.
 */
public class DocWindow {
    /** The title. */
    private String title = "";
    
    /** The body. */
    private String body = "";
    
    /** The document url. */
    private String docUrl = "";
    
    /** The stage. */
    private Stage stage = null;
    
    /** The ref count. */
    private int openCount = 0;

    //************************************************************************
    //* P U B L I C   M E T H O D S
    //************************************************************************

    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title.
     *
     * @param title
     *            the new title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the body.
     *
     * @return the body
     */
    public String getBody() {
        return body;
    }

    /**
     * Sets the body.
     *
     * @param body
     *            the new body
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Gets the doc url.
     *
     * @return the doc url
     */
    public String getDocUrl() {
        return docUrl;
    }

    /**
     * Sets the doc url.
     *
     * @param docUrl
     *            the new doc url
     */
    public void setDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }

    //************************************************************************
    //* J S O N   I N   A N D   O U T
    //************************************************************************

    /**
     * From json.
     *
     * @param jsonData
     *            the json data
     * @return the doc window
     */
    public static DocWindow fromJson(JSONObject jsonData) {
        DocWindow docWindow = new DocWindow();

        // The doc window contents
        docWindow.setTitle(jsonData.optString("title", ""));
        docWindow.setBody(jsonData.optString("body", ""));

        // Unlike title and body, no fallback is given here, so the org.json default for a missing
        // key is used.
        docWindow.setDocUrl(jsonData.optString("docUrl"));

        return docWindow;
    }

    //************************************************************************
    //* M E T H O D S
    //************************************************************************

    /**
     * Retain handle.
     */
    public void retain() {
        // The count is a plain int with no synchronization, so retain and release must run on one
        // thread. Nothing here closes the window when the count reaches zero.
        openCount++;
    }

    /**
     * Gets the ref count.
     *
     * @return the ref count
     */
    public int getRefCount() {
        return openCount;
    }

    /**
     * Release.
     */
    public void release() {
        // Not clamped, so an unmatched release drives the count below zero until resetRefCount.
        openCount--;
    }

    /**
     * Close window.
     */
    public void close() {
        // Hiding and nulling the stage makes close idempotent: a second call finds no stage and
        // does nothing.
        if (stage != null) {
            stage.hide();
        }
        stage = null;
    }

    /**
     * Sets the stage.
     *
     * @param modalStage
     *            the new stage
     */
    public void setStage(MessageDialog modalStage) {
        // Accepts a MessageDialog but stores it as a Stage, so close only relies on Stage
        // behaviour.
        stage = modalStage;
    }

    /**
     * Reset ref count.
     */
    public void resetRefCount() {
        openCount = 0;
    }

}
