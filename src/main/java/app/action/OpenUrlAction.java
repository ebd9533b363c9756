package app.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.core.ui.PickerField;
import app.core.ui.TemplateEditor;
import app.core.ui.ValueListener;
import app.core.utilities.Pref;
import app.util.Colors;
import app.util.StateManager;

import java.awt.Color;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class OpenUrlAction extends Action2 {

  public OpenUrlAction() {

    setProperty("link_ref", "open_url");

  }

  private String url = "";

  @Override
  public void execute(StringMap vars) {

    Desktop desktop = Desktop.getDesktop();
    try {
      // Placeholders are resolved per run from vars. A malformed result raises URISyntaxException
      // and a failed launch raises IOException, and both lead to the retry below.
      desktop.browse(new URI(StateManager.resolvePlaceholders(url, vars)));
    } catch (IOException | URISyntaxException e) {
      logError("Error Open Url Action: " + e.getMessage());
      try {
        URI uri = fixUri(new URI(url));
        desktop.browse(uri);
      } catch (IOException | URISyntaxException e1) {
        logError("Error Open Url Action (after uri fix): " + e1.getMessage());
      }
    }

  }

  private URI fixUri(URI uri) throws URISyntaxException {

    return new URI("http://" + uri.getPath());

  }

  public String getUrl() {

    return url;

  }

  public void setUrl(String url) {

    this.url = url;

  }

  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {

    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);

  }

  @Override
  public String toJsonString() {

    return this.toJson().toString();

  }

  @Override
  public JSONObject toJson() {

    JSONObject data = new JSONObject();
    // Only the type tag, the enabled flag and the url are written; loadJson reads back the last
    // two.
    data.put("KEY_TYPE", "OPEN_URL_ACTION");
    data.put("kIEn", this.isEnabled());
    data.put("KEY_URL", url);

    return data;

  }

  @Override
  public void loadJson(String json) {

    JSONObject data = new JSONObject(json);

    // Missing keys leave current values untouched, so partial JSON keeps an empty url and the
    // existing enabled state. A kIEn value that is not a boolean reads as true.
    if (data.has("KEY_URL")) {
      url = data.getString("KEY_URL");
    }

    if (data.has("kIEn")) {
      this.setEnabled(data.optBoolean("kIEn", true));
    }

  }

  @Override
  public String getLegacyName() {

    // A url of "example.com" yields "[Open webpage] example.com".
    return "[" + getTitle() + "] " + getName2();

  }

  private void logError(String message) {

    System.out.println("LOG -- " + message);
  }

  @Override
  public String getTitle() {

    return "Open webpage";
  }

  @Override
  public String getName2() {

    return url;
  }

  @Override
  public Color getColor() {

    return ThemeSchemes.ThemeColors.primaryColor(3);
  }

  @Override
  public Color getAltColor() {

    return ThemeSchemes.ThemeColors.altColor(3);
  }

  @Override
  public boolean isEdit() {

    return false;

  }

  // START JAVAFX

  private PickerField urlTextField;
  private TemplateEditor urlEditor;

  public HBox buildPane(int w, int marginTop, int marginBottom, int r, int extra) {

    String color1 = Colors.fromFxColor(getColor());
    String color2 = Colors.fromFxColor(getAltColor());

    // The inherited row is built once and returned as is on later calls, so the first call's
    // margins and radii stay.
    if (row != null) return row;

    row = new HBox(0.0);

    // Label part
    Label name = new Label(getTitle());
    name.setStyle("-fx-background-color: " + color1 + ";"
            + "-fx-background-radius: " + r + " 0 0 " + extra + "; "
            + "-fx-pref-height: 36px;"
            + "-fx-padding: 0 0 0 20;"
            + "-fx-text-fill: #ffffff;");

    row.getChildren().add(name);

    // content part
    StackPane urlPane = new StackPane();
    urlPane.setStyle("-fx-background-color: " + color1 + ";"
            + "\t-fx-pref-height: 36px;"
            + "-fx-padding: 0 10 0 10;"
            + "-fx-background-radius: 0 10 10 0;"
            + "-fx-text-fill: #ffffff;");

    // The preference is read only when the row is first built, so changing it later does not
    // switch an existing row's editor.
    boolean showAsTags = Pref.getInstance().getShowCodesAsTags();
    if (showAsTags) {
      urlEditor = new TemplateEditor(new ValueListener() {
        @Override
        public void onValueChanged(String val) {

          setUrl(val);

        }
      });
      urlEditor.setColors(color2, color1);
      urlEditor.setValue(getUrl());
      urlPane.getChildren().add(urlEditor);
    } else {
      urlTextField = new PickerField();
      urlTextField.setColors(color2, color1);
      urlTextField.setText(getUrl());
      urlTextField.getTextField().textProperty().addListener((ob, o, n) -> {
        // Writes back only on a real change, then regrows the field to fit the new text.
        if (o.equals(n) == false) {
          setUrl(n);
          urlTextField.resizeField();
        }
      });
      // Deferred to a later turn of the FX thread, so the first resize runs after the field has
      // been set up and added.
      Platform.runLater(()->{
        urlTextField.resizeField();
      });
      urlPane.getChildren().add(urlTextField);
    }

    row.getChildren().add(urlPane);

    HBox.setMargin(name, new Insets(marginTop, 0.0, marginBottom, 0.0));
    HBox.setMargin(urlPane, new Insets(marginTop, 0.0, marginBottom, 0.0));

    return row;

  }

  @Override
  public boolean isShown() {

    // Hidden when the url is null, empty or whitespace only, whatever the inherited visibility
    // says.
    return url != null && url.trim().isEmpty() == false && super.isShown();

  }

  @Override
  public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

    return this.buildPane(w, marginTop, marginBottom, r, extra);

  }

}
