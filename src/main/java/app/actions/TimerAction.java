/*
 * A wait action that sleeps the running thread for a set time. Its values hold the amount as text,
 * which may contain placeholders, a unit code TT (0 milliseconds, 1 seconds, 2 minutes) and a
 * system code kTS (1 default, 2 experimental). execute turns the amount into milliseconds through
 * getWaitMillis and getTimerAmount, then sleeps. buildView builds a cached FormRow whose inputs
 * write edits straight back into these values.
 */
package app.actions;

import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class TimerAction extends Action2 {

    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static
    {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Defaults to 100 milliseconds with the default system, so a new timer waits 100 ms.
     */
    public TimerAction()
    {
        super();
        setProperty("kActionType","TIMER_ACTION");
        setProperty("kName","Wait for");
        setProperty("kCI",12);
        setProperty("kColorIndex",0);
        setProperty("kIsEvent",false);
        setProperty("kIsEdit",false);
        setProperty("kIsOnHoldReady",false);
        setProperty("link_ref", "wait_for_timer");
        setValue("KEY_TIMER_VALUE", "100");
        setValue("TT",0); //Milliseconds by default
        setValue("kTS", 1);
    }


    @Override
    public String getNameText(int width) {
        String o=((String) getProperty("kName"))+" ["+getTimerAmount(null)+" ";
        switch((Integer)getValue2("TT"))
        {
            default:
            case 0:
                o+="milliseconds] ";
                break;
            case 1:
                o+="seconds] ";
                break;
            case 2:
                o+="minutes] ";
                break;
        }
        switch ((Integer)getValue2("kTS"))
        {
            case 1:
                o+="using the default system ";
                break;
            case 2:
                o+="using the experimental system ";
                break;
            default:
                o+="unknown system <error> ";
                break;
        }
        return o;
    }


    /**
     * Returns -1 when the resolved text is not an integer, and execute treats that as invalid.
     */
    public int getTimerAmount(StringMap map)
    {
        String timerAmountString=StateManager.resolvePlaceholders(getTimerText(),map);
        try
        {
            return Integer.parseInt(timerAmountString);
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public String getTimerText()
    {
        // Older saved data may hold an Integer here, which becomes text; any other non-String type
        // would fail the cast below.
        Object timerValue=getValue2("KEY_TIMER_VALUE");
        if(timerValue instanceof Integer)
        {
            return (Integer)timerValue+"";
        }
        return (String)timerValue;
    }

    @Override
    public void execute(StringMap map) {
        // Only the unit is used when working out the wait; the timer system setting is not read
        // here. A result of 0 or less logs an error and returns at once.
        int waitTime=getWaitMillis(map);
        if(waitTime>0)
        {
            ThreadUtils.sleep((long) waitTime);
        }
        else
        {
            Logger.getInstance().logError("Actions","The timer value is invalid. Failed to wait for given time.");
        }
    }

    public int getTimerSystem() {
        return (Integer) getValue2("kTS");
    }

    /**
     * The choice lists are rebuilt on every call, but the form is built only once and then reused
     * through the cached owner field.
     */
    public HBox buildView(int w, int marginTop, int marginBottom,int r,int extra)
    {
        ArrayList<ChoiceItem> unitChoices=new ArrayList<>();
        unitChoices.add(new ChoiceItem(0,Messages.getMessage("Time.milliseconds")));
        unitChoices.add(new ChoiceItem(1,Messages.getMessage("Time.seconds")));
        unitChoices.add(new ChoiceItem(2,Messages.getMessage("Time.minutes")));
        ArrayList<ChoiceItem> systemChoices=new ArrayList<>();
        systemChoices.add(new ChoiceItem(1,Messages.getMessage("TimerAction.system_item_default")));
        systemChoices.add(new ChoiceItem(2,Messages.getMessage("TimerAction.system_item_experimental")));
        if(owner!=null)return owner;
        owner=new FormRow(this);
        owner.addLabelWithFlag(1,Messages.getMessage("TimerAction.label_wait_for"),true);
        // Each edit stores the raw text, so placeholders are kept and resolved only when the timer
        // runs.
        owner.addTextInput(2,getTimerText(),(ValueChangeListener) v->{
            putValue("KEY_TIMER_VALUE",(String)v);
        });
        // The selected entry is a new ChoiceItem made from the stored id, not one of the items in
        // the list.
        owner.addComboBox(2,ChoiceItem.class,createTimeUnitItem((Integer)getValue2("TT")),unitChoices,v->{
            putValue("TT",((ChoiceItem) v).getId());
        });
        owner.addLabelWithFlag(2,Messages.getMessage("TimerAction.label_using_timer_system"),true);
        owner.addComboBox(3,ChoiceItem.class,createSystemItem((Integer)getValue2("kTS")),systemChoices,v->{
              putValue("kTS",((ChoiceItem) v).getId());
        });
        return owner;
    }

    private ChoiceItem createTimeUnitItem(int id)
    {
        // Unknown ids fall back to milliseconds, which matches how getNameText and getWaitMillis
        // treat them.
        switch (id)
        {
            case 0:
            default:
                return new ChoiceItem(0,Messages.getMessage("Time.milliseconds"));
            case 1:
                return new ChoiceItem(1,Messages.getMessage("Time.seconds"));
            case 2:
                return new ChoiceItem(2,Messages.getMessage("Time.minutes"));
        }
    }

    private ChoiceItem createSystemItem(int id)
    {
        // Any id other than 2 maps to the default system.
        switch (id)
        {
            case 1:
            default:
                return new ChoiceItem(1,Messages.getMessage("TimerAction.system_item_default"));
            case 2:
                return new ChoiceItem(2,Messages.getMessage("TimerAction.system_item_experimental"));
        }
    }

    /**
     * For example, 5 with unit 1 gives 5000 and 2 with unit 2 gives 120000. The -1 error value
     * becomes -1000 or -60000, still non-positive. Amounts above 35791 minutes overflow int and
     * wrap around.
     */
    public int getWaitMillis(StringMap m)
    {
        int timerAmount=getTimerAmount(m);
        switch ((Integer)getValue2("TT"))
        {
            default:
                break;
            case 1:
                timerAmount*=1000;
                break;
            case 2:
                timerAmount*=60*1000;
                break;
        }
        return timerAmount;
    }

    @Override
    public Node getToolbarNode() {
        return new ActionToolbar(this).addEnableToggle().addDocsButton().getContainer();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom,int r,int extra)
    {
        // Returns the same FormRow on every call after the first.
        return buildView(w,marginTop,marginBottom,r,extra);
    }

}
