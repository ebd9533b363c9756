/*
 * Defines an action that changes the volume of audio started under an id. It stores an id and a
 * volume as strings, resolves placeholders in both against the model when executed, and calls
 * AudioPlayer.setVolume. createLabelPane builds one row of two text inputs that write those
 * strings back.
 */
package app.media.actions;

import app.core.audio.AudioPlayer;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.StateManager;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class SetAudioVolumeByIdAction extends Action2
   {
   public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

   static
   {
      IS_ALLOWED_IN.add(0);
      IS_ALLOWED_IN.add(1);
      IS_ALLOWED_IN.add(5);
      IS_ALLOWED_IN.add(4);
   }

   public SetAudioVolumeByIdAction()
   {
      // override some stored values
      this.setProperty("kActionType", "SET_AUDIO_FILE_VOLUME_BY_ID_ACTION");
      this.setProperty("kName", "Set Volume Audio by ID");
      this.setProperty("kMN", Messages.getMessage("SetAudioVolumeByIdAction.MenuItem_set_volume_audio_by_id"));
      this.setProperty("kCI", 4);
      this.setProperty("kColorIndex", 11);
      this.setProperty("kIsEvent", false);
      this.setProperty("kIsEdit", false);
      this.setProperty("kIsOnHoldReady", false);
      this.setProperty("link_ref", "set_volume_audio_by_id");
      this.setProperty("orderNr", 5);

      this.setValue("kI", "");
      this.setValue("kV", "50");
   }

   @Override
   public String getDefaultName()
   {
      // Placeholders are resolved with a null model, giving e.g. "Set Volume Audio Sound to 50%
      // for id -> music " with a trailing space.
      String id = StateManager.resolvePlaceholders((String)this.getValue2("kI"), (StringMap) null);
      return "Set Volume Audio Sound to " + StateManager.resolvePlaceholders((String)this.getValue2("kV"), (StringMap) null) + "% for id -> "  + id + " ";
   }

   @Override
   public void execute(StringMap model)
   {
      String id = (String)this.getValue2("kI");
      id = StateManager.resolvePlaceholders(id , model);

      // Only the resolved id is checked, so an id that resolves to blank text is rejected too.
      if(id == null || id.isBlank())
      {
         Logger.getInstance().logError("Media Playback", "Cannot set volume audio by id if the id given is empty, skipping action");
         return;
      }

      String volumeStr = StateManager.resolvePlaceholders((String)this.getValue2("kV"), model).trim();

      if(volumeStr == null || volumeStr.isBlank())
      {
         Logger.getInstance().logError("Media Playback", "Cannot set volume audio by id if the volume given is empty, skipping action");
         return;
      }

      // Long.parseLong accepts only whole numbers, so "40.5" or "loud" falls back to 50; the
      // result is not clamped here, so "150" is passed on as 150.
      long volume = 50;

      try
      {
         volume = Long.parseLong(volumeStr);
      }
      catch (Exception e)
      {
         Logger.getInstance().logWarn("Media Playback", "Volume cannot be translated to a number, using 50% instead.");
      }


      try
      {
         // Failures from the player are caught and logged instead of propagating to the caller.
         AudioPlayer.getInstance().setVolume(id, volume);
      }
      catch (Exception e)
      {
         Logger.getInstance().logError("Media Playback", "Cannot stop and fade audio file. Action failed...");
      }
   }

   @Override
   public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
   {
      // The row is stored in the inherited owner field as well as returned.
      owner = new FormRow(this);

      owner.addLabel(1, Messages.getMessage("SetAudioVolumeByIdAction.prefix_id"));
      owner.addTextInput(2, (String)this.getValue2("kI"), (value)-> this.putValue("kI",(String)value));
      owner.addLabel(2, Messages.getMessage("SetAudioVolumeByIdAction.prefix_volume"));
      owner.addTextInput(3, (String)this.getValue2("kV"), (value)-> this.putValue("kV",(String)value));

      return owner;
   }
    }
