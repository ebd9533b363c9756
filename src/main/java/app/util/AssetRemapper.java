/*
 * Rewrites the references held by the button actions of a page so that they point at renamed
 * files, flows, pages and states; file paths can also be rewritten in the items of a flow. Each
 * overload that takes a Page walks every grid cell by column and row, fetches the button, and
 * passes its press actions and then its event actions to the list overload of the same name. That
 * list overload does the real work: it tests each action's type and updates the matching field in
 * place. File paths are matched by bare file name at the end of the path, flow ids by equality,
 * and page names and state ids ignoring case. Nothing is returned; callers see the result only
 * through the changed action objects.
 */
package app.util;

import app.action.handlers.ChangePageBackgroundAction;
import app.action.handlers.KeepIconAsFileAction;
import app.action.GoToPageAction;
import app.action.GoToPageOnDeviceAction;
import app.action.writetofile.AppendToFileAction;
import app.action.writetofile.CreateFileAction;
import app.action.writetofile.DeleteFileAction;
import app.action.writetofile.FileContentToStateAction;
import app.action.writetofile.FileGetLineToValueAction;
import app.action.writetofile.FileLineCountAction;
import app.action.writetofile.IfFileAction;
import app.action.writetofile.ReplaceLineInFileAction;
import app.action.writetofile.UrlToFileAction;
import app.action.writetofile.WriteToFileAction;
import app.actions.ExecuteTemplateAction;
import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.actions.state.calculus.AdvancedCalculationAction;
import app.actions.state.calculus.CalculateStatesAction;
import app.actions.state.calculus.GetIndexOfAction;
import app.actions.state.calculus.GetLengthAction;
import app.actions.state.calculus.GetOccurrencesAction;
import app.actions.state.calculus.IncrementCustomStateAction;
import app.actions.state.calculus.RandomizeCustomStateAction;
import app.actions.state.calculus.ReplaceInStateAction;
import app.actions.state.calculus.RoundNumberAction;
import app.actions.state.calculus.SetCaseAction;
import app.actions.state.calculus.SetCustomStateAction;
import app.actions.state.calculus.SplitAndGetAction;
import app.actions.state.calculus.SubstringAction;
import app.actions.state.calculus.TrimValueAction;
import app.actions.state.calculus.UrlToStateAction;
import app.actions2.PowerShellScriptAction;
import app.actions2.RunBatchScriptAction;
import app.actions2.StartApplicationAction;
import app.actions3.ClipboardToValueAction;
import app.actions3.CopyImageToClipboardAction;
import app.core.actions.Action2;
import app.core.variables.DynamicVariable;
import app.core.log.Logger;
import app.core.model4.ButtonConfig;
import app.core.model4.Page;
import app.flow.browser.Flow;
import app.folders.menu.ValueManager;
import app.hue.action.HueRestoreStateFromValueAction;
import app.hue.action.HueStoreCurrentStateAction;
import app.media.actions.PlayAudioAction;
import app.media.actions.PlayAudioAdvancedAction;
import app.obs.action.ObsSetSourceImageAction;
import app.obs.event.StateChangeAction;
import app.pageexport.ui.StateEntry;
import app.rule.condition.Condition;
import app.state.StateDef;
import app.twitch.action.TwitchChannelInfoToValueAction;
import app.twitch.action.TwitchGameInfoToValue;
import app.twitch.action.TwitchProfileImageUrlToValue;
import app.twitch.action.TwitchStreamInfoToValueAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods and keeps no state of its own, so every call works solely on the
 * objects passed in, plus the ValueManager singleton in relinkStates.
 */
public class AssetRemapper {

