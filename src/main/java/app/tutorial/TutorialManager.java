package app.tutorial;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;

/**
 * Holds one tutorial sequence per application: the step list, the current position in it and the
 * pane the bubbles are drawn on.
 */
public class TutorialManager 
{

	// Make class become a singleton object - we want 1 instance only between all instances of this class.
	
	private AtomicBoolean busy = new AtomicBoolean(false);
	
	private static TutorialManager instance;
	
	private ArrayList<TutorialStep> steps = new ArrayList<TutorialStep>();
	/**
	 * -1 means no step is shown yet, so the first advance() lands on step 0.
	 */
	private int index = -1;

	// StackPane that will be used to place the speech bubble onto.
	
	private StackPane overlay = null;
	
	private TutorialManager() 
	{}
	
	/**
	 * Creation is checked twice, once outside and once inside the lock, so only one instance is
	 * ever built. init() runs only on the call that finds no instance at the start.
	 */
	public static TutorialManager getInstance() 
	{
		if (instance == null)
        {
            synchronized (TutorialManager.class)
            {
                if (instance == null)
                {
                	instance = new TutorialManager();
                }
            }
            if (instance != null)
            {
            	instance.init();
            }
        }
        return instance;
	}
	
	public void init() 
	{
		// Claims the busy flag and releases it at once. This leaves it false whichever way the
		// exchange goes.
		if (busy.compareAndSet(false, true)) 
		{
			busy.set(false);
		}
	}

	public void addStep(TutorialStep step) 
	{
		this.steps.add(step);
	}
	
	/**
	 * Throws if index is -1 or past the end, so this is valid only after advance() has moved onto
	 * an existing step.
	 */
	public TutorialStep currentStep() 
	{
		return steps.get(index);
	}
	
	public void advance() 
	{
		index++;
	}
	
	public void reset() 
	{
		index = -1;
	}

	/**
	 * The pane from the first call is kept. Later calls, such as the bubble's button passing null,
	 * reuse it. With three steps, calls 1 to 3 show steps 0 to 2 and the fourth call hides
	 * everything.
	 */
	public void show(StackPane pane)
	{
		// Call multiple times to show each step.
		// Provide the root pane of the current scene as the pane parameter to start.
		
		if (this.overlay == null && pane != null) 
		{
			this.overlay = pane;
		}
		if (this.overlay != null) 
		{
			if (index >= steps.size() - 1) 
			{
				hide();
			}
			else 
			{
				// The previous bubble is cleared first, so at most one bubble is on the overlay.
				this.overlay.getChildren().clear();
				advance();
				showCurrentStep();
			}
		}
	}
	
	private void showCurrentStep() 
	{
		TutorialStep step = currentStep();
		TutorialBubble bubble = new TutorialBubble(step);
		overlay.getChildren().add(bubble);
		// A negative X or Y leaves the bubble in the StackPane's default alignment. Otherwise the
		// position becomes the top and left margins, cut to whole pixels.
		if (step.getPosition().getX() > -1 && step.getPosition().getY() > -1) 
		{
			StackPane.setAlignment(bubble, Pos.TOP_LEFT);
			StackPane.setMargin(bubble, new Insets((int)step.getPosition().getY(), 0, 0, (int)step.getPosition().getX()));
		}
	}
	
	/**
	 * Drops every step and resets the index, so a later tutorial must add its steps again. The
	 * overlay is left hidden and clicks pass through it.
	 */
	public void hide() 
	{
		steps.clear();
		index = -1;
		if (overlay != null) 
		{
			overlay.getChildren().clear();
			overlay.setMouseTransparent(true);
			overlay.setVisible(false);
			overlay.setManaged(true);
		}
	}
	
	
}
