/*
 * Gathers, from a list of actions, the states and files those actions refer to, and appends each
 * one to a list that the caller owns. Because nothing is returned, several action lists can be fed
 * into the same list in turn. Each collector walks the actions once and picks out the types it
 * knows with instanceof. It then reads the state or path held by the action and adds it only if
 * the list does not already hold it. States are compared with contains, and files by absolute path
 * ignoring case. Every file collector except the icon one skips paths that are null, empty or not
 * on disk at the time of the call.
 */
package app.util;

import app.actions3.ClipboardToValueAction;
import app.actions3.CopyImageToClipboardAction;
import app.action.handlers.ChangeButtonVisualsAction;
import app.action.handlers.ChangePageBackgroundAction;
import app.action.handlers.KeepIconAsFileAction;
import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.rule.condition.Condition;
import app.obs.event.StateChangeAction;
import app.media.actions.PlayAudioAction;
import app.media.actions.PlayAudioAdvancedAction;
import app.actions.state.calculus.AdvancedCalculationAction;
import app.actions.state.calculus.CalculateStatesAction;
import app.actions.state.calculus.IncrementCustomStateAction;
import app.actions.state.calculus.RandomizeCustomStateAction;
import app.actions.state.calculus.ReplaceInStateAction;
import app.actions.state.calculus.SetCaseAction;
import app.actions.state.calculus.SetCustomStateAction;
import app.actions.state.calculus.UrlToStateAction;
import app.actions2.PowerShellScriptAction;
import app.actions2.RunBatchScriptAction;
import app.actions2.StartApplicationAction;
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
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.hue.action.HueRestoreStateFromValueAction;
import app.hue.action.HueStoreCurrentStateAction;
import app.obs.action.ObsSetSourceImageAction;
import app.twitch.action.TwitchChannelInfoToValueAction;
import app.twitch.action.TwitchGameInfoToValue;
import app.twitch.action.TwitchProfileImageUrlToValue;
import app.twitch.action.TwitchStreamInfoToValueAction;
import app.folders.menu.ValueManager;
import app.state.StateDef;

import java.io.File;
import java.util.ArrayList;

public class FileCollector {

