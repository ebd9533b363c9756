/*
 * Sets the macOS output volume by building the text "set volume without output muted output volume
 * N --100%" and passing it to VoiceManager's speak method. execute uses the stored slider value,
 * while onScale builds the same text from a continuous value.
 */
package app.media.actions;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.apple.VoiceManager;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SetMacOutputVolumeAction extends Action2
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

   public SetMacOutputVolumeAction()
   {
      // override some stored values
      this.setProperty("kActionType", "SET_MAC_DEFAULT_VOLUME_ACTION");
      this.setProperty("kName", "Set Current MacOS Audio Volume");
      this.setProperty("kMN", Messages.getMessage("Action.media_set_volume_macos_default_audio"));
      this.setProperty("kCI", 4);
      this.setProperty("kColorIndex", 11);
      this.setProperty("kIsEvent", false);
      this.setProperty("kIsEdit", false);
      this.setProperty("kISC", true);
      this.setProperty("link_ref", "set_volume_output_macos");

      // Stored as an Integer because execute casts kV without conversion; the default of 30 yields
      // "... output volume 30 --100%".
      this.setValue("kV", 30);
   }

   @Override
   public void execute(StringMap model)
   {
      int volume = (Integer)this.getValue2("kV");
      VoiceManager.getInstance().speak("set volume without output muted output volume " + volume + " --100%");
   }

   @Override
   public void onScale(double ratio)
   {
      // The ratio is cast to int, so 63.7 sends 63; no clamping happens here.
      VoiceManager.getInstance().speak("set volume without output muted output volume " + (int)ratio + " --100%");
   }

   @Override
   public String getHint()
   {
      // A constant hint shared by every instance of this action.
      return "MAC_OS_VOLUME_CONNECTOR_ID";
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
      FormRow row = new FormRow(this);

      row.addLabelWithFlag(1, Messages.getMessage("SetVolumeMacAudioAction.prefix_set_macos_volume"), true);

      // The slider covers 0 to 100 in steps of 1 and writes each change to kV.
      row.addSlider(2,(Integer)this.getValue2("kV"),0,100,1, (value)-> this.putValue("kV",value));
      row.addLabelWithFlag(3, "%", true);

      return row;
   }

   @Override
   public Pane createConnectorPane()
   {
      FormRow row = new FormRow(this);

      // The connector pane holds only this label, with no input of its own.
      row.addLabelWithFlag(5, Messages.getMessage("SetVolumeMacAudioAction.prefix_control_macos_volume"), true);

      return row;
   }

   @Override
   public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
   {
     return buildSliderPane(w,marginTop,marginBottom,r,extra);
   }
}
