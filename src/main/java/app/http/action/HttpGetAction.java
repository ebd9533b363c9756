/*
 * Holds the settings of one HTTP GET request and sends it through HttpRequests.httpGet once
 * placeholders are filled from the variables map. The settings are a URL, the authorization header
 * and the content-type header. A data field is also loaded from JSON and written back, but it is
 * never sent, because execute passes an empty body. getName2 builds a multi-line text of the
 * settings, and createView shows them as a coloured title tab beside a column of label/value
 * lines.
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

public class HttpGetAction extends Action2 {
	/**
	 * Filled once by the static block below with four integer codes, and shared by all instances.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	private String url;
	private String authHeader;
	private String contentType;
	private String data;
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	public HttpGetAction() {
		setProperty("link_ref", "http_get");
	}
	@Override
	public void execute(StringMap variables) {
		// The body argument is always the empty string, so whatever data holds never reaches the
		// request. The map is passed on after the three fields are resolved from it.
		HttpRequests.httpGet(StateManager.resolvePlaceholders(url, variables), StateManager.resolvePlaceholders(authHeader, variables),
				StateManager.resolvePlaceholders(contentType, variables), "", variables);
	}
	@Override
	public String getType() {
		return "HTTP_GET_ACTION";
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
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	@Override
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		object.put("KEY_TYPE", "HTTP_GET_ACTION");
		object.put("kIEn", isEnabled());
		// Stores the URL under GET_URL, while the DELETE and PATCH actions use POST_URL.
		object.put("GET_URL", url);
		object.put("HEADER_AUTH", authHeader);
		object.put("HEADER_CONTENT_TYPE", contentType);
		// data has no setter, so the value written here can only come from an earlier loadJson.
		object.put("DATA", data);
		return object;
	}
	@Override
	public void loadJson(String json) {
		// A field is overwritten only when its key is present, so absent keys leave earlier values
		// in place.
		JSONObject object = new JSONObject(json);
		if(object.has("GET_URL")) {
			url=object.getString("GET_URL");
		}
		if(object.has("HEADER_AUTH")) {
			authHeader=object.getString("HEADER_AUTH");
		}
		if(object.has("HEADER_CONTENT_TYPE")) {
			contentType=object.getString("HEADER_CONTENT_TYPE");
		}
		if(object.has("DATA")) {
			data=object.getString("DATA");
		}
		if (object.has("kIEn")) {
			// The key exists at this point, so the default true is used only when its value is not
			// readable as a boolean.
			setEnabled(object.optBoolean("kIEn", true));
		}
	}
	@Override
	public String getLegacyName() {
		return "[" + getTitle() + "] " + getName2();
	}
	@Override
	public String getTitle() {
		return "HTTP Get";
	}
	@Override
	public String getName2() {
		// The label and the URL are joined with no space between them. Each non-empty header adds
		// a line below: with authHeader "Bearer t", a newline follows, then the authorization
		// label, a space and "Bearer t".
		String name = Messages.getMessage("AddHttpGetActionStage.Label_http_get" )+ url;
		if(authHeader!=null&&!authHeader.isEmpty()) {
			name+="\n";
			name+=Messages.getMessage("HTTP.authorization_header") + " " + authHeader;
		}
		if(contentType!= null&&!contentType.isEmpty()) {
			name+="\n";
			// Uses a different message key from the content-type line in createView.
			name+=Messages.getMessage("AddHttpGetActionStage.content_type_header") + " " + contentType;
		}
		return name;
	}
	@Override
	public Color getColor() {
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
		LabelRow row = new LabelRow();
		row.addLabel(label,200);
		row.addText(value);
		return row.getNode();
	}
	/**
	 * Only marginTop and marginBottom are used, as the side label's vertical margins.
	 */
	public HBox createView(int w,int marginTop,int marginBottom,int r,int extra) {
		// Becomes the tab background in the inline style below.
		String color_hex = Colors.fromFxColor(getColor());
		HBox view = new HBox(0) ;
		
		
		Label sideLabel = new Label(getTitle());
		sideLabel.setStyle(
		    "-fx-background-color: " + color_hex + ";" +
		    "-fx-background-radius: 10 0 0 10;" +
		    "-fx-padding: 0 20 0 20;" +
		    "-fx-text-fill: #ffffff;"
		);
		VBox vBox =new VBox();
		// Insets of top 2 and bottom 10, with no side padding.
		vBox.setPadding(new Insets(2,0,10,0));
		
		// The URL line is always present; the header lines follow only for non-empty values.
		vBox.getChildren().add(createRow(Messages.getMessage("AddHttpGetActionStage.Label_http_get"), url));
		if(authHeader!=null&&!authHeader.isEmpty()) {
			vBox.getChildren().add(createRow(Messages.getMessage("HTTP.authorization_header"), authHeader));
		}
		if(contentType!= null&&!contentType.isEmpty()) {
			vBox.getChildren().add(createRow(Messages.getMessage("HTTP.content_type_header"), contentType));
		}
		view.getChildren().addAll(sideLabel,vBox);
		// Only the top and bottom margins come from the caller.
		HBox.setMargin(sideLabel, new Insets(marginTop, 0, marginBottom, 0));
		return view;
	}
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return createView(w, marginTop, marginBottom, r, extra);
	}
}
