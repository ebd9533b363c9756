/*
 * Holds the settings for one HTTP POST request: the URL, authorization and content-type header
 * strings, body data, and up to three named custom headers. When the action runs, it sends that
 * request. execute passes every stored string, together with the map m, through
 * StateManager.resolvePlaceholders and hands the results plus m to HttpRequests.httpPost. The
 * fields themselves are left unchanged, so the same action can run again against a different map.
 * toJson and loadJson move the same fields to and from a JSONObject under fixed keys, with the
 * enabled flag under "kIEn". createView builds a JavaFX summary that always shows the URL and
 * shows the other headers only when their values are non-empty.
 */
package app.http.action;

import app.core.actions.Action2;
import app.core.controls.LabelRow;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.util.Colors;
import app.util.HttpRequests;
import app.util.StateManager;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class HttpPostAction extends Action2
{
    /**
     * Filled once by the static block at class load and shared by every instance; it holds the
     * four integers 0, 1, 4 and 5, whose meaning lies with whatever code reads the set.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN  = new HashSet<>();
    private String url;
    private String authHeader;
    private String contentType;
    private String data;
    /**
     * Custom header N is the pair customHeaderDescN and customHeaderValueN; execute passes each
     * pair as adjacent arguments, and createView uses the description as the row label.
     */
    private String customHeaderDesc1;
    private String customHeaderDesc2;
    private String customHeaderDesc3;
    private String customHeaderValue1;
    private String customHeaderValue2;
    private String customHeaderValue3;

    static
    {
        IS_ALLOWED_IN.add( 0 );
        IS_ALLOWED_IN.add( 1 );
        IS_ALLOWED_IN.add( 5 );
        IS_ALLOWED_IN.add( 4 );
    }


    /**
     * Stores the "link_ref" property value "http_post" on the base class at construction time.
     */
    public HttpPostAction()
    {
        setProperty("link_ref", "http_post");
    }


    /**
     * Argument order matters: url, auth, content type, data, then description and value for
     * headers one to three, and finally m itself. Swapping a description and a value changes what
     * httpPost receives in that position. Each field is resolved against m at call time, so
     * changing m between runs changes the request without touching the stored configuration.
     */
    @Override
    public void execute( StringMap m )
    {
        HttpRequests.httpPost(StateManager.resolvePlaceholders(this.url, m),
                StateManager.resolvePlaceholders(this.authHeader, m),
                StateManager.resolvePlaceholders(this.contentType, m),
                StateManager.resolvePlaceholders(this.data, m),
                StateManager.resolvePlaceholders(this.customHeaderDesc1, m),
                StateManager.resolvePlaceholders(this.customHeaderValue1, m),
                StateManager.resolvePlaceholders(this.customHeaderDesc2, m),
                StateManager.resolvePlaceholders(this.customHeaderValue2, m),
                StateManager.resolvePlaceholders(this.customHeaderDesc3, m),
                StateManager.resolvePlaceholders(this.customHeaderValue3, m),
                m);
    }


    @Override
    public String getType()
    {
        return "HTTP_POST_ACTION";
    }


    public String getUrl()
    {
        return this.url;
    }


    public void setUrl( String url )
    {
        this.url = url;
    }


    public String getAuthHeader()
    {
        return this.authHeader;
    }


    public void setAuthHeader( String authHeader )
    {
        this.authHeader = authHeader;
    }


    public String getContentType()
    {
        return this.contentType;
    }


    public void setContentType( String contentType )
    {
        this.contentType = contentType;
    }


    public String getData()
    {
        return this.data;
    }


    public void setData( String data )
    {
        this.data = data;
    }


    public String getCustomHeaderDesc1()
    {
        return this.customHeaderDesc1;
    }


    public void setCustomHeaderDesc1( String customHeaderDesc1 )
    {
        this.customHeaderDesc1 = customHeaderDesc1;
    }


    public String getCustomHeaderDesc2()
    {
        return this.customHeaderDesc2;
    }


    public void setCustomHeaderDesc2( String customHeaderDesc2 )
    {
        this.customHeaderDesc2 = customHeaderDesc2;
    }


    public String getCustomHeaderDesc3()
    {
        return this.customHeaderDesc3;
    }


    public void setCustomHeaderDesc3( String customHeaderDesc3 )
    {
        this.customHeaderDesc3 = customHeaderDesc3;
    }


    public String getCustomHeaderValue1()
    {
        return this.customHeaderValue1;
    }


    public void setCustomHeaderValue1( String customHeaderValue1 )
    {
        this.customHeaderValue1 = customHeaderValue1;
    }


    public String getCustomHeaderValue2()
    {
        return this.customHeaderValue2;
    }


    public void setCustomHeaderValue2( String customHeaderValue2 )
    {
        this.customHeaderValue2 = customHeaderValue2;
    }


    public String getCustomHeaderValue3()
    {
        return this.customHeaderValue3;
    }


    public void setCustomHeaderValue3( String customHeaderValue3 )
    {
        this.customHeaderValue3 = customHeaderValue3;
    }


    @Override
    public String toJsonString()
    {
        // The serialized text is exactly toJson's object, so the two forms cannot drift apart.
        return toJson().toString();
    }


    @Override
    public JSONObject toJson()
    {
        // JSONObject.put with a null value removes the key instead of storing null, so unset
        // fields are absent from the output and loadJson's has() checks then leave them alone. For
        // example, an action with only url set yields just KEY_TYPE, kIEn and POST_URL.
        JSONObject json = new JSONObject();

        // KEY_TYPE repeats getType's value, so whatever reads the stored JSON can tell which
        // action class it describes.
        json.put( "KEY_TYPE", "HTTP_POST_ACTION" );
        json.put("kIEn",this.isEnabled());

        json.put( "POST_URL", this.url );
        json.put( "HEADER_AUTH", this.authHeader );
        json.put( "HEADER_CONTENT_TYPE", this.contentType );
        json.put( "DATA", this.data );
        json.put( "CUSTOM_HEADER_DESC_ONE", this.customHeaderDesc1 );
        json.put( "CUSTOM_HEADER_DESC_TWO", this.customHeaderDesc2 );
        json.put( "CUSTOM_HEADER_DESC_THREE", this.customHeaderDesc3 );
        json.put( "CUSTOM_HEADER_VALUE_ONE", this.customHeaderValue1 );
        json.put( "CUSTOM_HEADER_VALUE_TWO", this.customHeaderValue2 );
        json.put( "CUSTOM_HEADER_VALUE_THREE", this.customHeaderValue3 );

        return json;
    }


    @Override
    public void loadJson( String strJson )
    {
        // The JSONObject constructor throws on malformed text before any field changes. Keys that
        // are absent keep the current field value instead of resetting it to null, so loading into
        // a fresh instance and into a reused one can give different results.
        JSONObject json = new JSONObject( strJson );

        if(json.has("POST_URL"))
            this.url = json.getString( "POST_URL" );

        if(json.has("HEADER_AUTH"))
            this.authHeader = json.getString( "HEADER_AUTH" );

        if(json.has("HEADER_CONTENT_TYPE"))
            this.contentType = json.getString( "HEADER_CONTENT_TYPE" );

        if(json.has("DATA"))
            this.data = json.getString( "DATA" );

        if(json.has("CUSTOM_HEADER_DESC_ONE"))
            this.customHeaderDesc1 = json.getString( "CUSTOM_HEADER_DESC_ONE" );

        if(json.has("CUSTOM_HEADER_DESC_TWO"))
            this.customHeaderDesc2 = json.getString( "CUSTOM_HEADER_DESC_TWO" );

        if(json.has("CUSTOM_HEADER_DESC_THREE"))
            this.customHeaderDesc3 = json.getString( "CUSTOM_HEADER_DESC_THREE" );

        if(json.has("CUSTOM_HEADER_VALUE_ONE"))
            this.customHeaderValue1 = json.getString( "CUSTOM_HEADER_VALUE_ONE" );

        if(json.has("CUSTOM_HEADER_VALUE_TWO"))
            this.customHeaderValue2 = json.getString( "CUSTOM_HEADER_VALUE_TWO" );

        if(json.has("CUSTOM_HEADER_VALUE_THREE"))
            this.customHeaderValue3 = json.getString( "CUSTOM_HEADER_VALUE_THREE" );

        // When the key is missing, the enabled state stays as it was; when present, optBoolean
        // falls back to true only if the value cannot be read as a boolean.
        if(json.has("kIEn"))
            this.setEnabled( json.optBoolean("kIEn",true) );
    }


    @Override
    public String getLegacyName()
    {
        // String concatenation turns an unset url into the text "null", giving "[HTTP Post] null".
        return "["+getTitle()+"] "+getName2();
    }


    @Override
    public String getTitle()
    {
        return "HTTP Post";
    }


    @Override
    public String getName2()
    {
        return url;
    }


    @Override
    public Color getColor()
    {
        // getColor and getAltColor both read index 3 of ThemeColors, so the main and alternate
        // colors come from the same theme index.
        return ThemeColors.getColor(3);
    }

    @Override
    public Color getAltColor()
    {
        return ThemeColors.getAltColor(3);
    }


    @Override
    public boolean isEdit()
    {
        return true;
    }

    private Node createRow(String key, String value)
    {
        // Every row gets the same fixed key width of 200, so the value columns of successive rows
        // start at the same position.
        LabelRow row = new LabelRow();
        row.addLabel(key, 200);
        row.addText(value);
        return row.getNode();
    }

    public HBox createView(int w, int marginTop, int marginBottom, int r, int extra)
    {
        // The main color is converted to a string and placed in the title label's inline style as
        // its background.
        String color = Colors.fromFxColor(getColor());
        Colors.fromFxColor(getAltColor());

        // Zero spacing keeps the title label directly against the details column.
        HBox root = new HBox(0);

        Label lblTitle = new Label(getTitle());
        // Only the left corners are rounded (radii 10 0 0 10); the text is white, with 20 units of
        // padding on each side.
        lblTitle.setStyle("-fx-background-color: "+color+";-fx-background-radius: 10 0 0 10;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");

        VBox vbox = new VBox();
        vbox.setPadding(new Insets(2, 0, 10, 0));

        // The URL row is added unconditionally, even when url is null or empty; every row after it
        // depends on its value being non-empty.
        vbox.getChildren().add(createRow(Messages.getMessage("AddHttpGetActionStage.Label_http_post"), url));

        if(authHeader != null && !authHeader.isEmpty())
            vbox.getChildren().add(createRow(Messages.getMessage("HTTP.authorization_header"), authHeader));

        if(contentType != null && !contentType.isEmpty())
            vbox.getChildren().add(createRow(Messages.getMessage("HTTP.content_type_header"), contentType));

        // A custom header row appears only when its value is non-empty, and its label is the
        // description followed by a colon. A null description with a set value therefore shows the
        // label "null:".
        if(customHeaderValue1 != null && !customHeaderValue1.isEmpty())
            vbox.getChildren().add(createRow(customHeaderDesc1+":", customHeaderValue1));

        if(customHeaderValue2 != null && !customHeaderValue2.isEmpty())
            vbox.getChildren().add(createRow(customHeaderDesc2+":", customHeaderValue2));

        if(customHeaderValue3 != null && !customHeaderValue3.isEmpty())
            vbox.getChildren().add(createRow(customHeaderDesc3+":", customHeaderValue3));

        root.getChildren().addAll(lblTitle, vbox);

        // Only the title label gets a margin, and only on top and bottom, taken from the caller's
        // marginTop and marginBottom.
        HBox.setMargin(lblTitle, new Insets(marginTop, 0, marginBottom, 0));

        return root;
    }


    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
    {
        // HBox is a subclass of Pane, so createView's result satisfies this override as it is.
        return createView(w, marginTop, marginBottom, r, extra);
    }
}
