package app.media.actions;

import app.actions.volume.messages.SetDefaultVolume;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.EventBusHolder;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Posts a SetDefaultVolume for the Windows default output (kSrcT 0) or input (kSrcT 1) device.
 */
public class WindowsDefaultVolumeAction extends Action2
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

   public WindowsDefaultVolumeAction()
   {
      this.setProperty("kActionType", "SET_WINDOWS_DEFAULT_VOLUME_ACTION");
      this.setProperty("kName", "Set Windows Default Audio Volume");
      this.setProperty("kMN", Messages.getMessage("Action.media_set_volume_windows_default_audio"));
      this.setProperty("kCI", 4);
      this.setProperty("kColorIndex", 11);
      this.setProperty("kIsEvent", false);
      this.setProperty("kIsEdit", false);
      this.setProperty("kISC", true);
      this.setProperty("link_ref", "set_volume_windows_default_audio");

      this.setValue("kV", 30);
      this.setValue("kSrcT", 0);
   }

   @Override
   public void execute(StringMap model)
   {
      EventBusHolder.getBus().post(new SetDefaultVolume((Integer)this.getValue2("kSrcT"), (Integer)this.getValue2("kV")));
   }

   @Override
   public void onScale(double ratio)
   {
      EventBusHolder.getBus().post(new SetDefaultVolume((Integer)this.getValue2("kSrcT"), (int)ratio));
   }

   @Override
   public String getHint()
   {
      return "connectorWinDefaultVolume" + this.getValue2("kSrcT");
   }

   private ArrayList<String> sourceTypes()
   {
      ArrayList<String> list = new ArrayList<>();
      list.add(Messages.getMessage("WindowsAudio.source_type_output"));
      list.add(Messages.getMessage("WindowsAudio.source_type_input"));
      return list;
   }

   private void addTypeBox(FormRow row, int pos)
   {
      ArrayList<String> list = sourceTypes();
      row.addComboBox(pos, String.class, list.get((Integer) getValue2("kSrcT") == 1 ? 1 : 0), list, (selected)->{
         putValue("kSrcT", list.indexOf(selected) == 1 ? 1 : 0);
      });
   }

   @Override
   public Pane createConnectorPane()
   {
      FormRow row = new FormRow(this);
      row.addLabel(1, Messages.getMessage("SetVolumeWindowsDefaultAction.slider_control_prefix"));
      addTypeBox(row, 3);
      return row;
   }

   @Override
   public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
   {
      FormRow row = new FormRow(this);
      row.addLabelWithFlag(1, Messages.getMessage("SetVolumeWindowsDefaultAction.prefix"), true);
      addTypeBox(row, 2);
      row.addSlider(2, (Integer)getValue2("kV"), 0, 100, 1, (value)-> putValue("kV", value));
      row.addLabelWithFlag(3, "%", true);
      return row;
   }
}
