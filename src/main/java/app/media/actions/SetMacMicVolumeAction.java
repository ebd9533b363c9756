/*
 * Sets the macOS input volume by building the text "set volume input volume N" and passing it to
 * VoiceManager's speak method. The stored volume comes from a 0 to 100 slider, while onScale lets
 * a continuous value drive the same text directly.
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

public class SetMacMicVolumeAction extends Action2
   {
   public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

   static
   {
      // Unlike the audio playback actions, this set also allows code 6.
      IS_ALLOWED_IN.add(0);
      IS_ALLOWED_IN.add(1);
      IS_ALLOWED_IN.add(5);
      IS_ALLOWED_IN.add(4);
      IS_ALLOWED_IN.add(6);
   }

   public SetMacMicVolumeAction()
   {
      // override some stored values
      this.setProperty("kActionType", "SET_MAC_DEFAULT_MIC_VOLUME_ACTION");
      this.setProperty("kName", "Set Current MacOS Mic Volume");
      this.setProperty("kMN", Messages.getMessage("Action.media_set_mic_volume_macos_default_audio"));
      this.setProperty("kCI", 4);
      this.setProperty("kColorIndex", 11);
      this.setProperty("kIsEvent", false);
      this.setProperty("kIsEdit", false);
      this.setProperty("kISC", true);
      this.setProperty("link_ref", "set_volume_mic_macos");

      // Stored as an Integer, which execute casts directly.
      this.setValue("kV", 30);
   }

   @Override
   public void execute(StringMap model)
   {
      int volume = (Integer)this.getValue2("kV");
      // With the default of 30 the text is "set volume input volume 30".
      VoiceManager.getInstance().speak("set volume input volume " + volume);
   }

   @Override
   public void onScale(double ratio)
   {
      // The ratio is truncated, not rounded or clamped: 42.8 sends 42.
      VoiceManager.getInstance().speak("set volume input volume " + (int)ratio);
   }

   @Override
   public String getHint()
   {
      // A fixed hint, so every instance of this action reports the same connector id.
      return "MAC_OS_MIC_VOLUME_CONNECTOR_ID";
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

      row.addLabelWithFlag(1, Messages.getMessage("SetVolumeMacAudioAction.prefix_set_macos_mic_volume"), true);

      // The slider runs from 0 to 100 in steps of 1 and writes straight into kV.
      row.addSlider(2,(Integer)this.getValue2("kV"),0,100,1, (value)-> this.putValue("kV",value));
      row.addLabelWithFlag(3, "%", true);

      return row;
   }

   @Override
   public Pane createConnectorPane()
   {
      FormRow row = new FormRow(this);

      row.addLabelWithFlag(5, Messages.getMessage("SetVolumeMacAudioAction.prefix_control_macos_mic_volume"), true);

      return row;
   }

   @Override
   public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
   {
      return buildSliderPane(w,marginTop,marginBottom,r,extra);
   }
}
