/*
 * Builds a popup form that creates or edits a custom channel-point reward and hands the result to
 * a PageListener. The constructor treats a null reward as a new one and otherwise fills the fields
 * from the given reward. It lays the fields out in a ten-row grid. Save copies the form back into
 * that same CustomReward object and turns a blank or "0" limit or cooldown into a disabled
 * setting. It then calls onCreate or onUpdate and closes. Cancel only asks the listener to refresh
 * and closes.
 */
package app.twitch.ui;

import app.core.log.Logger;
import app.core.ui.ToggleSwitch;
import app.frames.Messages;
import app.frames.PopupFrame;
import app.main.MainStage;
import app.settings.events.PageListener;
import app.twitch.CustomReward;
import app.twitch.GlobalCooldownSetting;
import app.twitch.MaxPerStreamSetting;
import app.twitch.MaxPerUserPerStreamSetting;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class RewardEditorStage extends PopupFrame
{
	/**
	 * Set once in the constructor from whether a reward was passed in, and read only by the Save
	 * handler.
	 */
	private boolean isNewReward = false;
	/**
	 * The reward the form edits in place; Save mutates this object directly, so an existing reward
	 * passed in is changed as soon as Save runs.
	 */
	private CustomReward reward = null;

	public RewardEditorStage(CustomReward existingReward, PageListener listener) 
	{
		super(MainStage.instance, Messages.getMessage("Twitch.custom_rewards_editor_title"));

		isNewReward = existingReward == null ? true : false;
		if (existingReward != null)
		{
			this.reward = existingReward;
		}
		else
		{
			// A new reward leaves every field below empty, because only the branch for an existing
			// reward fills them.
			this.reward = new CustomReward();
		}

		TextField idText = new TextField();
		// The id is shown read-only and Save never writes it back to the reward.
		idText.setDisable(true);
		TextField titleText = new TextField();
		titleText.textProperty().addListener(new ChangeListener<String>()
		{
		    @Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
		    {
		        // Truncates to the first 45 characters as the user types, e.g. a 50-character
		        // paste keeps 45; the setText call fires this listener again, but that pass is
		        // within the limit and does nothing.
		        if (newValue.length() > 45) 
		        {
		        	titleText.setText(newValue.substring(0, 45));
		        }
		    }
		});
		
		TextField costText = new TextField();
		TextField promptText = new TextField();
		promptText.textProperty().addListener(new ChangeListener<String>()
		{
		    @Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
		    {
		        // Same truncation for the prompt, capped at 200 characters.
		        if (newValue.length() > 200) 
		        {
		        	promptText.setText(newValue.substring(0, 200));
		        }
		    }
		});
		TextField bgColorText = new TextField();
		
		ToggleSwitch userInputSwitch = new ToggleSwitch(null);
		ToggleSwitch skipQueueSwitch = new ToggleSwitch(null);
		
		TextField cooldownText = new TextField();
		TextField maxPerStreamText = new TextField();
		TextField maxPerUserText = new TextField();

		// With no existing reward every text field starts empty, so saving untouched gives cost 1
		// after a logged parse failure and leaves both limits and the cooldown disabled.
		if (existingReward != null)
		{
			idText.setText(existingReward.getRewardId());
			titleText.setText(existingReward.getTitle());
			promptText.setText(existingReward.getPrompt());
			costText.setText(String.valueOf(existingReward.getCost()));
			
			bgColorText.setText(existingReward.getBackgroundColor());
			userInputSwitch.setOn(existingReward.getUserInputRequired());
			skipQueueSwitch.setOn(existingReward.getSkipRequestQueue());

			// now cooldowns
			if (existingReward.getGlobalCooldownSetting().getEnabled()) 
			{
				cooldownText.setText(existingReward.getGlobalCooldownSetting().getGlobalCooldownSeconds()+"");
			}
			else
			{
				// A disabled setting is shown as "0", which Save maps back to disabled, so opening
				// and saving unchanged keeps it off.
				cooldownText.setText("0");
			}

			if (existingReward.getMaxPerStreamSetting().getEnabled()) 
			{
				maxPerStreamText.setText(existingReward.getMaxPerStreamSetting().getMaxPerStream()+"");
			}
			else
			{
				maxPerStreamText.setText("0");
			}

			if (existingReward.getMaxPerUserPerStreamSetting().getEnabled()) 
			{
				maxPerUserText.setText(existingReward.getMaxPerUserPerStreamSetting().getMaxPerUserPerStream()+"");
			}
			else
			{
				maxPerUserText.setText("0");
			}
		}

		// Rows 0 to 9 pair a label in column 0 with its control in column 1; column 2 holds unit
		// or hint labels for the last three rows.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);

		grid.add(new Label(Messages.getMessage("General.id")), 0, 0);
        grid.add(idText, 1, 0);
        
        grid.add(new Label(Messages.getMessage("Generic.title")), 0, 1);
        grid.add(titleText, 1, 1);

        grid.add(new Label(Messages.getMessage("Twitch.custom_rewards.editor.label_prompt")), 0, 2);
        grid.add(promptText, 1, 2);
        
        grid.add(new Label(Messages.getMessage("Twitch.custom_rewards.editor.label_cost")), 0, 3);
        grid.add(costText, 1, 3);
        
        grid.add(new Label(Messages.getMessage("Generic.background_color")), 0, 4);
        grid.add(bgColorText, 1, 4);
        
        grid.add(new Label(Messages.getMessage("Twitch.custom_rewards.editor.label_user_input_required")), 0, 5);
        grid.add(userInputSwitch, 1, 5);
        
        grid.add(new Label(Messages.getMessage("Twitch.custom_rewards.editor.label_skip_request_queue")), 0, 6);
        grid.add(skipQueueSwitch, 1, 6);

        grid.add(new Label(Messages.getMessage("Twitch.custom_rewards.editor.label_cooldown")), 0, 7);
        grid.add(cooldownText, 1, 7);
        grid.add(new Label(Messages.getMessage("Generic.in_sec")), 2, 7);

        grid.add(new Label(Messages.getMessage("Twitch.custom_rewards.editor.label_redemptions_per_stream")), 0, 8);
        grid.add(maxPerStreamText, 1, 8);
        grid.add(new Label(Messages.getMessage("Generic.zero_is_no_limit")), 2, 8);

        grid.add(new Label(Messages.getMessage("Twitch.custom_rewards.editor.label_redemptions_per_user_per_stream")), 0, 9);
        grid.add(maxPerUserText, 1, 9);
        grid.add(new Label(Messages.getMessage("Generic.zero_is_no_limit")), 2, 9);

        Button cancelBtn = new Button("Cancel");
		Button saveBtn = new Button("Save");

		cancelBtn.setOnAction(new EventHandler<ActionEvent>()
		{
		    @Override
			public void handle(ActionEvent event) 
			{
		    	// Cancel leaves the reward untouched and only asks the listener to refresh before
		    	// closing.
		    	listener.refresh();
		    	
		    	close();
			}
		});
		
		saveBtn.setOnAction(new EventHandler<ActionEvent>()
		{
		    @Override
			public void handle(ActionEvent event) 
			{
		    	// All fields are written into the reward before the listener call at the end, so
		    	// the listener receives the fully updated object.
		    	reward.setTitle(titleText.getText());
		    	reward.setPrompt(promptText.getText());

		    	// Any text that is not a plain integer, such as "abc", " 5" or blank, is logged
		    	// and gives cost 1.
		    	int cost = 1;
		    	try
				{
		    		cost = Integer.parseInt(costText.getText());
				}
				catch (Exception e)
				{
					Logger.getInstance().error("Twitch", "Failed to convert cost value to integer: " + costText.getText());
				}
		    	
		    	reward.setCost(cost);
		    	reward.setBackgroundColor(bgColorText.getText());
				reward.setUserInputRequired(userInputSwitch.isOn());
				reward.setSkipRequestQueue(skipQueueSwitch.isOn());
				
				reward.setCooldownExpiresAt(cooldownText.getText());
				
				// The setting may be null, so one is created before it is configured.
				if (reward.getMaxPerStreamSetting() == null)
				{
					reward.setMaxPerStreamSetting(new MaxPerStreamSetting());
				}
				
				// Only blank or exactly "0" disables the limit; any other text enables it. For
				// example "00" enables a limit of 0, and "abc" enables a limit of 1 after logging.
				if (maxPerStreamText.getText().isBlank() || maxPerStreamText.getText().equalsIgnoreCase("0"))
				{
					reward.getMaxPerStreamSetting().setEnabled(false);
				}
				else
				{
					reward.getMaxPerStreamSetting().setEnabled(true);
					
					int max = 1;
			    	try
					{
			    		max = Integer.parseInt(maxPerStreamText.getText());
					}
					catch (Exception e)
					{
						Logger.getInstance().error("Twitch", "Failed to convert max per stream value to integer: " + maxPerStreamText.getText());
					}

			    	reward.getMaxPerStreamSetting().setMaxPerStream(max);
				}

				if (reward.getMaxPerUserPerStreamSetting() == null)
				{
					reward.setMaxPerUserPerStreamSetting(new MaxPerUserPerStreamSetting());
				}
				// Same rules as the per-stream limit: blank or "0" disables it, and anything else
				// enables it with the parsed value or 1.
				if (maxPerUserText.getText().isBlank() || maxPerUserText.getText().equalsIgnoreCase("0"))
				{
					reward.getMaxPerUserPerStreamSetting().setEnabled(false);
				}
				else
				{
					reward.getMaxPerUserPerStreamSetting().setEnabled(true);
					
					int max = 1;
			    	try
					{
			    		max = Integer.parseInt(maxPerUserText.getText());
					}
					catch (Exception e)
					{
						Logger.getInstance().error("Twitch", "Failed to convert max per user per stream value to integer: " + maxPerUserText.getText());
					}

			    	reward.getMaxPerUserPerStreamSetting().setMaxPerUserPerStream(max);
				}

				// The cooldown follows the same blank-or-"0" rule, so "30" enables a 30-second
				// cooldown and unparsable text enables one of 1 second.
				if (reward.getGlobalCooldownSetting() == null)
				{
					reward.setGlobalCooldownSetting(new GlobalCooldownSetting());
				}
				
				if (cooldownText.getText().isBlank() || cooldownText.getText().equalsIgnoreCase("0"))
				{
					reward.getGlobalCooldownSetting().setEnabled(false);
				}
				else
				{
					reward.getGlobalCooldownSetting().setEnabled(true);

					int cooldown = 1;
			    	try
					{
			    		cooldown = Integer.parseInt(cooldownText.getText());
					}
					catch (Exception e)
					{
						Logger.getInstance().error("Twitch", "Failed to convert cooldown value to integer: " + cooldownText.getText());
					}

					reward.getGlobalCooldownSetting().setGlobalCooldownSeconds(cooldown);
				}
				
		    	// onCreate is called for a new reward and onUpdate for an edited one.
		    	if (isNewReward)
				{
					listener.onCreate(reward);
				}
				else
				{
					listener.onUpdate(reward);
				}
		    	
		    	// Closes only after the listener call returns, so an exception thrown there leaves
		    	// the window open.
		    	close();
			}
		});
		
		// Adds the form and the Cancel and Save buttons to the boxes PopupFrame provides, then
		// calls refreshPosition once all content is in place.
		getContentBox().getChildren().add(grid);
		getButtonBox().getChildren().addAll(cancelBtn, saveBtn);
		refreshPosition();
	}
}
