/*
 * Holds one shared connector that runs a background LightroomConnection thread, queues outgoing
 * text messages to it, and starts, stops or restarts that thread as communication is switched on
 * or off. Static IdItem lists are built once when the class loads and give numeric ids, string
 * codes and localized labels for Lightroom modules, develop tools and adjustment settings, with
 * allItems joining the adjustment lists. registerPlugin publishes Lightroom state as dynamic
 * variables in one root group, and getPluginVersion reads the installed plugin's version file,
 * with fallbacks. The connector is reached through getInstance, whose construction registers it on
 * the event bus and starts the thread only when the preference allows.
 */
package app.lightroom;

import app.core.MainJavaFXApp;
import app.core.controls.AppPaths;
import app.core.variables.DynamicVariable;
import app.core.variables.DynamicVariableBuilder;
import app.core.variables.Group;
import app.core.variables.StateRegistry;
import app.core.variables.ValueLookup;
import app.core.log.Logger;
import app.core.model4.IdItem;
import app.core.state.StateDefinition;
import app.core.updater2.Version;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.EventBusHolder;
import app.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LightroomConnector {

  /**
   * Current connection thread, or null when communication is off or has not been started;
   * restartThread replaces it and stopThread clears it.
   */
  private LightroomConnection commThread;
  /**
   * Set from the isLightroomEnabled preference when the instance is constructed, before initialize
   * runs; this class never writes it again.
   */
  public AtomicBoolean lightroomAvailable = new AtomicBoolean(readEnabledPref());
  /**
   * Starts false and is overwritten in initialize from the isLrEnabled preference;
   * setCommunicationEnabled compares against it to decide whether the thread must change.
   */
  public AtomicBoolean communicationEnabled = new AtomicBoolean(false);


  /**
   * Each module's id equals its list index, 0 to 6; labels are looked up through Messages once,
   * when the class loads, and stay fixed afterwards.
   */
  public static final ArrayList<IdItem> modules = new ArrayList<>();
  public static final ArrayList<IdItem> developTools;
  public static final ArrayList<IdItem> colorToneRegions;
  public static final ArrayList<IdItem> colorMixerItems;
  public static final ArrayList<IdItem> splitToningItems;
  public static final ArrayList<IdItem> detailItems;
  public static final ArrayList<IdItem> allItems;

  static {
    modules.add(new IdItem(0, "library", Messages.getMessage("Lightroom.module.library")));
    modules.add(new IdItem(1, "develop", Messages.getMessage("Lightroom.module.develop")));
    modules.add(new IdItem(2, "map", Messages.getMessage("Lightroom.module.map")));
    modules.add(new IdItem(3, "book", Messages.getMessage("Lightroom.module.book")));
    modules.add(new IdItem(4, "slideshow", Messages.getMessage("Lightroom.module.slideshow")));
    modules.add(new IdItem(5, "print", Messages.getMessage("Lightroom.module.print")));
    modules.add(new IdItem(6, "web", Messages.getMessage("Lightroom.module.web")));
  }

  static {
    developTools = new ArrayList<>();
    developTools.add(new IdItem(0, "loupe", Messages.getMessage("Lightroom.develop_tool.loupe")));
    developTools.add(new IdItem(1, "crop", Messages.getMessage("Lightroom.develop_tool.crop")));
    developTools.add(new IdItem(2, "dust", Messages.getMessage("Lightroom.develop_tool.dust")));
    developTools.add(new IdItem(3, "redeye", Messages.getMessage("Lightroom.develop_tool.redeye")));
    developTools.add(new IdItem(4, "masking", Messages.getMessage("Lightroom.develop_tool.masking")));
    developTools.add(new IdItem(5, "upright", Messages.getMessage("Lightroom.develop_tool.upright")));
  }

  static {
    // Ids 32 to 35 come after the 32 color mixer ids (0 to 31), so numeric ids across allItems
    // stay distinct.
    colorToneRegions = new ArrayList<>();
    colorToneRegions.add(new IdItem(32, "ParametricHighlights", Messages.getMessage("Lightroom.color_tone_region.highlights")));
    colorToneRegions.add(new IdItem(33, "ParametricLights", Messages.getMessage("Lightroom.color_tone_region.lights")));
    colorToneRegions.add(new IdItem(34, "ParametricDarks", Messages.getMessage("Lightroom.color_tone_region.darks")));
    colorToneRegions.add(new IdItem(35, "ParametricShadows", Messages.getMessage("Lightroom.color_tone_region.shadows")));
  }

  static {
    // Four categories of eight colors each, in the same color order every time, so id = category
    // index * 8 + color index; for example HueAdjustmentBlue is category 1 and color 5, giving 1 *
    // 8 + 5 = 13. Labels read "category - color".
    colorMixerItems = new ArrayList<>();
    colorMixerItems.add(new IdItem(0, "SaturationAdjustmentRed", Messages.getMessage("Lightroom.colormixer_category_saturation")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_red")));
    colorMixerItems.add(new IdItem(1, "SaturationAdjustmentOrange", Messages.getMessage("Lightroom.colormixer_category_saturation")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_orange")));
    colorMixerItems.add(new IdItem(2, "SaturationAdjustmentYellow", Messages.getMessage("Lightroom.colormixer_category_saturation")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_yellow")));
    colorMixerItems.add(new IdItem(3, "SaturationAdjustmentGreen", Messages.getMessage("Lightroom.colormixer_category_saturation")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_green")));
    colorMixerItems.add(new IdItem(4, "SaturationAdjustmentAqua", Messages.getMessage("Lightroom.colormixer_category_saturation")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_aqua")));
    colorMixerItems.add(new IdItem(5, "SaturationAdjustmentBlue", Messages.getMessage("Lightroom.colormixer_category_saturation")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_blue")));
    colorMixerItems.add(new IdItem(6, "SaturationAdjustmentPurple", Messages.getMessage("Lightroom.colormixer_category_saturation")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_purple")));
    colorMixerItems.add(new IdItem(7, "SaturationAdjustmentMagenta", Messages.getMessage("Lightroom.colormixer_category_saturation")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_magenta")));
    colorMixerItems.add(new IdItem(8, "HueAdjustmentRed", Messages.getMessage("Lightroom.colormixer_category_hue")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_red")));
    colorMixerItems.add(new IdItem(9, "HueAdjustmentOrange", Messages.getMessage("Lightroom.colormixer_category_hue")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_orange")));
    colorMixerItems.add(new IdItem(10, "HueAdjustmentYellow", Messages.getMessage("Lightroom.colormixer_category_hue")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_yellow")));
    colorMixerItems.add(new IdItem(11, "HueAdjustmentGreen", Messages.getMessage("Lightroom.colormixer_category_hue")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_green")));
    colorMixerItems.add(new IdItem(12, "HueAdjustmentAqua", Messages.getMessage("Lightroom.colormixer_category_hue")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_aqua")));
    colorMixerItems.add(new IdItem(13, "HueAdjustmentBlue", Messages.getMessage("Lightroom.colormixer_category_hue")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_blue")));
    colorMixerItems.add(new IdItem(14, "HueAdjustmentPurple", Messages.getMessage("Lightroom.colormixer_category_hue")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_purple")));
    colorMixerItems.add(new IdItem(15, "HueAdjustmentMagenta", Messages.getMessage("Lightroom.colormixer_category_hue")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_magenta")));
    colorMixerItems.add(new IdItem(16, "LuminanceAdjustmentRed", Messages.getMessage("Lightroom.colormixer_category_luminance")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_red")));
    colorMixerItems.add(new IdItem(17, "LuminanceAdjustmentOrange", Messages.getMessage("Lightroom.colormixer_category_luminance")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_orange")));
    colorMixerItems.add(new IdItem(18, "LuminanceAdjustmentYellow", Messages.getMessage("Lightroom.colormixer_category_luminance")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_yellow")));
    colorMixerItems.add(new IdItem(19, "LuminanceAdjustmentGreen", Messages.getMessage("Lightroom.colormixer_category_luminance")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_green")));
    colorMixerItems.add(new IdItem(20, "LuminanceAdjustmentAqua", Messages.getMessage("Lightroom.colormixer_category_luminance")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_aqua")));
    colorMixerItems.add(new IdItem(21, "LuminanceAdjustmentBlue", Messages.getMessage("Lightroom.colormixer_category_luminance")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_blue")));
    colorMixerItems.add(new IdItem(22, "LuminanceAdjustmentPurple", Messages.getMessage("Lightroom.colormixer_category_luminance")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_purple")));
    colorMixerItems.add(new IdItem(23, "LuminanceAdjustmentMagenta", Messages.getMessage("Lightroom.colormixer_category_luminance")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_magenta")));
    colorMixerItems.add(new IdItem(24, "GrayMixerRed", Messages.getMessage("Lightroom.colormixer_category_grey")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_red")));
    colorMixerItems.add(new IdItem(25, "GrayMixerOrange", Messages.getMessage("Lightroom.colormixer_category_grey")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_orange")));
    colorMixerItems.add(new IdItem(26, "GrayMixerYellow", Messages.getMessage("Lightroom.colormixer_category_grey")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_yellow")));
    colorMixerItems.add(new IdItem(27, "GrayMixerGreen", Messages.getMessage("Lightroom.colormixer_category_grey")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_green")));
    colorMixerItems.add(new IdItem(28, "GrayMixerAqua", Messages.getMessage("Lightroom.colormixer_category_grey")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_aqua")));
    colorMixerItems.add(new IdItem(29, "GrayMixerBlue", Messages.getMessage("Lightroom.colormixer_category_grey")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_blue")));
    colorMixerItems.add(new IdItem(30, "GrayMixerPurple", Messages.getMessage("Lightroom.colormixer_category_grey")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_purple")));
    colorMixerItems.add(new IdItem(31, "GrayMixerMagenta", Messages.getMessage("Lightroom.colormixer_category_grey")
            + " - " + Messages.getMessage("Lightroom.colormixer_color_magenta")));
  }

  static {
    // Ids 36 to 47 give hue, saturation and luminance for shadows, highlights, midtones and global
    // in that order; balance (48) and blending (49) follow with single-part labels.
    splitToningItems = new ArrayList<>();
    splitToningItems.add(new IdItem(36, "SplitToningShadowHue", Messages.getMessage("Lightroom.developer_adjustment_option.shadows")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_hue")));
    splitToningItems.add(new IdItem(37, "SplitToningShadowSaturation", Messages.getMessage("Lightroom.developer_adjustment_option.shadows")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_saturation")));
    splitToningItems.add(new IdItem(38, "ColorGradeShadowLum", Messages.getMessage("Lightroom.developer_adjustment_option.shadows")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_luminance")));
    splitToningItems.add(new IdItem(39, "SplitToningHighlightHue", Messages.getMessage("Lightroom.developer_adjustment_option.highlights")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_hue")));
    splitToningItems.add(new IdItem(40, "SplitToningHighlightSaturation", Messages.getMessage("Lightroom.developer_adjustment_option.highlights")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_saturation")));
    splitToningItems.add(new IdItem(41, "ColorGradeHighlightLum", Messages.getMessage("Lightroom.developer_adjustment_option.highlights")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_luminance")));
    splitToningItems.add(new IdItem(42, "ColorGradeMidtoneHue", Messages.getMessage("Lightroom.mid_tone")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_hue")));
    splitToningItems.add(new IdItem(43, "ColorGradeMidtoneSat", Messages.getMessage("Lightroom.mid_tone")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_saturation")));
    splitToningItems.add(new IdItem(44, "ColorGradeMidtoneLum", Messages.getMessage("Lightroom.mid_tone")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_luminance")));
    splitToningItems.add(new IdItem(45, "ColorGradeGlobalHue", Messages.getMessage("General.global")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_hue")));
    splitToningItems.add(new IdItem(46, "ColorGradeGlobalSat", Messages.getMessage("General.global")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_saturation")));
    splitToningItems.add(new IdItem(47, "ColorGradeGlobalLum", Messages.getMessage("General.global")
            + " - " + Messages.getMessage("Lightroom.colormixer_category_luminance")));
    splitToningItems.add(new IdItem(48, "SplitToningBalance", Messages.getMessage("Lightroom.balance")));
    splitToningItems.add(new IdItem(49, "ColorGradeBlending", Messages.getMessage("Lightroom.blending")));
  }

  static {
    // Ids 50 to 59 follow the split toning ids, with labels read "group - parameter".
    detailItems = new ArrayList<>();
    detailItems.add(new IdItem(50, "Sharpness", Messages.getMessage("Lightroom.category_details.sharpness")
            + " - " + Messages.getMessage("General.amount")));
    detailItems.add(new IdItem(51, "SharpenRadius", Messages.getMessage("Lightroom.category_details.sharpness")
            + " - " + Messages.getMessage("General.radius")));
    detailItems.add(new IdItem(52, "SharpenDetail", Messages.getMessage("Lightroom.category_details.sharpness")
            + " - " + Messages.getMessage("General.details")));
    detailItems.add(new IdItem(53, "SharpenEdgeMasking", Messages.getMessage("Lightroom.category_details.sharpness")
            + " - " + Messages.getMessage("General.edge_masking")));
    detailItems.add(new IdItem(54, "LuminanceSmoothing", Messages.getMessage("Lightroom.category_details.noise_reduction_luminance")
            + " - " + Messages.getMessage("General.amount")));
    detailItems.add(new IdItem(55, "LuminanceNoiseReductionDetail", Messages.getMessage("Lightroom.category_details.noise_reduction_luminance")
            + " - " + Messages.getMessage("General.details")));
    detailItems.add(new IdItem(56, "LuminanceNoiseReductionContrast", Messages.getMessage("Lightroom.category_details.noise_reduction_luminance")
            + " - " + Messages.getMessage("Lightroom.developer_adjustment_option.contrast")));
    detailItems.add(new IdItem(57, "ColorNoiseReduction", Messages.getMessage("Lightroom.category_details.noise_reduction_color")
            + " - " + Messages.getMessage("General.amount")));
    detailItems.add(new IdItem(58, "ColorNoiseReductionDetail", Messages.getMessage("Lightroom.category_details.noise_reduction_color")
            + " - " + Messages.getMessage("General.details")));
    detailItems.add(new IdItem(59, "ColorNoiseReductionSmoothness", Messages.getMessage("Lightroom.category_details.noise_reduction_color")
            + " - " + Messages.getMessage("General.smoothness")));
  }

  static {
    // Concatenates tone regions, mixer, split toning and detail in that order, covering ids 0 to
    // 59 once each, but list position is not the id: index 0 holds id 32 and index 4 holds id 0.
    // This block must stay after the four blocks it reads, because static initializers run top to
    // bottom and those lists would still be null.
    allItems = new ArrayList<>();
    allItems.addAll(colorToneRegions);
    allItems.addAll(colorMixerItems);
    allItems.addAll(splitToningItems);
    allItems.addAll(detailItems);
  }

  private static LightroomConnector instance;



  /**
   * Created lazily under the class lock; the second null check stops two threads that both saw
   * null from each building a connector, which would register twice on the bus and start two
   * connection threads.
   */
  public static LightroomConnector getInstance() {
    if (instance == null) {
      synchronized (LightroomConnector.class) {
        if (instance == null) {
          instance = new LightroomConnector();
        }
      }
    }
    return instance;
  }

  private LightroomConnector() {
    initialize();
  }

  /**
   * Registers on the event bus first, then copies the isLrEnabled preference into
   * communicationEnabled; when that is false, commThread stays null until
   * setCommunicationEnabled(true) or restartThread is called.
   */
  private void initialize() {
    EventBusHolder.getBus().register(this);

    communicationEnabled.set(Pref.getInstance().isLrEnabled());
    // initHook has an empty body, so this call currently changes nothing.
    initHook();
    if (communicationEnabled.get()) {
      commThread = new LightroomConnection();
      commThread.start();
    }
  }

  /**
   * Shuts down any running thread before creating the next, so the connector holds at most one; a
   * new thread is started whatever communicationEnabled says.
   */
  public void restartThread() {
    if (commThread != null) {
      commThread.shutdown();
      commThread = null;
    }
    commThread = new LightroomConnection();
    commThread.start();
  }

  /**
   * Once commThread is null, sendMessage logs an error instead of queueing.
   */
  private void stopThread() {
    if (commThread != null) commThread.shutdown();
    commThread = null;
  }

  private void initHook() {

  }

  public boolean readEnabledPref() {
    return Pref.getInstance().isLightroomEnabled();
  }

  /**
   * Reads the preference on every call rather than lightroomAvailable, so a later preference
   * change shows here while the field keeps its construction-time value.
   */
  public boolean isEnabled() {
    if (readEnabledPref() == true) return true;
    return false;
  }

  /**
   * Messages go to the thread's queue; with no thread the message is dropped, not held for later,
   * and only an error is logged.
   */
  public void sendMessage(String message) {
    if (commThread != null) {
      commThread.queueMessage(message);
    } else {
      Logger.getInstance().logError("Lightroom", "Could not send message: Communication thread not started yet.");
    }
  }

  /**
   * Turns communication with lightroom on or off.
   * @param enabled True if communication should be enabled, false if communication should be stopped.
   */
  public void setCommunicationEnabled(boolean enabled) {
    // Acts only on a real change, so passing the current value neither restarts nor stops
    // anything; enabling always goes through restartThread.
    if (communicationEnabled.get() != enabled ) {
      communicationEnabled.set(enabled);
      if (enabled) {
        restartThread();
      } else {
        stopThread();
      }
    }
  }


  /**
   * Static, so it needs no connector instance. The module variable offers the seven modules as
   * IdItem options at position 2, while the catalog and photo info variables carry no options; the
   * group is registered as a root only after every item has been added.
   */
  public static void registerPlugin() {
    Group group = new Group("Adobe Lightroom");
    group.addItem(new DynamicVariableBuilder()
            .withId(LightroomState.currentModule.id)
            .withLabel(LightroomState.currentModule.name)
            .withToken(LightroomState.currentModule.code)
            .withPosition(2)
            .withOptions((List) modules)
            .withValueType(IdItem.class)
            .withFormatter(new ValueLookup(LightroomState.currentModule.code, LightroomState.currentModule.id))
            .withoutLevel3()
            .build());
    // Built with the same fields that makeEntry sets, written out in full here.
    group.addItem(new DynamicVariableBuilder()
            .withId(LightroomState.currentCatalog.id)
            .withLabel(LightroomState.currentCatalog.name)
            .withToken(LightroomState.currentCatalog.code)
            .withFormatter(new ValueLookup(LightroomState.currentCatalog.code, LightroomState.currentCatalog.id))
            .withoutLevel3()
            .build());
    group.addItem(makeEntry(LightroomState.photoInfoPath));
    group.addItem(makeEntry(LightroomState.photoInfoWidth));
    group.addItem(makeEntry(LightroomState.photoInfoHeight));
    group.addItem(makeEntry(LightroomState.photoInfoAspectRatio));
    group.addItem(makeEntry(LightroomState.photoInfoFileFormat));
    group.addItem(makeEntry(LightroomState.photoInfoRating));
    group.addItem(makeEntry(LightroomState.photoInfoAperture));
    group.addItem(makeEntry(LightroomState.photoInfoShutterSpeed));
    group.addItem(makeEntry(LightroomState.photoInfoFocalLength));
    group.addItem(makeEntry(LightroomState.photoInfoIso));
    group.addItem(makeEntry(LightroomState.photoInfoGpsAltitude));
    group.addItem(makeEntry(LightroomState.photoInfoGpsLatitude));
    group.addItem(makeEntry(LightroomState.photoInfoGpsLongitude));
    group.addItem(makeEntry(LightroomState.photoInfoKeywords));
    group.addItem(makeEntry(LightroomState.photoInfoDatetime));
    group.addItem(makeEntry(LightroomState.photoInfoIsVirtualCopy));
    StateRegistry.getInstance().registerRootGroup(group);
  }

  /**
   * Copies a StateDefinition's id, name and code into the variable's id, label and token, and adds
   * a ValueLookup formatter keyed by code and id; these entries get no options and no position.
   */
  private static DynamicVariable makeEntry(StateDefinition stateDefinition) {
    return new DynamicVariableBuilder()
            .withId(stateDefinition.id)
            .withLabel(stateDefinition.name)
            .withToken(stateDefinition.code)
            .withFormatter(new ValueLookup(stateDefinition.code, stateDefinition.id))
            .withoutLevel3()
            .build();
  }


  /**
   * Looks for version.txt in tp_lightroom.lrplugin under the misc lightroom path. The fallback's
   * minor number shows which path was taken: 0.1 for no file, 0.2 when parsing returned null, 0.3
   * when reading failed; the app build goes in the fourth part, so build 512 with no file gives
   * "0.1.0.512.0".
   */
  public Version getPluginVersion() {
    int build = MainJavaFXApp.appVersion.getBuild();
    File versionFile = new File(AppPaths.getMiscPath("lightroom") + File.separator + "tp_lightroom.lrplugin" + File.separator + "version.txt");
    if (versionFile.exists()) {
      try {
        String text = FileUtil.readFileText(versionFile.getAbsolutePath(), Charset.forName("utf-8"));
        // Trimming removes surrounding whitespace, such as a trailing newline, before parsing.
        Version v = Version.parse(text.trim());
        if (v != null) return v;
        return Version.parse("0.2.0." + build + ".0");
      } catch (IOException ioe) {
        ioe.printStackTrace();
        return Version.parse("0.3.0."+build+".0");
      }
    }
    return Version.parse("0.1.0."+build+".0");
  }
}
