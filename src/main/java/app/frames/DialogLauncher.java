/*
 * Opens the edit dialog that matches an action's concrete type. It returns at once for actions
 * whose isEdit() is false. Otherwise it takes the first matching instanceof branch and builds that
 * stage with the parent plus either null or a one-element array holding the action. It then loads
 * the action into the stage, makes the parent its owner and shows it. An action type with no
 * branch shows nothing.
 */
package app.frames;

import app.http.action.HttpDeleteAction;
import app.http.action.HttpGetAction;
import app.http.action.HttpPatchAction;
import app.http.action.HttpPostAction;
import app.http.action.HttpPutAction;
import app.http.requests.frames.AddHttpDeleteActionStage;
import app.frames.httpput.AddHttpGetStage;
import app.frames.httpput.AddHttpPatchActionStage;
import app.frames.httpput.HttpPostActionStage;
import app.frames.httpput.HttpPutActionStage;
import app.action.input.HoldKeyPressAction;
import app.action.input.KeyPressAction;
import app.action.input.LowLevelKeyPressAction;
import app.action.input.MouseClickAction;
import app.keypress.frame.AddKeyPressActionFrame;
import app.keypress.frame.AddKeyPressActionFrame2;
import app.keypress.frame.KeyPressActionFrame2;
import app.keypress.frame.MouseClickActionStage;
import app.actions2.PowerShellRunnerStage;
import app.actions2.PowerShellScriptAction;
import app.core.actions.Action2;
import app.plugin.PluginAction;
import app.options.dialog.OptionsDialog;
import app.twitter.AddTwitterTweetStage;
import app.twitter.TwitterTweetAction;
import app.upgrade.ChangeGraphicsUpgradeAction;
import app.upgrade.ChangePageGraphicsUpgradeAction;
import app.iconedit.CompactUpgradeStage;
import app.iconedit.UpgradeStage;

import javafx.stage.Stage;

public class DialogLauncher {

    /**
     * The first matching branch wins. A subtype listed after one of its supertypes would therefore
     * open the supertype's dialog.
     */
    public static void open(Action2 selected,Stage parent){
        if(!selected.isEdit()){return;}
        Stage nextStage = null;

        if (selected instanceof PowerShellScriptAction) {
            // This dialog receives the action through setCallback instead of a load method.
            nextStage = new PowerShellRunnerStage(parent, null);
            ((PowerShellRunnerStage) nextStage).setCallback(selected);
        } else if (selected instanceof KeyPressAction) {
            nextStage = new AddKeyPressActionFrame2(parent, null);
            ((AddKeyPressActionFrame2) nextStage).loadAction(selected);
        } else if (selected instanceof ChangeGraphicsUpgradeAction) {
            nextStage = new UpgradeStage(parent, null);
            ((UpgradeStage) nextStage).loadEffect((ChangeGraphicsUpgradeAction) selected);
        } else if (selected instanceof ChangePageGraphicsUpgradeAction) {
            nextStage = new CompactUpgradeStage(parent, null);
            ((CompactUpgradeStage) nextStage).loadEffect((ChangePageGraphicsUpgradeAction) selected);
        } else if (selected instanceof HttpGetAction) {
            nextStage = new AddHttpGetStage(parent, null);
            ((AddHttpGetStage) nextStage).loadAction(selected);
        } else if (selected instanceof HttpPostAction) {
            nextStage = new HttpPostActionStage(parent, null);
            ((HttpPostActionStage) nextStage).loadAction(selected);
        } else if (selected instanceof HttpPutAction) {
            nextStage = new HttpPutActionStage(parent, null);
            ((HttpPutActionStage) nextStage).loadAction(selected);
        } else if (selected instanceof HttpPatchAction) {
            nextStage = new AddHttpPatchActionStage(parent, null);
            ((AddHttpPatchActionStage) nextStage).loadAction(selected);
        } else if (selected instanceof HttpDeleteAction) {
            nextStage = new AddHttpDeleteActionStage(parent, null);
            ((AddHttpDeleteActionStage) nextStage).loadAction(selected);
        } else if (selected instanceof TwitterTweetAction) {
            nextStage = new AddTwitterTweetStage(parent, null);
            ((AddTwitterTweetStage) nextStage).loadTweet(selected);
        } else if (selected instanceof MouseClickAction) {
            nextStage = new MouseClickActionStage(parent, null);
            ((MouseClickActionStage) nextStage).loadAction(selected);
        } else if (selected instanceof PluginAction) {
            // OptionsDialog reads params[0] as the plugin action and builds its form from it. The
            // fields therefore already exist when loadValues fills them.
            nextStage = new OptionsDialog(parent, new Object[]{selected});
            ((OptionsDialog) nextStage).loadValues(selected);
        } else if (selected instanceof HoldKeyPressAction) {
            nextStage = new AddKeyPressActionFrame(parent, new Object[]{selected});
            ((AddKeyPressActionFrame) nextStage).loadAction(selected);
        } else if (selected instanceof LowLevelKeyPressAction) {
            nextStage = new KeyPressActionFrame2(parent, new Object[]{selected});
            ((KeyPressActionFrame2) nextStage).loadAction(selected);
        }

        // Show
        if(nextStage == null){return;}
        // JavaFX requires initOwner before the stage is first shown; called after showing, it
        // throws IllegalStateException.
        nextStage.initOwner(parent);
        nextStage.show();
    }
}