    /**
     * Adds each state definition an action refers to, skipping null ones, ones already in the list
     * (by equals) and, unless includeLocal is true, any whose id begins with "$local{". The
     * contains search runs on every add, so the cost grows with list size times action count.
     * Example: with includeLocal false, ten actions that all use a state with id "x" add it once,
     * while a state with id "$local{x}" is never added.
     */
    public static void collectStates(ArrayList<StateDef> states, ArrayList<Action2> actions, boolean includeLocal){
        for(Action2 item : actions){
            // The instanceof chain stops at the first match, so an action that matched an earlier
            // branch never reaches a later one. FileContentToStateAction is only tested here for
            // its state; its file path is collected in collectTextFiles.
            if(item instanceof IfStatementAction action){
                // The action holds only an id, so the definition is looked up now through the
                // ValueManager singleton; if that lookup gives null, nothing is added for this
                // action.
                StateDef state = ValueManager.getInstance().getValueById(action.getStateName());
                if(state != null && !states.contains(state)){
                    // The local-prefix test runs only after the null and duplicate checks pass,
                    // and every branch below repeats it unchanged, so a change to the rule must be
                    // made in each branch.
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof ExtendedIfStatement action){
                // Each condition of the statement is checked in turn, so one action can add
                // several states; a condition whose value type is null is skipped without ending
                // the loop.
                for(Condition condition : action.getConditions()){
                    StateDef state = condition.getValueType();
                    if(state != null && !states.contains(state)){
                        if(!state.getStateId().startsWith("$local{") || includeLocal)
                            states.add(state);
                    }
                }
            }else if(item instanceof SetCustomStateAction action){
                StateDef state = ValueManager.getInstance().getValueById(action.getStateName());
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof IncrementCustomStateAction action){
                StateDef state = ValueManager.getInstance().getValueById(action.getStateName());
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof RandomizeCustomStateAction action){
                StateDef state = ValueManager.getInstance().getValueById(action.getStateId());
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof StateChangeAction action){
                StateDef state = ValueManager.getInstance().getValueById(action.getStateName());
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof FileContentToStateAction action){
                StateDef state = ValueManager.getInstance().getValueById(action.getStateName());
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof FileGetLineToValueAction action){
                // From here on, the branches take the definition object straight from the action
                // instead of resolving an id, so no ValueManager lookup happens and the object
                // goes in as the action returns it.
                StateDef state = action.getValue();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof FileLineCountAction action){
                StateDef state = action.getValue();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof CalculateStatesAction action){
                StateDef state = action.getState();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof AdvancedCalculationAction action){
                StateDef state = action.getState();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof HueStoreCurrentStateAction action){
                StateDef state = action.getState();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof HueRestoreStateFromValueAction action){
                StateDef state = action.getState();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof ReplaceInStateAction action){
                StateDef state = action.getState();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof UrlToStateAction action){
                StateDef state = action.getState();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof SetCaseAction action){
                StateDef state = action.getState();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof ClipboardToValueAction action){
                StateDef state = action.getTargetValue();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof TwitchGameInfoToValue action){
                StateDef state = action.getValue();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof TwitchChannelInfoToValueAction action){
                StateDef state = action.getStoredValue();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof TwitchStreamInfoToValueAction action){
                StateDef state = action.getStateValue();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }else if(item instanceof TwitchProfileImageUrlToValue action){
                StateDef state = action.getSelectedValue();
                if(state != null && !states.contains(state)){
                    if(!state.getStateId().startsWith("$local{") || includeLocal)
                        states.add(state);
                }
            }
        }
    }


    /**
     * Collects image files for the clipboard-copy, page-background, keep-icon and source-image
     * actions. Some of these actions give a path string, which is wrapped in a new File; others
     * give a File. Relative paths are compared through getAbsolutePath, so they resolve against
     * the process working directory. Example: if "C:\img\Logo.png" is already in the list, an
     * action path "c:\IMG\logo.png" matches it ignoring case and is not added.
     */
    public static void collectImageFiles(ArrayList<File> files, ArrayList<Action2> actions) {
        for(Action2 item : actions){
            if(item instanceof CopyImageToClipboardAction action){
                // A null or empty path is skipped, and the existence test means a file removed
                // after the action was set up is left out.
                if(action.getFilePath() != null && !action.getFilePath().isEmpty()){
                    File pathFile = new File(action.getFilePath());
                    if(pathFile.exists()) {
                        // Linear scan of the list built so far; the first case-insensitive
                        // absolute-path match marks the file as present and stops the scan.
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }else if(item instanceof ChangePageBackgroundAction action){
                // This action hands over a File rather than a string, so only null and existence
                // are checked; there is no empty-path test in this shape of branch.
                if(action.getImageFile() != null && action.getImageFile().exists()){
                    boolean contained = false;
                    for(File file : files){
                        if(file.getAbsolutePath().equalsIgnoreCase(action.getImageFile().getAbsolutePath())){
                            contained = true;
                            break;
                        }
                    }
                    if(!contained)
                        files.add(action.getImageFile());
                }
            }else if(item instanceof KeepIconAsFileAction action){
                if(action.getFilePath() != null && !action.getFilePath().isEmpty()){
                    File pathFile = new File(action.getFilePath());
                    if(pathFile.exists()) {
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }else if(item instanceof ObsSetSourceImageAction action){
                if(action.getImageFile() != null && action.getImageFile().exists()){
                    boolean contained = false;
                    for(File file : files){
                        if(file.getAbsolutePath().equalsIgnoreCase(action.getImageFile().getAbsolutePath())){
                            contained = true;
                            break;
                        }
                    }
                    if(!contained)
                        files.add(action.getImageFile());
                }
            }
        }
    }

    /**
     * Collects audio files for the simple and advanced play actions, with the same existence test
     * and case-insensitive absolute-path duplicate check as the image collector.
     */
    public static void collectAudioFiles(ArrayList<File> files, ArrayList<Action2> actions) {
        for(Action2 item : actions){
            if(item instanceof PlayAudioAction action){
                if(action.getAudioPath() != null && !action.getAudioPath().isEmpty()){
                    File pathFile = new File(action.getAudioPath());
                    if(pathFile.exists()) {
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }else if(item instanceof PlayAudioAdvancedAction action){
                // The advanced action supplies a File, so only null and existence are tested
                // before the duplicate scan.
                if(action.getFile() != null && action.getFile().exists()){
                    boolean contained = false;
                    for(File file : files){
                        if(file.getAbsolutePath().equalsIgnoreCase(action.getFile().getAbsolutePath())){
                            contained = true;
                            break;
                        }
                    }
                    if(!contained)
                        files.add(action.getFile());
                }
            }
        }
    }

    /**
     * Collects text files for the write, append, replace-line, create, delete, content-to-state,
     * if-file and url-to-file actions. A path must already exist on disk to be added. A create
     * action whose file is not yet there, or a delete action whose file is already gone, adds
     * nothing.
     */
    public static void collectTextFiles(ArrayList<File> files, ArrayList<Action2> actions) {
        for(Action2 item : actions){
            if(item instanceof WriteToFileAction action){
                // resolvePath is called with a null StringMap, so whatever it returns without a
                // map is what gets checked. The call is made up to three times, and each call
                // reads the value again.
                if(action.resolvePath(null) != null && !action.resolvePath(null).isEmpty()){
                    File pathFile = new File(action.resolvePath(null));
                    if(pathFile.exists()) {
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }else if(item instanceof AppendToFileAction action){
                if(action.getFilePath() != null && !action.getFilePath().isEmpty()){
                    File pathFile = new File(action.getFilePath());
                    if(pathFile.exists()) {
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }else if(item instanceof ReplaceLineInFileAction action){
                if(action.getFilePath() != null && !action.getFilePath().isEmpty()){
                    File pathFile = new File(action.getFilePath());
                    if(pathFile.exists()) {
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }else if(item instanceof CreateFileAction action){
                if(action.getFilePath() != null && !action.getFilePath().isEmpty()){
                    File pathFile = new File(action.getFilePath());
                    if(pathFile.exists()) {
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }else if(item instanceof DeleteFileAction action){
                // The delete and content-to-state actions are also resolved with a null map, like
                // the write action above, and the result is read once per use.
                if(action.resolveFilePath(null) != null && !action.resolveFilePath(null).isEmpty()){
                    File pathFile = new File(action.resolveFilePath(null));
                    if(pathFile.exists()) {
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }else if(item instanceof FileContentToStateAction action){
                if(action.resolveFilePath(null) != null && !action.resolveFilePath(null).isEmpty()){
                    File pathFile = new File(action.resolveFilePath(null));
                    if(pathFile.exists()) {
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }else if(item instanceof IfFileAction action){
                // The if-file action supplies its resolved path through a getter that takes no
                // map.
                if(action.getResolvedFilePath() != null && !action.getResolvedFilePath().isEmpty()){
                    File pathFile = new File(action.getResolvedFilePath());
                    if(pathFile.exists()) {
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }else if(item instanceof UrlToFileAction action){
                if(action.getFilePath() != null && !action.getFilePath().isEmpty()){
                    File pathFile = new File(action.getFilePath());
                    if(pathFile.exists()) {
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }
        }
    }

    /**
     * Collects files for start-application actions whose run type equals 2, for batch-script
     * actions and for PowerShell actions. Each is subject to the same existence and
     * case-insensitive duplicate rules as the other collectors.
     */
    public static void collectScriptFiles(ArrayList<File> files, ArrayList<Action2> actions) {
        for(Action2 item : actions){
            if(item instanceof StartApplicationAction action){
                // The run-type test is evaluated first, so for any other run type the path is
                // never read and the action adds nothing.
                if(action.getRunType() == 2 && action.getPath() != null && !action.getPath().isEmpty()){
                    File pathFile = new File(action.getPath());
                    if(pathFile.exists()) {
                        boolean contained = false;
                        for(File file : files){
                            if(file.getAbsolutePath().equalsIgnoreCase(pathFile.getAbsolutePath())){
                                contained = true;
                                break;
                            }
                        }
                        if(!contained)
                            files.add(pathFile);
                    }
                }
            }else if(item instanceof RunBatchScriptAction action){
                if(action.getBatchFile() != null && action.getBatchFile().exists()){
                    boolean contained = false;
                    for(File file : files){
                        if(file.getAbsolutePath().equalsIgnoreCase(action.getBatchFile().getAbsolutePath())){
                            contained = true;
                            break;
                        }
                    }
                    if(!contained)
                        files.add(action.getBatchFile());
                }
            }else if(item instanceof PowerShellScriptAction action){
                if(action.getFile() != null && action.getFile().exists()){
                    boolean contained = false;
                    for(File file : files){
                        if(file.getAbsolutePath().equalsIgnoreCase(action.getFile().getAbsolutePath())){
                            contained = true;
                            break;
                        }
                    }
                    if(!contained)
                        files.add(action.getFile());
                }
            }
        }
    }

    /**
     * For button-visual actions whose hasChange(2) is true, adds both the original and the new
     * icon file when each is non-null. Unlike the other collectors, it makes no existence test and
     * no duplicate check. Files are therefore added even when absent on disk, and the same file
     * can appear twice.
     */
    public static void collectIconFiles(ArrayList<File> files, ArrayList<Action2> actions) {
        for(Action2 item : actions){
            if(item instanceof ChangeButtonVisualsAction action){
                if(action.hasChange(2)){
                    if(action.getOriginalIconFile() != null){
                        files.add(action.getOriginalIconFile());
                    }
                    if(action.getIconFile() != null){
                        files.add(action.getIconFile());
                    }
                }
            }
        }
    }

}