    /**
     * Applies every file mapping entry to all buttons of the page. The outer loop runs over the
     * mapping, so the whole grid is scanned once per entry. A path rewritten by an earlier entry
     * can be matched again by a later entry whose bare name it ends with, and HashMap iteration
     * order decides which entry runs first. An empty mapping leaves the page untouched.
     */
    public static void remapFilePaths(Page page, HashMap<String, String> fileMapping) {
        for (Map.Entry<String, String> entry : fileMapping.entrySet()) {
            // strip the asset folder prefix to get the bare file name
            String fileNameOld = entry.getKey().replace("externalImages\\", "").replace("externalAudio\\", "").replace("externalTexts\\", "").replace("externalScripts\\", "").replace("externalImages/", "").replace("externalAudio/", "").replace("externalTexts/", "").replace("externalScripts/", "").replace("misc/", "").replace("misc\\", "");
            // replacePathSuffix uses this value unchanged as the complete new path, not as a
            // suffix.
            String fileNameNew = entry.getValue();
            // Cells are addressed as getButton(column, row), so a 5 by 3 page yields 15 buttons
            // per mapping entry, each with two action lists.
            for (int x = 0; x < page.getColumns(); x++) {
                for (int y = 0; y < page.getRows(); y++) {
                    ButtonConfig currentButton = page.getButton(x, y);
                    replacePathSuffix(currentButton.getPressActions(), fileNameOld, fileNameNew);
                    replacePathSuffix(currentButton.getEventActions(), fileNameOld, fileNameNew);
                }
            }
        }
    }

    /**
     * Flow counterpart of the page overload. It derives the bare name the same way but applies it
     * to the flow's item list directly, since a flow has no grid, and each entry again rescans all
     * items.
     */
    public static void remapFilePaths(Flow flow, HashMap<String, String> fileMapping) {
        for (Map.Entry<String, String> entry : fileMapping.entrySet()) {
            // strip the asset folder prefix to get the bare file name
            String fileNameOld = entry.getKey().replace("externalImages\\", "").replace("externalAudio\\", "").replace("externalTexts\\", "").replace("externalScripts\\", "").replace("externalImages/", "").replace("externalAudio/", "").replace("externalTexts/", "").replace("externalScripts/", "").replace("misc/", "").replace("misc\\", "");
            String fileNameNew = entry.getValue();
            replacePathSuffix(flow.getFlowItems(), fileNameOld, fileNameNew);
        }
    }

