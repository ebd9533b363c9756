/*
 * Executes a list of actions on its own thread, reading condition, else and end markers as blocks
 * and repeat markers as loops, and dispatching other actions by type with the trigger, source id,
 * page title and connection attached. executeActions and updateStates walk the list by index with
 * a list of skipped indices and a stack of repeat countdowns; findNextBranchIndex and
 * findMatchingEnd give each condition's skip ranges. State-only mode executes only enabled actions
 * whose exact class is in allowedTypes. A handing-off timer ends this thread and schedules a new
 * runner that resumes at the next index with the same skip list, loop stack and variables.
 */
package app.core.controls;

import app.action.handlers.ChangeButtonVisualsAction;
import app.action.handlers.ChangePageBackgroundAction;
import app.action.handlers.PluginVisualsChangeAction;
import app.action.handlers.RestoreOriginalVisualsAction;
import app.action.handlers.SetIconFromUrlAction;
import app.action.writetofile.EndFileIfAction;
import app.action.writetofile.IfFileAction;
import app.actions.ExecuteTemplateAction;
import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.actions.LogicElseAction;
import app.actions.LogicIfEndAction;
import app.actions.LogicRepeatAmountAction;
import app.actions.LogicRepeatAmountEndAction;
import app.actions.LogicStopButtonAction;
import app.actions.TimerAction;
import app.action.GoToPageAction;
import app.action.GoToPageOnDeviceAction;
import app.actions.state.calculus.SetButtonStateAction;
import app.actions.state.calculus.SetButtonStateAction2;
import app.actions.state.calculus.ToggleButtonStateAction;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.Coordinate;
import app.core.model4.Countdown;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.pages.PageManager;
import app.core.actions2.ActionDispatcher;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.state.LocalStates;
import app.upgrade.ChangeGraphicsUpgradeAction;
import app.upgrade.ChangePageGraphicsUpgradeAction;
import app.util.StateEvaluator;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActionFlowRunner extends Thread {

    /**
     * Kept by reference, so a continuation runner created by a timer walks the same list object.
     */
    private ArrayList<Action2> actions;
    /**
     * Passed unchanged to condition evaluation and to template flows.
     */
    private boolean forceRun;
    /**
     * Coordinate handed to conditions, state changes and visual actions; the first constructor
     * leaves it null, which the log shows as "(-)".
     */
    private Coordinate trigger;
    /**
     * Notified by run() unless the flow was handed off; only the first and the continuation
     * constructors set it.
     */
    private ActionFlowListener listener;
    private String flowName;
    /**
     * Set only by the allowedTypes constructor; makes run() call updateStates instead of
     * executeActions.
     */
    private boolean stateOnlyMode = false;
    /**
     * Exact classes that updateStates may execute; compared with ==, so subclasses do not match.
     */
    private ArrayList<Class<?>> allowedTypes;

    /**
     * Index where executeActions begins; a value above zero also makes it adopt the carried skip
     * list, loop stack and depth below.
     */
    private int startIndex = 0;
    /**
     * Carried indices to skip, read only when startIndex is above zero.
     */
    private ArrayList<Integer> skippedIndices = new ArrayList<>();
    /**
     * Open repeat countdowns, innermost last; carried together with startIndex like
     * skippedIndices.
     */
    private ArrayList<Countdown> loopStack = new ArrayList<>();
    private int loopDepth = 0;

    /**
     * Shared with conditions and actions, and receives the repeat iteration numbers; the
     * state-only constructor assigns none, so it keeps this initializer's map.
     */
    private StringMap variables = new StringMap();
    /**
     * Id of the page the flow belongs to, passed to conditions, state changes and visual actions;
     * stays null in the first constructor when no page is found.
     */
    private String sourceId;
    /**
     * Set when a timer hands the rest of the flow to a new runner, so run() skips onFinished and
     * the new runner reports completion instead.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Connection the flow acts for; when null, the page-title setters that take a connection fall
     * back to the active connection found by ConnectionManager.
     */
    private ClientConnection owner;

    /**
     * Builds a runner with no trigger, owner or forceRun, taking flowName and sourceId from the
     * page shown on the active device; a null variables map is replaced by a new one.
     */
    public ActionFlowRunner(ArrayList<Action2> actions, ActionFlowListener listener, StringMap variables) {
        this.actions = actions;
        this.flowName = "";
        this.trigger = null;
        this.forceRun = false;
        this.listener = listener;
        this.variables = variables;

        if(this.variables==null)
            this.variables = new StringMap();

        String deviceName = ConnectionManager.getInstance().getActiveDeviceName();
        Page page = PageManager.getInstance().getPage(deviceName);
        // Without a page, flowName stays empty and sourceId stays null.
        if(page!=null) {
            this.flowName = page.getTitle()!=null?page.getTitle():"";
            this.sourceId = page.getPath();
        }
    }

    /**
     * Full-mode runner with no listener, so run() notifies nobody; the flow name is resolved
     * through ThreadUtils with the owner.
     */
    public ActionFlowRunner(ArrayList<Action2> actions, String name, Coordinate trigger, boolean forceRun, String flowName, StringMap variables, ClientConnection owner, String sourceId) {
        this.actions = actions;
        this.sourceId = sourceId;
        this.flowName = ThreadUtils.resolvePageName(flowName,owner);
        this.trigger = trigger;
        this.forceRun = forceRun;
        this.variables = variables;

        if(this.variables==null)
            this.variables = new StringMap();

        this.owner = owner;
    }

    /**
     * State-only runner: turns on stateOnlyMode and stores allowedTypes, has no listener, and
     * keeps the field-initialized variables map.
     */
    public ActionFlowRunner(ArrayList<Action2> actions, ArrayList<Class<?>> allowedTypes, String flowName, Coordinate trigger, boolean forceRun, ClientConnection owner, String sourceId) {
        this.sourceId = sourceId;
        this.actions = actions;
        this.flowName = ThreadUtils.resolvePageName(flowName,owner);
        this.trigger = trigger;
        this.forceRun = forceRun;
        this.stateOnlyMode = true;
        this.allowedTypes = allowedTypes;
        this.owner = owner;
    }

    /**
     * Continuation used after a timer wait: starts at startIndex and adopts the given skip list,
     * loop stack and depth by reference; variables is taken as given, with no null check.
     */
    public ActionFlowRunner(ArrayList<Action2> actions, ActionFlowListener listener, int startIndex, ArrayList<Integer> skippedIndices, int loopDepth, ArrayList<Countdown> loopStack, String flowName, Coordinate position, boolean forceRun, StringMap variables, ClientConnection owner, String originId) {
        this.sourceId = originId;
        this.actions = actions;
        this.flowName = ThreadUtils.resolvePageName(flowName,owner);
        this.trigger = position;
        this.forceRun = forceRun;
        this.listener = listener;
        this.startIndex = startIndex;
        this.skippedIndices = skippedIndices;
        this.loopDepth = loopDepth;
        this.loopStack = loopStack;
        this.variables = variables;
        this.owner = owner;
    }

    /**
     * Runs one walk, then calls onFinished unless a timer handed the flow off; a return from a
     * LogicStopButtonAction still reaches the notification.
     */
    @Override
    public void run() {
        if(stateOnlyMode) {
            updateStates();
        } else {
            executeActions();
        }
        if (!stopped.get() && listener != null) listener.onFinished();
    }

    /**
     * Walks actions from startIndex; each condition marks the indices it rules out in skipped,
     * repeat markers push and pop countdowns, and each enabled, unskipped action is dispatched by
     * type.
     */
    private void executeActions() {
        ArrayList<Integer> skipped = new ArrayList<>();
        int loopDepth = 0;
        ArrayList<Countdown> loopStack = new ArrayList<>();

        // A resumed walk continues with the caller's skip marks and loops, a fresh walk starts
        // empty; continuations always begin at index one or later, so their state is always
        // adopted.
        if (startIndex>0) {
            skipped = skippedIndices;
            loopStack = this.loopStack;
            loopDepth = this.loopDepth;
        }

        for (int i = startIndex; i < actions.size(); i++) {
            Action2 action = actions.get(i);
            // Checked before condition handling, so a condition inside a ruled-out range is never
            // evaluated and adds no marks.
            if (skipped.contains(i)) {
                continue;
            }

            // the condition action itself still runs; only the ranges it rules out are skipped
            boolean state = true;
            // A disabled condition adds no marks, so the actions in its branches are not filtered
            // by it.
            if ((action instanceof IfStatementAction
                    ||  action instanceof IfFileAction
                    || action instanceof ExtendedIfStatement)
                    && action.isEnabled()) {
                boolean matched = false;
                if(action instanceof IfStatementAction) {
                    matched = StateEvaluator.isStateMatching((IfStatementAction) action, trigger, sourceId, forceRun, variables);
                }else if(action instanceof IfFileAction) {
                    matched = ((IfFileAction) action).isMatch(variables);
                }else if(action instanceof ExtendedIfStatement) {
                    matched = ((ExtendedIfStatement) action).evaluate(trigger, sourceId, forceRun, variables);
                }

                // Both searches start after the condition; endIf falls back to the list size when
                // no end marker is found, so an unclosed block reaches to the end of the list.
                int nextBranch = findNextBranchIndex(actions, i+1);
                int endIf = findMatchingEnd(actions, i+1);
                if(endIf==-1)
                    endIf = actions.size();
                // Example [If0, A1, Else2, B3, End4]: unmatched marks 0 and 1, so the Else, B and
                // End run; matched marks 2 and 3, so A and End run. Without an else, unmatched
                // marks from the condition up to, not including, the end marker.
                if (!matched) {
                    if(nextBranch!=-1) {
                        for (int j = i; j < nextBranch; j++) {
                            skipped.add(j);
                        }
                    }else {
                        for (int j = i; j < endIf; j++) {
                            skipped.add(j);
                        }
                    }
                } else{
                    if (nextBranch != -1) {
                        for (int j = nextBranch; j < endIf; j++) {
                            skipped.add(j);
                        }
                    }
                }
            }

            // state is never changed from true, so this gate only checks isEnabled.
            if (state && action.isEnabled()) {
                
                // Repeat end markers are not logged, keeping one log line per loop start rather
                // than one per iteration.
                if(!(action instanceof LogicRepeatAmountEndAction)) {
                    String actionTitle = action.getTitle();
                    if (actionTitle.isBlank()) actionTitle = action.getDefaultName();

                    if(trigger != null)
                        Logger.getInstance().logInfo("Action Flow", " - Doing action (" + trigger.toString() + "): " + actionTitle);
                    else
                        Logger.getInstance().logInfo("Action Flow", " - Doing action (-): " + actionTitle);
                }

                // Navigation, loop, state, stop and timer actions are handled in their own
                // branches; only the final branch goes through the generic execute.
                if (action instanceof GoToPageAction) {
                    ActionDispatcher.navigateToPage((GoToPageAction) action, owner);
                } else if(action instanceof GoToPageOnDeviceAction) {
                    ActionDispatcher.navigateByDevice( (GoToPageOnDeviceAction)action, variables );
                } else if (action instanceof LogicRepeatAmountAction) {
                    // Opening a loop raises depth, pushes a countdown that remembers this index as
                    // the rewind point, and records iteration 1 under the variable for the new
                    // depth.
                    loopDepth++;
                    Countdown countdown = new Countdown();
                    countdown.setRemaining(((LogicRepeatAmountAction) action).getRepeatCount(variables));
                    countdown.setLimit(i);
                    loopStack.add(countdown);

                    updateLoopState(1, loopDepth, variables);
                } else if (action instanceof LogicRepeatAmountEndAction) {
                    // An end marker with no open loop makes loopStack.get(-1) throw
                    // IndexOutOfBoundsException, which ends the thread without reaching
                    // onFinished.
                    boolean consume = loopStack.get(loopStack.size() - 1).consume();
                    if (consume) {
                        // Example: an initial count of 3 with 1 remaining gives 3 - 1 + 1 =
                        // iteration 3.
                        int currentIteration = loopStack.get(loopStack.size() - 1).getInitial() - loopStack.get(loopStack.size() - 1).getRemaining() + 1;

                        updateLoopState(currentIteration, loopDepth, variables);
                        int locI = i;
                        // Rewinds to the loop start's index; the for-loop increment then resumes
                        // at the first action of the body, so the start marker does not run again
                        // and no second countdown is pushed.
                        i = loopStack.get(loopStack.size() - 1).getLimit();
                        // Marks set between the start marker and this end during the previous pass
                        // are cleared so conditions inside the body are evaluated afresh; marks
                        // past this end remain.
                        for (int j = i; j < locI; j++) {
                            if (skipped.contains(j)) {
                                skipped.remove(Integer.valueOf(j));
                            }
                        }
                    } else {
                        // Exhausted: the loop is popped and the walk continues past the end
                        // marker.
                        loopStack.remove(loopStack.size() - 1);
                        loopDepth--;
                    }
                } else if (action instanceof SetButtonStateAction) {
                    // State changes are keyed by sourceId and the trigger coordinate.
                    StateManager.getInstance().setCondition(sourceId, trigger, ((SetButtonStateAction) action).getButtonState());
                } else if(action instanceof ExecuteTemplateAction){
                    ((ExecuteTemplateAction) action).runFlow(trigger, forceRun, variables, owner);
                } else if (action instanceof ToggleButtonStateAction) {
                    StateManager.getInstance().toggleCondition(sourceId, trigger);
                } else if (action instanceof SetButtonStateAction2) {
                    PageManager.getInstance().notifyPageItem(sourceId, ((SetButtonStateAction2) action).getButtonId(), ((SetButtonStateAction2) action).isOn());
                } else if(action instanceof LogicStopButtonAction) {
                    // Returning here still lets run() notify the listener, because stopped remains
                    // false.
                    Logger.getInstance().logInfo("Action Flow", "Stopping executing all actions in this button press");
                    return;
                } else if (action instanceof TimerAction) {
                    // Timer system 1 runs the wait through execute on this thread; any other value
                    // splits the flow at this index.
                    if (((TimerAction) action).getTimerSystem() == 1) {
                        action.execute(variables);
                    } else {
                        Logger.getInstance().logInfo("Action Flow", "Recreating new action flow for experimental timer");
                        long milis = ((TimerAction) action).getWaitMillis(variables);

                        // Handed over by reference: the continuation gets this walk's own skip
                        // list and loop stack, which this thread does not touch again after
                        // returning.
                        final int locI = i;
                        final ArrayList<Integer> locSkipped = skipped;
                        final int locLoopDepth = loopDepth;
                        final ArrayList<Countdown> locLoopStack = loopStack;

                        // Each hand-off creates its own single-thread scheduler whose one task
                        // starts the continuation at the next index after the wait.
                        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                        scheduler.schedule(() -> {
                            new ActionFlowRunner(actions, listener, locI + 1, locSkipped, locLoopDepth, locLoopStack, flowName, trigger, forceRun, variables, owner, sourceId).start();
                        }, milis, TimeUnit.MILLISECONDS);
                        // the already scheduled task still runs; the thread then ends
                        scheduler.shutdown();
                        // Suppresses onFinished in run(); the continuation carries the same
                        // listener and notifies it when it finishes.
                        stopped.set(true);
                        return;
                    }
                } else if(action instanceof ChangeButtonVisualsAction) {

                    ((ChangeButtonVisualsAction) action).setPosition(trigger);
                    ((ChangeButtonVisualsAction) action).setPageTitle(flowName, owner!=null?owner:ConnectionManager.getInstance().findActiveConnection());
                    ((ChangeButtonVisualsAction) action).setTargetId(sourceId);
                    ((ChangeButtonVisualsAction) action).executeWithContext(variables, owner);

                } else if(action instanceof RestoreOriginalVisualsAction){

                    ((RestoreOriginalVisualsAction) action).setButtonPosition(trigger);
                    ((RestoreOriginalVisualsAction) action).setPageId(sourceId);
                    ((RestoreOriginalVisualsAction) action).execute(variables);
                } else if(action instanceof ChangePageBackgroundAction){
                    ((ChangePageBackgroundAction) action).setPageTitle(flowName, owner!=null?owner:ConnectionManager.getInstance().findActiveConnection());
                    ((ChangePageBackgroundAction) action).setPageId(sourceId);
                    ((ChangePageBackgroundAction) action).applyPageBackground(variables, owner);
                } else {
                    // Actions without a dedicated branch get the context their type needs
                    // injected, then run execute with the flow's variables; here only
                    // SetIconFromUrlAction's title setter uses the connection fallback.
                    if(action instanceof SetIconFromUrlAction) {
                        ((SetIconFromUrlAction) action).setButtonPosition(trigger);
                        ((SetIconFromUrlAction) action).setPageTitle(flowName, owner!=null?owner:ConnectionManager.getInstance().findActiveConnection());
                        ((SetIconFromUrlAction) action).setPageId(sourceId);
                    }
                    if(action instanceof PluginVisualsChangeAction){
                        ((PluginVisualsChangeAction) action).setButtonPosition(trigger);
                        ((PluginVisualsChangeAction) action).setPageTitle(flowName);
                        ((PluginVisualsChangeAction) action).setTargetId(sourceId);
                    }
                    // The upgrade actions receive sourceId through setUrl.
                    if(action instanceof ChangeGraphicsUpgradeAction) {
                        ((ChangeGraphicsUpgradeAction) action).setButtonPosition(trigger);
                        ((ChangeGraphicsUpgradeAction) action).setPageTitle(flowName);
                        ((ChangeGraphicsUpgradeAction) action).setUrl(sourceId);
                    }
                    if(action instanceof ChangePageGraphicsUpgradeAction) {
                        ((ChangePageGraphicsUpgradeAction) action).setPageTitle(flowName);
                        ((ChangePageGraphicsUpgradeAction) action).setUrl(sourceId);
                    }

                    action.execute(variables);
                }
            }else {
                if(action.isEnabled())
                    Logger.getInstance().logInfo("Action Flow", " - Skipping action: " + action.getTitle() + " - " + action.getName2());
                else
                    Logger.getInstance().logInfo("Action Flow", " - Skipping disabled action: " + action.getTitle() + " - " + action.getName2());
            }
        }
    }

    /**
     * Writes iteration i as a string under the repeat variable for loopDepth; depths 1 to 5 have
     * keys and any other depth records nothing. Example: the second pass of a loop nested inside
     * one other loop writes "2" under repeatLevel2.
     */
    private void updateLoopState(int i, int loopDepth, StringMap variables) {
        switch (loopDepth) {
            case 1:  variables.put(LocalStates.repeatLevel1.key, i+"") ;
                break;

            case 2:  variables.put(LocalStates.repeatLevel2.key, i+"") ;
                break;

            case 3:  variables.put(LocalStates.repeatLevel3.key, i+"") ;
                break;

            case 4:  variables.put(LocalStates.repeatLevel4.key, i+"") ;
                break;

            case 5:  variables.put(LocalStates.repeatLevel5.key, i+"") ;
                break;
        }
    }

    /**
     * Same walk as executeActions, but always from index 0 with fresh skip and loop state and no
     * timer branch, so an allowed timer goes through the generic execute.
     */
    private void updateStates() {
        ArrayList<Integer> skipped = new ArrayList<>();
        int loopDepth = 0;
        ArrayList<Countdown> loopStack = new ArrayList<>();

        for (int i = 0; i < actions.size(); i++) {
            Action2 action = actions.get(i);
            // Disabled actions are dropped before condition handling, so a disabled condition
            // marks no ranges.
            if (skipped.contains(i) || action.isDisabled()) {
                continue;
            }

            // the condition action itself still runs; only the ranges it rules out are skipped
            boolean state = true;
            // Only these two kinds are evaluated here; an IfFileAction marks nothing, although
            // both searches still count it as a nesting level.
            if (action instanceof IfStatementAction || action instanceof ExtendedIfStatement) {
                boolean matched = false;
                if(action instanceof IfStatementAction) {
                    matched = StateEvaluator.isStateMatching((IfStatementAction) action, trigger, sourceId, forceRun, variables);
                }else if(action instanceof ExtendedIfStatement) {
                    matched = ((ExtendedIfStatement) action).evaluate(trigger, sourceId, forceRun, variables);
                }

                int nextBranch = findNextBranchIndex(actions, i+1);
                int endIf = findMatchingEnd(actions, i+1);

                if(endIf==-1)
                    endIf = actions.size();

                if (!matched) {
                    if(nextBranch!=-1) {
                        for (int j = i; j < nextBranch; j++) {
                            skipped.add(j);
                        }
                    }else {
                        for (int j = i; j < endIf; j++) {
                            skipped.add(j);
                        }
                    }
                } else{
                    if (nextBranch != -1) {
                        for (int j = nextBranch; j < endIf; j++) {
                            skipped.add(j);
                        }
                    }
                }
            }
            if (state) {
                // Conditions have already set their ranges here, so a condition left out of
                // allowedTypes still gates the allowed actions inside it; repeat markers loop only
                // when both their classes are allowed.
                if(isActionAllowed(action)) {
                    String actionTitle = action.getTitle();
                    if (actionTitle.isBlank()) actionTitle = action.getDefaultName();

                    if(trigger != null)
                        Logger.getInstance().logInfo("Action Flow", " - Doing action (" + trigger.toString() + "): " + actionTitle);
                    else
                        Logger.getInstance().logInfo("Action Flow", " - Doing action (-): " + actionTitle);

                    if (action instanceof GoToPageAction) {
                        ActionDispatcher.navigateToPage((GoToPageAction) action, owner);
                    } else if(action instanceof GoToPageOnDeviceAction) {
                        ActionDispatcher.navigateByDevice( (GoToPageOnDeviceAction)action, variables );
                    } else if (action instanceof LogicRepeatAmountAction) {
                        loopDepth++;
                        Countdown countdown = new Countdown();
                        countdown.setRemaining(((LogicRepeatAmountAction) action).getRepeatCount(variables));
                        countdown.setLimit(i);
                        loopStack.add(countdown);

                        updateLoopState(1, loopDepth, variables);
                    } else if (action instanceof LogicRepeatAmountEndAction) {
                        boolean consume = loopStack.get(loopStack.size() - 1).consume();
                        if (consume) {
                            int currentIteration = loopStack.get(loopStack.size() - 1).getInitial() - loopStack.get(loopStack.size() - 1).getRemaining() + 1;

                            updateLoopState(currentIteration, loopDepth, variables);
                            int locI = i;
                            i = loopStack.get(loopStack.size() - 1).getLimit();
                            for (int j = i; j < locI; j++) {
                                if (skipped.contains(j)) {
                                    skipped.remove(Integer.valueOf(j));
                                }
                            }
                        } else {
                            loopStack.remove(loopStack.size() - 1);
                            loopDepth--;
                        }
                    } else if (action instanceof SetButtonStateAction) {
                        StateManager.getInstance().setCondition(sourceId, trigger, ((SetButtonStateAction) action).getButtonState());
                    } else if(action instanceof ExecuteTemplateAction){
                        ((ExecuteTemplateAction) action).runFlow(trigger, forceRun, variables, owner);
                    } else if (action instanceof ToggleButtonStateAction) {
                        StateManager.getInstance().toggleCondition(sourceId, trigger);
                    } else if (action instanceof SetButtonStateAction2) {
                        PageManager.getInstance().notifyPageItem("", ((SetButtonStateAction2) action).getButtonId(), ((SetButtonStateAction2) action).isOn());
                    } else if(action instanceof LogicStopButtonAction) {
                        Logger.getInstance().logInfo("Action Flow", "Stopping executing all actions in this button press");
                        return;
                    } else if(action instanceof ChangeButtonVisualsAction) {
                        ((ChangeButtonVisualsAction) action).setPosition(trigger);
                        ((ChangeButtonVisualsAction) action).setPageTitle(flowName, owner!=null?owner: ConnectionManager.getInstance().findActiveConnection());
                        ((ChangeButtonVisualsAction) action).setTargetId(sourceId);
                        ((ChangeButtonVisualsAction) action).executeWithContext(variables, owner);

                    } else if(action instanceof RestoreOriginalVisualsAction){
                        ((RestoreOriginalVisualsAction) action).setButtonPosition(trigger);
                        ((RestoreOriginalVisualsAction) action).setPageId(sourceId);
                        ((RestoreOriginalVisualsAction) action).execute(variables);
                    } else if(action instanceof ChangePageBackgroundAction){
                        ((ChangePageBackgroundAction) action).setPageTitle(flowName, owner!=null?owner:ConnectionManager.getInstance().findActiveConnection());
                        ((ChangePageBackgroundAction) action).setPageId(sourceId);
                        ((ChangePageBackgroundAction) action).applyPageBackground(variables, owner);
                    } else {
                        if(action instanceof SetIconFromUrlAction) {
                            ((SetIconFromUrlAction) action).setButtonPosition(trigger);
                            ((SetIconFromUrlAction) action).setPageTitle(flowName, owner!=null?owner:ConnectionManager.getInstance().findActiveConnection());
                            ((SetIconFromUrlAction) action).setPageId(sourceId);
                        }
                        if(action instanceof PluginVisualsChangeAction){
                            ((PluginVisualsChangeAction) action).setButtonPosition(trigger);
                            ((PluginVisualsChangeAction) action).setPageTitle(flowName);
                            ((PluginVisualsChangeAction) action).setTargetId(sourceId);
                        }
                        if(action instanceof ChangeGraphicsUpgradeAction) {
                            ((ChangeGraphicsUpgradeAction) action).setButtonPosition(trigger);
                            ((ChangeGraphicsUpgradeAction) action).setPageTitle(flowName);
                            ((ChangeGraphicsUpgradeAction) action).setUrl(sourceId);
                        }
                        if(action instanceof ChangePageGraphicsUpgradeAction) {
                            ((ChangePageGraphicsUpgradeAction) action).setPageTitle(flowName);
                            ((ChangePageGraphicsUpgradeAction) action).setUrl(sourceId);
                        }

                        // The cast selects the StringMap overload of execute; actions get null
                        // rather than this runner's variables, unlike in executeActions.
                        action.execute((StringMap)null);
                    }
                }else {
                    if(action.isEnabled())
                        Logger.getInstance().logInfo("Action Flow", "Skipping action (not relevant for updating states): " + action.getTitle() + " - " + action.getName2());
                    else
                        Logger.getInstance().logInfo("Action Flow", "Skipping action (disabled): " + action.getTitle() + " - " + action.getName2());
                }
            } else {

                    Logger.getInstance().logInfo("Action Flow", "Skipping action: " + action.getTitle() + " - " + action.getName2());

            }
        }
    }

    /**
     * True only for an enabled action whose runtime class equals an entry of allowedTypes; an
     * empty list allows nothing. Only the state-only constructor sets allowedTypes, and only it
     * turns on the mode that calls this.
     */
    private boolean isActionAllowed(Action2 action) {
        if (!action.isEnabled()) {
            return false;
        }
        for(Class<?> type : allowedTypes) {
            if(action.getClass() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the end marker closing the block opened just before startIndex,
     * counting nested conditions of all three kinds; either end type closes any kind. Example
     * [If0, If1, End2, End3] from 1: If1 raises nesting to 1, End2 lowers it to 0, End3 is
     * returned. Returns -1 when the list runs out first.
     */
    private int findMatchingEnd(ArrayList<Action2> actions, int startIndex) {
        int nested = 0;

        for (int i = startIndex; i < actions.size(); i++) {
            Action2 action = actions.get(i);

            // Handle the end of an If statement
            if (action instanceof LogicIfEndAction || action instanceof EndFileIfAction) {
                if (nested == 0) {
                    return i;
                }
                nested--;
            }

            // Handle nested If statements
            else if (action instanceof IfStatementAction) {
                nested++;
            } else if(action instanceof ExtendedIfStatement) {
                nested++;
            } else if(action instanceof IfFileAction) {
                nested++;
            }
        }

        // If no matching End_if is found, return -1
        return -1;
    }

    /**
     * Returns the else marker of the block opened before startIndex, or -1 when that block's end
     * comes first or the list runs out; else markers in nested blocks are passed over. Example
     * [If0, If1, Else2, End3, Else4, End5] from 1: Else2 sits at depth 1, End3 brings depth to 0,
     * Else4 is returned.
     */
    private int findNextBranchIndex(ArrayList<Action2> actions, int startIndex) {
        int depth = 0; // track nesting

        for (int i = startIndex; i < actions.size(); i++) {
            Action2 action = actions.get(i);

            // An end of an If closes one level; leaving the starting level means there is no branch
            if(action instanceof LogicIfEndAction || action instanceof EndFileIfAction) {
                depth--;
                // Depth drops below zero only at the end marker of the starting block itself.
                if(depth<0) {
                    return -1;
                }
            }
            // If we hit a nested If, go deeper
            else if (action instanceof IfStatementAction) {
                depth++;
            }else if(action instanceof ExtendedIfStatement) {
                depth++;
            }else if(action instanceof IfFileAction) {
                depth++;
            }

            // If it's a Logic_else at depth 0, that's our branch
            else if (action instanceof LogicElseAction && depth == 0) {
                return i;
            }

        }

        return -1;
    }
}
