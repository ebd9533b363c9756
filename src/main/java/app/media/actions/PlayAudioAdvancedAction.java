/*
 * Defines an advanced play-audio action that stores a file path, an output device name, a volume
 * string, an optional id, a time string and an integer curve id. createLabelPane stacks four form
 * sections that edit those values. execute resolves placeholders, validates the file and volume,
 * and hands everything to the AudioPlayer singleton. getFile and getDefaultName read the same
 * stored path without resolving placeholders.
 */
package app.media.actions;

import app.core.audio.AudioPlayer;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.StateManager;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class PlayAudioAdvancedAction extends Action2
   {
   public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

   static
   {
      IS_ALLOWED_IN.add(0);
      IS_ALLOWED_IN.add(1);
      IS_ALLOWED_IN.add(5);
      IS_ALLOWED_IN.add(4);
   }

   public PlayAudioAdvancedAction()
   {
      // override some stored values
      this.setProperty("kActionType", "PLAY_AUDIO_ADVANCED_ACTION");
      this.setProperty("kName", "Play Audio (Advanced)");
      this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_play_advanced_audio"));
      this.setProperty("kCI", 4);
      this.setProperty("kColorIndex", 11);
      this.setProperty("kIsEvent", false);
      this.setProperty("kIsEdit", false);
      this.setProperty("kIsOnHoldReady", false);
      this.setProperty("link_ref", "play_audio_file_advanced");
      this.setProperty("orderNr", 1);

      this.setValue("kPA", "");
      this.setValue("kAS", "");
      this.setValue("kVP", "100");
      this.setValue("kI", "");
      this.setValue("kT", "0");
      // Kept as an Integer because execute casts it directly and the curve combo box writes back
      // ChoiceItem ids.
      this.setValue("kC", 1);
   }

   /**
    * Returns null for a null or blank path or for a file that does not exist; placeholders in the
    * path are not resolved here, unlike in execute.
    */
   public File getFile()
   {
      String filePath = (String) this.getValue2("kPA");

      if (filePath == null || filePath.isBlank())
         return null;

      File f = new File(filePath);

      if (f != null && f.exists())
      {
         return f;
      }

      return null;
   }

   @Override
   public String getDefaultName()
   {
      String filepath = (String) this.getValue2("kPA");

      if(filepath == null || filepath.isBlank())
      {
         filepath = "<no file>";
      }

      String id = (String) this.getValue2("kI");

      String defaultName = "Play Audio (Advanced)-> " +
            filepath
            + "\n";

      // The 52 spaces indent the second line of the name, which then reads e.g. "On Default (id =
      // intro)"; the id part is left off when the id is null or blank.
      for (int i = 0; i < 52; i++)
      {
         defaultName += " ";
      }

      defaultName += "On " + (String) this.getValue2("kAS");

      if (id != null && !id.isBlank())
         defaultName += " (id = " + id + ")";

      return defaultName;
   }

   @Override
   public void execute(StringMap model)
   {
      String filepath = (String) this.getValue2("kPA");

      // The empty check runs on the raw stored path, before placeholders are resolved, so a path
      // made only of a placeholder still goes on to resolution.
      if(filepath == null || filepath.isEmpty())
      {
         Logger.getInstance().logError("Media Playback", "Cannot play an audio file path that is empty , skipping action");
         return ;
      }

      filepath = StateManager.resolvePlaceholders(filepath, model);

      File f = new File(filepath);

      if (!f.exists())
      {
         Logger.getInstance().logError("Media Playback", "Cannot play audio file that does not exist, skipping action");
         return;
      }

      // The device name is passed to the player as stored, without placeholder resolution.
      String device = (String) this.getValue2("kAS");

      String volume = (String) this.getValue2("kVP");

      if(volume == null || volume.isEmpty())
      {
         Logger.getInstance().logError("Media Playback", "Cannot play an audio file when the volume is not set, skipping action");
         return;
      }

      volume = StateManager.resolvePlaceholders(volume, model).trim();


      String id = (String) this.getValue2("kI");

      if(id == null)
         id = "";

      String time = StateManager.resolvePlaceholders((String) this.getValue2("kT"), model).trim();

      // If the resolved time text is not a whole number, e.g. "1.5" or "abc", the value stays at
      // 5000 milliseconds.
      long timeMillis = 5000;

      try
      {
         timeMillis = Long.parseLong(time);
      }
      catch (Exception e)
      {
         Logger.getInstance().logWarn("Media Playback", "Fade out time cannot be translated to a number, using 2000ms instead.");
      }

      int curve = (Integer) this.getValue2("kC");

      try
      {
         // The volume text is parsed exactly, given two decimal places and clamped to 0..100:
         // "150" becomes 100.00 and "-3" becomes 0.00. setScale(2) without a rounding mode throws
         // ArithmeticException when rounding would be needed, so "50.125" fails, as does
         // non-numeric text.
         BigDecimal volumeInt = new BigDecimal(volume).setScale(2).max(new BigDecimal(0)).min(new BigDecimal(100));

         AudioPlayer.getInstance().play(f.getAbsolutePath(), device, volumeInt.doubleValue(), id, timeMillis, curve);
      }
      catch (Exception e)
      {
         Logger.getInstance().logError("Media Playback", "Cannot play audio file. Volume value is not a correct value, skipping action");
         return;
      }
   }

   @Override
   public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
   {
      // Sections are added top to bottom in the order file, device, volume and id, then fade,
      // inside one VBox wrapped in an HBox.
      HBox totalPane = new HBox();
      VBox panesContainer = new VBox();

      totalPane.getChildren().add(panesContainer);

      this.buildFileSection(panesContainer);

      this.buildDeviceSection(panesContainer);

      this.buildVolumeAndIdSection(panesContainer);

      this.buildFadeSection(panesContainer);

      return totalPane;
   }

   private void buildVolumeAndIdSection(VBox panesContainer)
   {
      FormRow formRow = new FormRow(this, 3, false);

      //*****Volume Row ***** //

      formRow.addLabelWithFlag(2, Messages.getMessage("PlayAudioFileAdvancedAction.prefix_with_volume"), true);
      formRow.addTextInput(3, (String) this.getValue2("kVP"), (value) -> this.putValue("kVP", (String) value));

      formRow.addLabelWithFlag(2, Messages.getMessage("PlayAudioFileAdvancedAction.prefix_optional_id"), false);
      formRow.addTextInput(3, (String) this.getValue2("kI"), (value) -> this.putValue("kI", (String) value));

      panesContainer.getChildren().add(formRow);
   }

   private void buildDeviceSection(VBox panesContainer)
   {
      FormRow formRow = new FormRow(this, 3, false);

      //****** Devices row ******//

      ArrayList inputsOutputs = new ArrayList<String>();

      // "Default" is listed first, ahead of the mixer names the player reports at the time the
      // pane is built; the chosen text is stored in kAS.
      inputsOutputs.add("Default");
      inputsOutputs.addAll(AudioPlayer.getInstance().getMixerNames());

      formRow.addLabelWithFlag(2, Messages.getMessage("PlayAudioFileAdvancedAction.prefix_on_audio_device"), true);
      formRow.addComboBox(3, String.class, (String) this.getValue2("kAS"), inputsOutputs, (value) -> this.putValue("kAS", (String) value));

      panesContainer.getChildren().add(formRow);
   }

   private void buildFileSection(VBox panesContainer)
   {
      FormRow formRow = new FormRow(this, 1, false);

      //********audio file row ********//
      ArrayList filter = new ArrayList<String>();
      // The file chooser filter offers .wav and .mp3 only.
      filter.add("*.wav");
      filter.add("*.mp3");

      formRow.addLabelWithFlag(1, Messages.getMessage("PlayAudioFileAdvancedAction.prefix_play_file"), true);
      formRow.addSelector(2, (String) this.getValue2("kPA"), filter, (value) -> this.putValue("kPA", (String) value), 1);
      panesContainer.getChildren().add(formRow);
   }

   private void buildFadeSection(VBox panesContainer)
   {
      FormRow formRow = new FormRow(this, 2, true);

      //*****Fade times *****//

      formRow.addLabelWithFlag(2, Messages.getMessage("PlayAudioFileAdvancedAction.prefix_fade_in_time"), true);
      formRow.addTextInput(3, (String) this.getValue2("kT"), (value) -> this.putValue("kT", (String) value));

      //*****Curve mode *****//
      formRow.addLabelWithFlag(2, Messages.getMessage("PlayAudioFileAdvancedAction.prefix_fadein_curve"), true);

      // The stored curve id selects the matching entry of AudioPlayer.curves, and a selection
      // writes back the item's id, keeping kC an Integer.
      formRow.addComboBox(3, ChoiceItem.class,
            ChoiceItem.findById((Integer) this.getValue2("kC"), AudioPlayer.curves),
            AudioPlayer.curves, (value) -> this.putValue("kC", ((ChoiceItem) value).getId()));


      panesContainer.getChildren().add(formRow);
   }

   public void setAudioFile(String audioFile)
   {
      this.putValue("kPA", audioFile);
   }
   }