    /**
     * Scans one action list. For each action of a known file-using type, it replaces the stored
     * path with newPathSuffix when that path ends in a separator followed by oldSuffix. Requiring
     * the separator keeps partial names from matching: with oldSuffix logo.png, C:/img/logo.png
     * matches, but C:/img/mylogo.png does not, and neither does a bare logo.png with no folder.
     * Both / and \ count as separators. Types not listed are left as they are, and only the first
     * matching branch runs for each action.
     */
    public static void replacePathSuffix(ArrayList<Action2> actions, String oldSuffix, String newPathSuffix) {

        for (Action2 a : actions) {
            if (a instanceof StartApplicationAction) {
                StartApplicationAction action = (StartApplicationAction) a;
                // Only run type 2 is considered here; actions with any other run type keep their
                // path even if it ends with the old name.
                if (action.getRunType() == 2 && action.getPath() != null && !action.getPath().isEmpty()) {
                    if (action.getPath().endsWith("/" + oldSuffix) || action.getPath().endsWith("\\" + oldSuffix)) {
                        // The whole path is replaced by the mapping value, so for C:/x/logo.png
                        // and a value of assets/new.png the action ends up with assets/new.png,
                        // not C:/x/assets/new.png.
                        action.setPath(newPathSuffix);
                    }
                }
            } else if (a instanceof RunBatchScriptAction) {
                RunBatchScriptAction action = (RunBatchScriptAction) a;
                // Branches that read a File need the file to exist on disk when the call runs;
                // otherwise the action keeps its old path. The test uses the absolute path, so a
                // relative path is resolved against the working directory before the suffix is
                // checked.
                if (action.getBatchFile() != null && action.getBatchFile().exists()) {
                    if (action.getBatchFile().getAbsolutePath().endsWith("/" + oldSuffix) ||
                            action.getBatchFile().getAbsolutePath().endsWith("\\" + oldSuffix)) {
                        // The path is read through a File getter but written through a string
                        // setter; several branches below use the same pairing.
                        action.setBatchPath(newPathSuffix);
                    }
                }
            } else if (a instanceof PowerShellScriptAction) {
                PowerShellScriptAction action = (PowerShellScriptAction) a;
                if (action.getFile() != null && action.getFile().exists()) {
                    if (action.getFile().getAbsolutePath().endsWith("/" + oldSuffix) ||
                            action.getFile().getAbsolutePath().endsWith("\\" + oldSuffix)) {
                        action.setPath(newPathSuffix);
                    }
                }
            } else if (a instanceof CopyImageToClipboardAction) {
                CopyImageToClipboardAction action = (CopyImageToClipboardAction) a;
                // Branches that read a plain string skip null or empty paths, so only actions that
                // already name a file are changed, whether or not that file exists.
                if (action.getFilePath() != null && !action.getFilePath().isEmpty()) {
                    if (action.getFilePath().endsWith("/" + oldSuffix) ||
                            action.getFilePath().endsWith("\\" + oldSuffix)) {
                        action.setFilePath(newPathSuffix);
                    }
                }
            } else if (a instanceof ChangePageBackgroundAction) {
                ChangePageBackgroundAction action = (ChangePageBackgroundAction) a;
                if (action.getImageFile() != null && action.getImageFile().exists()) {
                    if (action.getImageFile().getAbsolutePath().endsWith("/" + oldSuffix) ||
                            action.getImageFile().getAbsolutePath().endsWith("\\" + oldSuffix)) {
                        action.setFilePath(newPathSuffix);
                    }
                }
            } else if (a instanceof KeepIconAsFileAction) {
                KeepIconAsFileAction action = (KeepIconAsFileAction) a;
                if (action.getFilePath() != null && !action.getFilePath().isEmpty()) {
                    if (action.getFilePath().endsWith("/" + oldSuffix) ||
                            action.getFilePath().endsWith("\\" + oldSuffix)) {
                        action.setFilePath(newPathSuffix);
                    }
                }
            } else if (a instanceof ObsSetSourceImageAction) {
                ObsSetSourceImageAction action = (ObsSetSourceImageAction) a;
                if (action.getImageFile() != null && action.getImageFile().exists()) {
                    if (action.getImageFile().getAbsolutePath().endsWith("/" + oldSuffix) ||
                            action.getImageFile().getAbsolutePath().endsWith("\\" + oldSuffix)) {
                        action.setImagePath(newPathSuffix);
                    }
                }
            } else if (a instanceof PlayAudioAction) {
                PlayAudioAction action = (PlayAudioAction) a;
                // PlayAudioAction is matched on its stored string, while PlayAudioAdvancedAction
                // below needs an existing File, so the two audio actions are updated under
                // different conditions.
                if (action.getAudioPath() != null && !action.getAudioPath().isEmpty()) {
                    if (action.getAudioPath().endsWith("/" + oldSuffix) ||
                            action.getAudioPath().endsWith("\\" + oldSuffix)) {
                        action.setAudioPath(newPathSuffix);
                    }
                }
            } else if (a instanceof PlayAudioAdvancedAction) {
                PlayAudioAdvancedAction action = (PlayAudioAdvancedAction) a;
                if (action.getFile() != null && action.getFile().exists()) {
                    if (action.getFile().getAbsolutePath().endsWith("/" + oldSuffix) ||
                            action.getFile().getAbsolutePath().endsWith("\\" + oldSuffix)) {
                        action.setAudioFile(newPathSuffix);
                    }
                }
            } else if (a instanceof WriteToFileAction) {
                WriteToFileAction action = (WriteToFileAction) a;
                // This type is matched on the path returned by resolvePath with a null argument,
                // fetched anew for each check, while the replacement still goes through
                // setFilePath.
                if (action.resolvePath(null) != null && !action.resolvePath(null).isEmpty()) {
                    if (action.resolvePath(null).endsWith("/" + oldSuffix) ||
                            action.resolvePath(null).endsWith("\\" + oldSuffix)) {
                        action.setFilePath(newPathSuffix);
                    }
                }
            } else if (a instanceof AppendToFileAction) {
                AppendToFileAction action = (AppendToFileAction) a;
                if (action.getFilePath() != null && !action.getFilePath().isEmpty()) {
                    if (action.getFilePath().endsWith("/" + oldSuffix) ||
                            action.getFilePath().endsWith("\\" + oldSuffix)) {
                        action.setFilePath(newPathSuffix);
                    }
                }
            } else if (a instanceof ReplaceLineInFileAction) {
                ReplaceLineInFileAction action = (ReplaceLineInFileAction) a;
                if (action.getFilePath() != null && !action.getFilePath().isEmpty()) {
                    if (action.getFilePath().endsWith("/" + oldSuffix) ||
                            action.getFilePath().endsWith("\\" + oldSuffix)) {
                        action.setFilePath(newPathSuffix);
                    }
                }
            } else if (a instanceof CreateFileAction) {
                CreateFileAction action = (CreateFileAction) a;
                if (action.getFilePath() != null && !action.getFilePath().isEmpty()) {
                    if (action.getFilePath().endsWith("/" + oldSuffix) ||
                            action.getFilePath().endsWith("\\" + oldSuffix)) {
                        action.setFilePath(newPathSuffix);
                    }
                }
            } else if (a instanceof DeleteFileAction) {
                DeleteFileAction action = (DeleteFileAction) a;
                // Same pattern as the write branch, using resolveFilePath(null) for the comparison
                // and setFilePath for the update.
                if (action.resolveFilePath(null) != null && !action.resolveFilePath(null).isEmpty()) {
                    if (action.resolveFilePath(null).endsWith("/" + oldSuffix) ||
                            action.resolveFilePath(null).endsWith("\\" + oldSuffix)) {
                        action.setFilePath(newPathSuffix);
                    }
                }
            } else if (a instanceof FileContentToStateAction) {
                // relinkStates also handles this type; here only its file path is touched, and
                // there only its state fields.
                FileContentToStateAction action = (FileContentToStateAction) a;
                if (action.resolveFilePath(null) != null && !action.resolveFilePath(null).isEmpty()) {
                    if (action.resolveFilePath(null).endsWith("/" + oldSuffix) ||
                            action.resolveFilePath(null).endsWith("\\" + oldSuffix)) {
                        action.setFilePath(newPathSuffix);
                    }
                }
            } else if (a instanceof IfFileAction) {
                IfFileAction action = (IfFileAction) a;
                // The comparison uses the resolved path from getResolvedFilePath, and the new
                // value is stored through setFilePath.
                if (action.getResolvedFilePath() != null && !action.getResolvedFilePath().isEmpty()) {
                    if (action.getResolvedFilePath().endsWith("/" + oldSuffix) ||
                            action.getResolvedFilePath().endsWith("\\" + oldSuffix)) {
                        action.setFilePath(newPathSuffix);
                    }
                }
            } else if (a instanceof UrlToFileAction) {
                UrlToFileAction action = (UrlToFileAction) a;
                if (action.getFilePath() != null && !action.getFilePath().isEmpty()) {
                    if (action.getFilePath().endsWith("/" + oldSuffix) ||
                            action.getFilePath().endsWith("\\" + oldSuffix)) {
                        action.setFilePath(newPathSuffix);
                    }
                }
            }


        }

    }

