/*
 * Sets the volume of one Windows audio source, either an output or an input. The editing panes let
 * the user pick the type and a source by name, and the name is mapped to an id through the source
 * list last fetched from WindowsAudioManager. execute or onScale posts an AudioSourceVolumeEvent
 * with id, type code and volume on the shared event bus. The panes share the sourceComboBox and
 * sources fields, so the pane built last owns the combo box that refreshes update.
 */
package app.media.actions;

import app.core.audio.AudioSource;
import app.core.audio.WindowsAudioManager;
import app.core.audio.AudioSourceVolumeEvent;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.EventBusHolder;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SetWindowsSourceVolumeAction extends Action2
   {
   public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

   static
   {
      IS_ALLOWED_IN.add(0);
      IS_ALLOWED_IN.add(1);
      IS_ALLOWED_IN.add(5);
      IS_ALLOWED_IN.add(4);
      IS_ALLOWED_IN.add(6);
   }

   /**
    * Replaced by the combo box of whichever pane was built most recently; type changes and
    * refreshes act on that one.
    */
   ComboBox<Object> sourceComboBox = new ComboBox<>();
   /**
    * Holds the outputs or inputs matching kSrcT at the last refresh; name-to-id lookups search
    * only this list.
    */
   ArrayList<AudioSource> sources = new ArrayList<>();


   public SetWindowsSourceVolumeAction()
   {
      // override some stored values
      this.setProperty("kActionType",     "SET_WINDOWS_SOURCE_VOLUME_ACTION");
      this.setProperty("kName",           "Set Windows Audio Source Volume");
      this.setProperty("kMN",             Messages.getMessage("Action.media_set_volume_windows_audio_source"));
      this.setProperty("kCI",             4);
      this.setProperty("kColorIndex",     11);
      this.setProperty("kIsEvent",        false);
      this.setProperty("kIsEdit",         false);
      this.setProperty("kISC",            true);
      this.setProperty("link_ref",        "set_volume_windows_audio_source");
      this.setProperty("orderNr",         13);

      // kS keeps the shown source name and kSi its id; both start empty, so running before a
      // source is picked posts an empty id.
      this.setValue("kS", "");
      this.setValue("kSi", "");
      this.setValue("kV", 30);
      // Type code 0 means output and 1 means input, as sourceTypeLabel and sourceTypeCode
      // translate them.
      this.setValue("kSrcT", 0);

      this.putValue("kRangeScale",(double)1);
      this.putValue("kRangeStart",(double)0);
      this.putValue("kRangeEnd",(double)100);
   }

   @Override
   public void execute(StringMap model)
   {
      String id = (String)this.getValue2("kSi");
      int type = (Integer)this.getValue2("kSrcT");
      int volume = (Integer)this.getValue2("kV");

      EventBusHolder.getBus().post(new AudioSourceVolumeEvent(id, type, volume));
   }

   @Override
   public void onScale(double ratio)
   {
      String id = (String)this.getValue2("kSi");
      int type = (Integer)this.getValue2("kSrcT");
      // Truncates the ratio, e.g. 55.9 becomes 55, and reuses the stored id and type.
      int volume = (int)ratio;

      EventBusHolder.getBus().post(new AudioSourceVolumeEvent(id, type, volume));
   }

   @Override
   public String getHint()
   {
      // Appending the source name makes the hint differ per chosen source; with no source it is
      // the bare prefix.
      return "connectorWinSourceVolume" + (String)this.getValue2("kS");
   }

   @Override
   public void onShow()
   {

   }

   @Override
   public void onHide()
   {

   }

   public HBox buildSliderPane(int w, int marginTop, int marginBottom, int r, int extra)
   {
      ArrayList<String>list = new ArrayList<>();
      list.add(Messages.getMessage("WindowsAudio.source_type_output"));
      list.add(Messages.getMessage("WindowsAudio.source_type_input"));

      FormRow row = new FormRow(this);
      row.addLabelWithFlag(1, Messages.getMessage("SetVolumeWindowsAudioSourceAction.source_prefix"), true);

      // Choosing a type stores its code, reloads the matching sources and clears the shown source.
      row.addComboBox(2, String.class, sourceTypeLabel((Integer) getValue2("kSrcT")), list, (selected)->{
         putValue("kSrcT",sourceTypeCode((String)selected));
         refreshSourceList();
         sourceComboBox.setValue("");
      });

      System.out.println("Source name (load): " + (String)getValue2("kS"));

      sourceComboBox = row.addComboBox(2, String.class, (String)getValue2("kS"), new ArrayList<>(), (selected)->{

            if(selected != null)
            {
               putValue("kS", (String) selected);
               // The id is looked up in the current list, so it is empty if the name is not found
               // there.
               putValue("kSi", getSourceIdByName((String) selected));
            }
      });

      row.addLabelWithFlag(2, Messages.getMessage("SetVolumeWindowsAudioSourceAction.source_postfix"), true);

      row.addSlider(2,(Integer)getValue2("kV"),
            0,100,1, (value)-> putValue("kV",value));

      row.addLabelWithFlag(3, "%", true);

      // Runs after sourceComboBox has been assigned above, so the refresh fills this pane's box.
      refreshSourceList();

      return row;
   }

   @Override
   public Pane createConnectorPane()
   {
      ArrayList<String>list = new ArrayList<>();
      list.add(Messages.getMessage("WindowsAudio.source_type_output"));
      list.add(Messages.getMessage("WindowsAudio.source_type_input"));

      FormRow row = new FormRow(this);
      row.addLabel(1, Messages.getMessage("SetVolumeWindowsAudioSourceAction.slider_control_prefix"));

      row.addComboBox(2, String.class, sourceTypeLabel((Integer) getValue2("kSrcT")), list, (selected)->{
         putValue("kSrcT",sourceTypeCode((String)selected));
         refreshSourceList();
         sourceComboBox.setValue("");
      });

      sourceComboBox = row.addComboBox(3, String.class, (String)getValue2("kS"), new ArrayList<>(), (selected)->{

         if(selected != null)
         {
            putValue("kS", (String) selected);
            putValue("kSi", getSourceIdByName((String) selected));
         }
      });

      refreshSourceList();

      return row;
   }

   protected String getSourceIdByName(String name)
   {
      for(AudioSource s : sources)
      {
         // Matching ignores case and returns the first hit; "" is returned when no source has the
         // name.
         if(s.getName().equalsIgnoreCase(name))
            return s.getId();
      }

      return "";
   }

   private String sourceTypeLabel(int code)
   {
      if(code == 1)
         return Messages.getMessage("WindowsAudio.source_type_input");

      // Any code other than 1, including 0, gives the output label.
      return  Messages.getMessage("WindowsAudio.source_type_output");
   }

   private int sourceTypeCode(String label)
   {
      // Any label other than the input label, compared ignoring case, maps to 0.
      if(label.equalsIgnoreCase(Messages.getMessage("WindowsAudio.source_type_input")))
         return 1;

      return 0;
   }

   private void refreshSourceList()
   {
      // Sources are fetched on the calling thread, but the combo box is only changed inside
      // Platform.runLater because JavaFX controls must be modified on the FX application thread.
      if((Integer)getValue2("kSrcT") == 1)
         sources = WindowsAudioManager.getInstance().getInputs();
      else
         sources = WindowsAudioManager.getInstance().getOutputs();

      // refill the source combo box on the FX thread
      Platform.runLater(new Runnable()
      {
         @Override
         public void run()
         {
            sourceComboBox.getItems().clear();

            for(AudioSource s : sources)
            {
               sourceComboBox.getItems().add(s.getName());
            }

            // Reapplies the stored name after refilling, so a saved selection shows again once the
            // list is loaded.
            String name = (String)getValue2("kS");

            if(name != null)
               sourceComboBox.setValue(name);
         }
      });
   }

   @Override
   public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
   {
      return buildSliderPane(w,marginTop,marginBottom,r,extra);
   }
}
