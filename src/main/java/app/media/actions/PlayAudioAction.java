/*
 * Defines an action that plays an audio file. The constructor seeds its type properties and two
 * stored values, and createLabelPane builds an editing row that writes those values back as
 * strings. execute resolves placeholders against the model and posts a NamedIndex holding the path
 * and a whole-number volume on the shared event bus. Playback itself happens wherever that bus
 * event is handled.
 */
package app.media.actions;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.model2.NamedIndex;
import app.util.EventBusHolder;
import app.util.StateManager;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class PlayAudioAction extends Action2
   {
   /**
    * Filled once by the static block below with the codes 0, 1, 4 and 5; it is public and mutable,
    * so all callers share this one set.
    */
   public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

   static
   {
      IS_ALLOWED_IN.add(0);
      IS_ALLOWED_IN.add(1);
      IS_ALLOWED_IN.add(5);
      IS_ALLOWED_IN.add(4);
   }

   public PlayAudioAction()
   {
      // override some stored values
      this.setProperty("kActionType", "PLAY_AUDIO_ACTION");
      this.setProperty("kName", "Play Audio");
      this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_play_audio"));
      this.setProperty("kCI", 4);
      this.setProperty("kColorIndex", 11);
      this.setProperty("kIsEvent", false);
      this.setProperty("kIsEdit", false);
      this.setProperty("kISC", false);
      this.setProperty("link_ref", "play_audio_file");

      // initialise local
      this.setValue("KEY_PATH_AUDIO", "");
      // Seeded as an Integer, while the volume text input stores a String, so every reader of this
      // key must accept both types.
      this.setValue("KEY_VOLUME_PERCENTAGE", 100);
   }

   @Override
   public void execute(StringMap model)
   {
      String audioPath = (String) this.getValue2("KEY_PATH_AUDIO");

      audioPath = StateManager.resolvePlaceholders(audioPath, model);

      String volumeStr = "0";
      int volume = 100;

      // A stored Integer makes the String cast throw ClassCastException, and the catch turns it
      // into text without placeholder resolution, e.g. 100 becomes "100".
      try
      {
         volumeStr = (String) this.getValue2("KEY_VOLUME_PERCENTAGE");
         volumeStr = StateManager.resolvePlaceholders(volumeStr, model);
      }
      catch (Exception e)
      {
         volumeStr = "" + (Integer) this.getValue2("KEY_VOLUME_PERCENTAGE");
      }

      try
      {
         // Parsing as double then truncating accepts decimals: "75.9" gives 75. A parse failure
         // skips the post, so nothing plays, and is only logged.
         volume = (int) Double.parseDouble(volumeStr);

         EventBusHolder.getBus().post(new NamedIndex(audioPath, volume));
      }
      catch (Exception e)
      {
         Logger.getInstance().logError("Media Playback", "Could not execute Play Audio action: " + e.getMessage());
      }
   }

   public String getAudioPath()
   {
      return (String) this.getValue2("KEY_PATH_AUDIO");
   }

   public void setAudioPath(String path)
   {
      this.putValue("KEY_PATH_AUDIO", path);
   }

   @Override
   public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
   {
      FormRow row = new FormRow(this);

      // ******** audio file row ********
      ArrayList filter = new ArrayList<String>();
      filter.add("*.mp3");
      filter.add("*.wav");

      row.addLabel(1, Messages.getMessage("TouchObjectFrame.MenuItem_play_audio"));

      // The selector offers only .mp3 and .wav files and stores the chosen path as a String.
      row.addSelector(2, (String) this.getValue2("KEY_PATH_AUDIO"), filter, (value) -> this.putValue("KEY_PATH_AUDIO", (String) value), 1);

      // ******** volume row ********

      String volumeStr = "";

      try
      {
         volumeStr = (String) this.getValue2("KEY_VOLUME_PERCENTAGE");
      }
      catch (ClassCastException ce)
      {
         volumeStr = "" + (Integer) this.getValue2("KEY_VOLUME_PERCENTAGE");
      }

      row.addLabel(2, Messages.getMessage("AddPlayAudioActionFrame.label_audio_volume"));

      row.addTextInput(3, volumeStr, (value) -> this.putValue("KEY_VOLUME_PERCENTAGE", (String) value));



      return row;
   }
   }