    /**
     * Rewrites the flow ids used by template-execution actions on every button of the page, in
     * both press and event lists.
     */
    public static void remapIds(Page page, HashMap<Integer, Integer> idMapping) {
        for (int x = 0; x < page.getColumns(); x++) {
            for (int y = 0; y < page.getRows(); y++) {
                ButtonConfig currentButton = page.getButton(x, y);
                remapIds(currentButton.getPressActions(), idMapping);
                remapIds(currentButton.getEventActions(), idMapping);
            }
        }
    }

    /**
     * Only ExecuteTemplateAction is inspected, and any id without an entry is left as is. The
     * mapping is searched entry by entry, and the loop stops at the first hit, so ids are not
     * chained within one call. For example, with 5 mapped to 7 and 7 mapped to 9, an action on
     * flow 5 ends on 7, not 9, while an action already on 7 moves to 9.
     */
    public static void remapIds(ArrayList<Action2> actions, HashMap<Integer, Integer> idMapping) {
        for (Action2 a : actions) {
            if (a instanceof ExecuteTemplateAction) {
                ExecuteTemplateAction action = (ExecuteTemplateAction) a;
                for (Map.Entry<Integer, Integer> mapping : idMapping.entrySet()) {
                    if (action.getFlowId() == mapping.getKey()) {
                        action.setFlowId(mapping.getValue());
                        break;
                    }
                }

            }
        }
    }

