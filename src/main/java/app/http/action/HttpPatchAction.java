/*
 * Holds the settings of one HTTP PATCH request and sends it through HttpRequests.httpPatch. The
 * settings are a URL, the authorization and content-type headers, a body, and three custom header
 * pairs. execute resolves placeholders in each setting against the variables map and then passes
 * the map itself along with them. toJson writes the settings and the enabled flag to a JSONObject,
 * and loadJson copies back only the keys it finds. createView renders a coloured title tab next to
 * a column of lines, showing the URL always and the other values only when they are non-empty.
 */
package app.http.action;

import app.core.controls.LabelRow;
import app.core.actions.Action2;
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

public class HttpPatchAction extends Action2 {
	/**
	 * Populated once by the static block with four integer codes; a single set serves every
	 * instance.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	private String url;
	private String authHeader;
	private String contentType;
	private String data;
	/**
	 * The numbered desc and value fields pair up by number, both as neighbouring arguments in
	 * execute and as label and text of one line in createView.
	 */
	private String customHeaderDesc1;
	private String customHeaderDesc2;
	private String customHeaderDesc3;
	private String customHeaderValue1;
	private String customHeaderValue2;
	private String customHeaderValue3;
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public HttpPatchAction() {
		// Sets the link_ref property, the same key the GET and DELETE actions give their own
		// values.
		this.setProperty("link_ref", "http_patch");
	}
	@Override
	public void execute(StringMap variables) {
		// Each field is resolved separately, so placeholders work in header names as well as
		// values. The order is url, auth, content type and body, then desc1, value1, desc2,
		// value2, desc3, value3, and finally the map.
		HttpRequests.httpPatch(StateManager.resolvePlaceholders(url, variables), StateManager.resolvePlaceholders(authHeader, variables),
				StateManager.resolvePlaceholders(contentType, variables), StateManager.resolvePlaceholders(data, variables),
		StateManager.resolvePlaceholders(customHeaderDesc1, variables), StateManager.resolvePlaceholders(customHeaderValue1, variables)
		, StateManager.resolvePlaceholders(customHeaderDesc2, variables), StateManager.resolvePlaceholders(customHeaderValue2, variables),
		StateManager.resolvePlaceholders(customHeaderDesc3, variables), StateManager.resolvePlaceholders(customHeaderValue3, variables)
				, variables);
	}
	@Override
	public String getType() {
		return "HTTP_PATCH_ACTION";
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getAuthHeader() {
		return authHeader;
	}
	public void setAuthHeader(String authHeader) {
		this.authHeader = authHeader;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getCustomHeaderDesc1() {
		return customHeaderDesc1;
	}
	public void setCustomHeaderDesc1(String customHeaderDesc1) {
		this.customHeaderDesc1 = customHeaderDesc1;
	}
	public String getCustomHeaderDesc2() {
		return customHeaderDesc2;
	}
	public void setCustomHeaderDesc2(String customHeaderDesc2) {
		this.customHeaderDesc2 = customHeaderDesc2;
	}
	public String getCustomHeaderDesc3() {
		return customHeaderDesc3;
	}
	public void setCustomHeaderDesc3(String customHeaderDesc3) {
		this.customHeaderDesc3 = customHeaderDesc3;
	}
	public String getCustomHeaderValue1() {
		return customHeaderValue1;
	}
	public void setCustomHeaderValue1(String customHeaderValue1) {
		this.customHeaderValue1 = customHeaderValue1;
	}
	public String getCustomHeaderValue2() {
		return customHeaderValue2;
	}
	public void setCustomHeaderValue2(String customHeaderValue2) {
		this.customHeaderValue2 = customHeaderValue2;
	}
	public String getCustomHeaderValue3() {
		return customHeaderValue3;
	}
	public void setCustomHeaderValue3(String customHeaderValue3) {
		this.customHeaderValue3 = customHeaderValue3;
	}
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	@Override
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		// KEY_TYPE matches getType, so the stored object names its own action type.
		object.put("KEY_TYPE", "HTTP_PATCH_ACTION");
		object.put("kIEn", this.isEnabled());
		// Uses POST_URL, the same key as the DELETE action, so only KEY_TYPE tells the two stored
		// objects apart. A null field is dropped from the object by put rather than written as
		// null.
		object.put("POST_URL", url);
		object.put("HEADER_AUTH", authHeader);
		object.put("HEADER_CONTENT_TYPE", contentType);
		object.put("DATA", data);
		object.put("CUSTOM_HEADER_DESC_ONE", customHeaderDesc1);
		object.put("CUSTOM_HEADER_DESC_TWO", customHeaderDesc2);
		object.put("CUSTOM_HEADER_DESC_THREE", customHeaderDesc3);
		object.put("CUSTOM_HEADER_VALUE_ONE", customHeaderValue1);
		object.put("CUSTOM_HEADER_VALUE_TWO", customHeaderValue2);
		object.put("CUSTOM_HEADER_VALUE_THREE", customHeaderValue3);
		return object;
	}
	@Override
	public void loadJson(String json) {
		// Keys that are missing leave the matching fields untouched, so old values can survive a
		// load into an instance that already has settings.
		JSONObject object = new JSONObject(json);
		if(object.has("POST_URL")) {
			url=object.getString("POST_URL");
		}
		if(object.has("HEADER_AUTH")) {
			authHeader=object.getString("HEADER_AUTH");
		}
		if(object.has("HEADER_CONTENT_TYPE")) {
			contentType=object.getString("HEADER_CONTENT_TYPE");
		}
		if(object.has("DATA")) {
			data=object.getString("DATA");
		}if(object.has("CUSTOM_HEADER_DESC_ONE")) {
			customHeaderDesc1=object.getString("CUSTOM_HEADER_DESC_ONE");
		}if(object.has("CUSTOM_HEADER_DESC_TWO")) {
			customHeaderDesc2=object.getString("CUSTOM_HEADER_DESC_TWO");
		}if(object.has("CUSTOM_HEADER_DESC_THREE")) {
			customHeaderDesc3=object.getString("CUSTOM_HEADER_DESC_THREE");
		}if(object.has("CUSTOM_HEADER_VALUE_ONE")) {
			customHeaderValue1=object.getString("CUSTOM_HEADER_VALUE_ONE");
		}if(object.has("CUSTOM_HEADER_VALUE_TWO")) {
			customHeaderValue2=object.getString("CUSTOM_HEADER_VALUE_TWO");
		}if(object.has("CUSTOM_HEADER_VALUE_THREE")) {
			customHeaderValue3=object.getString("CUSTOM_HEADER_VALUE_THREE");
		}
		if (object.has("kIEn")) {
			// The key is present, so true is used only when its value cannot be read as a boolean.
			setEnabled(object.optBoolean("kIEn", true));
		}
	}
	@Override
	public String getLegacyName() {
		// For example, url "/items/7" yields "[HTTP Patch] /items/7", and a null url prints as
		// null.
		return "[" + getTitle() + "] " + getName2();
	}
	@Override
	public String getTitle() {
		return "HTTP Patch";
	}
	@Override
	public String getName2() {
		
		// Returns the URL before placeholder resolution.
		return url;
	}
	@Override
	public Color getColor() {
		// Passes the same argument 3 as the GET and DELETE actions, giving all three the same
		// colours.
		return ThemeColors.getColor(3);
	}

	@Override
	public Color getAltColor() {
		return ThemeColors.getAltColor(3);
	}
	
	@Override
	public boolean isEdit() {
		return true;
	}
	private Node createRow(String label,String value) {
		// Each line passes the same fixed 200 together with its label text.
		LabelRow row = new LabelRow();
		row.addLabel(label,200);
		row.addText(value);
		return row.getNode();
	}
	/**
	 * Only marginTop and marginBottom are used, as the side label's top and bottom margins; the other
	 * parameters are ignored.
	 */
	public HBox createView(int w,int marginTop,int marginBottom,int r,int extra) {
		// Spliced into the inline style as the tab background.
		String color_hex = Colors.fromFxColor(getColor());
		String color_hex_alt = Colors.fromFxColor(getAltColor());
		HBox view = new HBox(0) ;
		
		
		Label sideLabel = new Label(getTitle());
		// Only the left corners are rounded, so the tab joins the column on its right; the text is
		// white.
		sideLabel.setStyle(
		    "-fx-background-color: " + color_hex + ";" +
		    "-fx-background-radius: 10 0 0 10;" +
		    "-fx-padding: 0 20 0 20;" +
		    "-fx-text-fill: #ffffff;"
		);
		VBox vBox =new VBox();
		// Padding is 2 on top and 10 below, with no side padding.
		vBox.setPadding(new Insets(2,0,10,0));
		
		// Added even when url is null or empty; the lines after it need non-empty values.
		vBox.getChildren().add(createRow(Messages.getMessage("HttpPatchAction.Label_http_patch"), url));
		if(authHeader!=null&&!authHeader.isEmpty()) {
			vBox.getChildren().add(createRow(Messages.getMessage("HTTP.authorization_header"), authHeader));
		}
		if(contentType!= null&&!contentType.isEmpty()) {
			vBox.getChildren().add(createRow(Messages.getMessage("HTTP.content_type_header"), contentType));
		}
		// Shown whenever the value is non-empty; a null name then appears as "null:".
		if(customHeaderValue1!=null&&!customHeaderValue1.isEmpty()) {
			vBox.getChildren().add(createRow(customHeaderDesc1 + ":", customHeaderValue1));
		}
		if(customHeaderValue2!=null&&!customHeaderValue2.isEmpty()) {
			vBox .getChildren().add(createRow(customHeaderDesc2 + ":", customHeaderValue2));
		}
		if(customHeaderValue3!=null&&!customHeaderValue3.isEmpty()) {
			vBox.getChildren().add(createRow(customHeaderDesc3 + ":", customHeaderValue3));
		}
		view.getChildren().addAll(sideLabel,vBox);
		// Only top and bottom margins are taken from the caller.
		HBox.setMargin(sideLabel, new Insets(marginTop, 0, marginBottom, 0));
		return view;
	}
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The HBox is returned as the Pane.
		return createView(w, marginTop, marginBottom, r, extra);
	}
}
