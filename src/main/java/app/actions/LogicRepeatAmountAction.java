/*
 * Holds a repeat count as text that may contain placeholders, shows it as an editable row, and
 * saves it as JSON. buildRow creates an InputRow whose text listener copies each edit into amount,
 * and dispose detaches that listener before dropping the input. getRepeatCount resolves
 * placeholders against a variable map and parses the result, while getName2 resolves without a map
 * for display. execute does nothing itself; the count is exposed only through getRepeatCount.
 */
package app.actions;

import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.core.ui.InputRow;
import app.frames.Messages;
import app.util.Colors;
import app.util.StateManager;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicRepeatAmountAction extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static
    {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Kept as a String rather than an int so placeholder text survives until getRepeatCount
     * resolves it.
     */
    private String amount="0";
    private InputRow amountInput;

    public LogicRepeatAmountAction()
    {
        setProperty("link_ref", "repeat_x_times");
    }

    /**
     * The listener must be removed before the field is nulled, or a later text change would reach
     * onAmountChanged and call updateWidth on a null amountInput.
     */
    @Override
    public void dispose() {
        if(amountInput!=null)
        {
            amountInput.getInput().textProperty().removeListener(amountListener);
            amountInput=null;
        }
        super.dispose();
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public void execute(StringMap variableMap) {
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Held in a field so the exact instance added in buildRow can be passed to removeListener in
     * dispose; a new lambda there would not match.
     */
    private ChangeListener<String> amountListener=(ov,old,newV)-> onAmountChanged(ov,old,newV);

    private void onAmountChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        // Updates on every real change, including a change in letter case alone.
        if(!oldValue.equals(newValue))
        {
            amount=newValue;
            // Resizes the input to fit the new text after amount has been stored.
            amountInput.updateWidth();
        }
    }
    /**
     * Always writes the amount under "kA" as a string, so placeholder text round-trips unchanged.
     */
    @Override
    public JSONObject toJson() {
        JSONObject o=new JSONObject();
        o.put("KEY_TYPE","REPEAT_AMOUNT_ACTION");
        o.put("kA",amount);
        o.put("kIEn",isEnabled());
        return o;
    }

    /**
     * "kA" wins over the older integer key "KEY_AMOUNT_VALUE", which is turned into text (5
     * becomes "5"); if neither key is present, amount keeps its current value.
     */
    @Override
    public void loadJson(String jsonString) {
        JSONObject o=new JSONObject(jsonString);
        if(o.has("kA"))
        {
            amount=o.getString("kA");
        }
        else if(o.has("KEY_AMOUNT_VALUE"))
        {
            amount=""+o.getInt("KEY_AMOUNT_VALUE");
        }
        if(o.has("kIEn"))
        {
            setEnabled(o.optBoolean("kIEn",true));
        }
    }

    @Override
    public String getLegacyName() {
        return "["+getTitle()+"] "+getName2();
    }

    @Override
    public String getTitle() {
        return "Repeater";
    }

    @Override
    public String getName2() {
        // Resolving with a null map gives display text only, for example amount "3" shows as "3
        // times".
        return StateManager.resolvePlaceholders(amount,(StringMap) null)+" times";
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.getPrimaryColor(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.getSecondaryColor(0);
    }

    /**
     * Builds a new row on every call and replaces the inherited row field, so a fresh InputRow and
     * listener are created each time.
     */
    public HBox buildRow(int w,int marginTop, int marginBottom,int radiusTopLeft,int extra)
    {
        String colorString= Colors.fromFxColor(getColor());
        String lightColor=Colors.fromFxColor(getAltColor());
        row = new HBox(0);
        Label text = new Label(Messages.getMessage("LogicRepeatAmountAction.prefix"));
        text.setStyle("-fx-background-color: "+colorString+";-fx-background-radius: "+radiusTopLeft+" 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        row.getChildren().add(text);
        StackPane st=new StackPane();
        st.setStyle("-fx-background-color: "+colorString+";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

        amountInput=new InputRow();
        amountInput.setColors(lightColor,colorString);
        // The listener is attached before the initial text is set, so filling in the text also
        // runs onAmountChanged and its width update.
        amountInput.getInput().textProperty().addListener(amountListener);
        amountInput.setInputText(amount);
        // Queues one more width update on the JavaFX application thread, to run after the current
        // work finishes.
        Platform.runLater(()->amountInput.updateWidth());
        Label text2 = new Label(Messages.getMessage("LogicRepeatAmountAction.postfix"));
        text2.setStyle("-fx-background-color: "+colorString+";-fx-background-radius: 0 10 10 0;-fx-pref-height: 36px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
        st.getChildren().add(amountInput);
        row.getChildren().add(st);
        row.getChildren().add(text2);

        HBox.setMargin(text, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(st, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(text2,new Insets(marginTop,0,marginBottom,0));
        return row;
    }

    /**
     * Parses the resolved text as a base-10 int: "3" gives 3, and "-1" gives -1 unchanged. Text
     * that does not parse, such as "abc" or "", logs an error and yields 2.
     */
    public int getRepeatCount(StringMap map)
    {
        String resolvedAmount=StateManager.resolvePlaceholders(amount,map);
        try
        {
            return Integer.parseInt(resolvedAmount);
        }
        catch(Exception r)
        {
            Logger.getInstance().logError("Actions","The repeat value is invalid. Using 2 as default value");
            return 2;
        }
    }

    @Override
    public Node getToolbarNode() {
        return new ActionToolbar(this).addEnableToggle().addDocsButton().getContainer();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom,int r,int extra)
    {
        return buildRow(w,marginTop,marginBottom,r,extra);
    }
}