    /**
     * Renames the target pages of navigation actions on every button of the page, in press and
     * event lists alike.
     */
    public static void remapNames(Page page, HashMap<String, String> nameMapping) {
        for (int x = 0; x < page.getColumns(); x++) {
            for (int y = 0; y < page.getRows(); y++) {
                ButtonConfig currentButton = page.getButton(x, y);
                remapNames(currentButton.getPressActions(), nameMapping);
                remapNames(currentButton.getEventActions(), nameMapping);
            }
        }
    }

    /**
     * Both page-switch action types are handled the same way. The stored page name is compared
     * with each key ignoring case, so a target of HOME matches the key home. The first match
     * replaces the name with the mapping value exactly as given, and the break keeps another entry
     * in the same call from renaming it again.
     */
    public static void remapNames(ArrayList<Action2> actions, HashMap<String, String> nameMapping) {
        for (Action2 a : actions) {
            if (a instanceof GoToPageAction) {
                GoToPageAction action = (GoToPageAction) a;
                for (Map.Entry<String, String> mapping : nameMapping.entrySet()) {
                    if (action.getPageName().equalsIgnoreCase(mapping.getKey())) {
                        action.setPageName(mapping.getValue());
                        break;
                    }
                }

            } else if (a instanceof GoToPageOnDeviceAction) {
                // Same rule for the device variant; only its page name is changed here.
                GoToPageOnDeviceAction action = (GoToPageOnDeviceAction) a;
                for (Map.Entry<String, String> mapping : nameMapping.entrySet()) {
                    if (action.getPageName().equalsIgnoreCase(mapping.getKey())) {
                        action.setPageName(mapping.getValue());
                        break;
                    }
                }

            }
        }
    }

    /**
     * Relinks state references on every button of the page, press actions first and then event
     * actions, in the same column-then-row order as the other page overloads.
     */
    public static void relinkStates(Page page, ArrayList<StateEntry> stateList) {
        for (int x = 0; x < page.getColumns(); x++) {
            for (int y = 0; y < page.getRows(); y++) {
                ButtonConfig currentButton = page.getButton(x, y);
                relinkStates(currentButton.getPressActions(), stateList);
                relinkStates(currentButton.getEventActions(), stateList);
                // Pauses one millisecond after each cell, so the call takes at least as many
                // milliseconds as the page has cells, for example 15 ms for a 5 by 3 grid.
                ThreadUtils.sleep(1L);
            }
        }
    }


    /**
     * Each StateEntry pairs an original id with a new id and a new name; ids are compared ignoring
     * case, and the first matching entry wins. Branches differ by where the action keeps its state
     * reference: a raw name field, condition variables, an id looked up in ValueManager, or a
     * StateDef held by the action itself. Actions with no matching entry, and types not listed,
     * are left unchanged.
     */
    public static void relinkStates(ArrayList<Action2> actions, ArrayList<StateEntry> stateList) {
        for (Action2 a : actions) {
            if (a instanceof IfStatementAction) {
                IfStatementAction action = (IfStatementAction) a;
                for (StateEntry entry : stateList) {
                    // The stored state name is compared directly with the original id and replaced
                    // by the new id, so after relinking this field holds an id; the new name is
                    // not used.
                    if (entry.getOriginalId().equalsIgnoreCase(action.getStateName())) {
                        action.setStateName(entry.getNewId());
                        break;
                    }
                }
            } else if (a instanceof ExtendedIfStatement) {
                ExtendedIfStatement action = (ExtendedIfStatement) a;
                // Each condition's variable is matched on its own, so conditions on different
                // states are relinked independently.
                for (Condition currentCondition : action.getConditions()) {
                    DynamicVariable variable = currentCondition.getVariable();
                    // Conditions without a variable are skipped.
                    if (variable != null) {
                        for (StateEntry stateEntry : stateList) {
                            if (stateEntry.getOriginalId().equalsIgnoreCase(variable.getId())) {
                                // The variable object is updated in place; no setter on the
                                // condition or the action is called.
                                variable.setId(stateEntry.getNewId());
                                break;
                            }
                        }
                    }
                }
            } else if (a instanceof SetCustomStateAction) {
                SetCustomStateAction action = (SetCustomStateAction) a;
                // The state is resolved through the ValueManager singleton by the action's current
                // id, and matching then uses the id of the returned StateDef. An unregistered id
                // yields null and leaves the action untouched. These lookup branches therefore
                // only relink while the original states are still known to ValueManager.
                StateDef oldState = ValueManager.getInstance().getValueById(action.getStateId());
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            // This branch and the increment branch update both id and display
                            // name; the randomize and state-change branches below update only the
                            // id.
                            action.setStateId(entry.getNewId());
                            action.setStateName(entry.getNewName());
                            break;
                        }
                    }
                }
            } else if (a instanceof IncrementCustomStateAction) {
                IncrementCustomStateAction action = (IncrementCustomStateAction) a;
                StateDef oldState = ValueManager.getInstance().getValueById(action.getStateId());
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            action.setStateId(entry.getNewId());
                            action.setStateName(entry.getNewName());
                            break;
                        }
                    }
                }
            } else if (a instanceof RandomizeCustomStateAction) {
                RandomizeCustomStateAction action = (RandomizeCustomStateAction) a;
                StateDef oldState = ValueManager.getInstance().getValueById(action.getStateId());
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            action.setStateId(entry.getNewId());
                            break;
                        }
                    }
                }
            } else if (a instanceof StateChangeAction) {
                // Unlike the three lookup branches above, a failed lookup here is reported.
                StateChangeAction action = (StateChangeAction) a;
                StateDef oldState = ValueManager.getInstance().getValueById(action.getStateId());
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            action.setStateId(entry.getNewId());
                            break;
                        }
                    }
                } else {
                    // Logged as a warning, after which the loop goes on with the next action; the
                    // message itself says this lookup is expected to fail for ids of native
                    // states.
                    Logger.getInstance().logWarn("Pages", "Importing Page has issues: Given state id is not available (ignore if native TP state): " + action.getStateId());
                }
            } else if (a instanceof FileContentToStateAction) {
                FileContentToStateAction action = (FileContentToStateAction) a;
                // For this type, the field read as a state name is looked up as an id. On a match
                // it is set to the new id, and the value name receives the new display name.
                StateDef oldState = ValueManager.getInstance().getValueById(action.getStateName());
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            action.setStateName(entry.getNewId());
                            action.setValueName(entry.getNewName());
                            break;
                        }
                    }
                }
            } else if (a instanceof FileGetLineToValueAction) {
                FileGetLineToValueAction action = (FileGetLineToValueAction) a;
                // From here on, each action holds its own StateDef, so no ValueManager lookup is
                // made: a null StateDef is skipped, and otherwise its id is matched against the
                // entries.
                StateDef oldState = action.getValue();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            // The id and pretty name are changed on the object the getter
                            // returned, which is then passed back through the setter, so the
                            // action ends up with the new values whether the getter returned its
                            // own field or a copy.
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setValue(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof FileLineCountAction) {
                FileLineCountAction action = (FileLineCountAction) a;
                StateDef oldState = action.getValue();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setValue(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof CalculateStatesAction) {
                // The remaining branches repeat the same get, match, change and set sequence. They
                // differ only in the getter and setter names for the state field, such as
                // getState, getTargetValue, getDestination, getStoredValue or getStateValue.
                CalculateStatesAction action = (CalculateStatesAction) a;
                StateDef oldState = action.getState();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setState(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof AdvancedCalculationAction) {
                AdvancedCalculationAction action = (AdvancedCalculationAction) a;
                StateDef oldState = action.getState();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setState(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof HueStoreCurrentStateAction) {
                HueStoreCurrentStateAction action = (HueStoreCurrentStateAction) a;
                StateDef oldState = action.getState();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setState(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof HueRestoreStateFromValueAction) {
                HueRestoreStateFromValueAction action = (HueRestoreStateFromValueAction) a;
                StateDef oldState = action.getState();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setState(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof SubstringAction) {
                SubstringAction action = (SubstringAction) a;
                StateDef oldState = action.getTargetValue();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setTargetValue(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof GetLengthAction) {
                GetLengthAction action = (GetLengthAction) a;
                StateDef oldState = action.getTargetValue();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setTargetValue(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof GetIndexOfAction) {
                GetIndexOfAction action = (GetIndexOfAction) a;
                StateDef oldState = action.getState();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setState(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof GetOccurrencesAction) {
                GetOccurrencesAction action = (GetOccurrencesAction) a;
                StateDef oldState = action.getTargetValue();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setTargetValue(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof RoundNumberAction) {
                RoundNumberAction action = (RoundNumberAction) a;
                StateDef oldState = action.getState();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setState(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof TrimValueAction) {
                TrimValueAction action = (TrimValueAction) a;
                StateDef oldState = action.getDestination();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setDestination(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof SplitAndGetAction) {
                // Writes a message through the error log each time a SplitAndGetAction is visited,
                // before and regardless of any match.
                Logger.getInstance().logError("System", "Checking split");
                SplitAndGetAction action = (SplitAndGetAction) a;
                StateDef oldState = action.getTargetValue();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setTargetValue(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof ReplaceInStateAction) {
                ReplaceInStateAction action = (ReplaceInStateAction) a;
                StateDef oldState = action.getState();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setState(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof UrlToStateAction) {
                UrlToStateAction action = (UrlToStateAction) a;
                StateDef oldState = action.getState();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setState(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof SetCaseAction) {
                SetCaseAction action = (SetCaseAction) a;
                StateDef oldState = action.getState();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setState(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof ClipboardToValueAction) {
                ClipboardToValueAction action = (ClipboardToValueAction) a;
                StateDef oldState = action.getTargetValue();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setTargetValue(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof TwitchGameInfoToValue) {
                TwitchGameInfoToValue action = (TwitchGameInfoToValue) a;
                StateDef oldState = action.getValue();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setValue(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof TwitchChannelInfoToValueAction) {
                TwitchChannelInfoToValueAction action = (TwitchChannelInfoToValueAction) a;
                StateDef oldState = action.getStoredValue();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setStoredValue(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof TwitchStreamInfoToValueAction) {
                TwitchStreamInfoToValueAction action = (TwitchStreamInfoToValueAction) a;
                StateDef oldState = action.getStateValue();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            action.setStateValue(oldState);
                            break;
                        }
                    }
                }
            } else if (a instanceof TwitchProfileImageUrlToValue) {
                // This type is read through getSelectedValue, but the updated StateDef is written
                // back differently from the others.
                TwitchProfileImageUrlToValue action = (TwitchProfileImageUrlToValue) a;
                StateDef oldState = action.getSelectedValue();
                if (oldState != null) {
                    for (StateEntry entry : stateList) {
                        if (entry.getOriginalId().equalsIgnoreCase(oldState.getStateId())) {
                            oldState.setStateId(entry.getNewId());
                            oldState.setPrettyName(entry.getNewName());
                            // Instead of a typed setter, the StateDef is serialised with toJson
                            // and stored as a string under the key kS through putValue.
                            action.putValue("kS", oldState.toJson().toString());
                            break;
                        }
                    }
                }
            }

        }

    }


}
