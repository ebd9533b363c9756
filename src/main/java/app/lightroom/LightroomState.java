/*
 * Declares the fixed StateDefinition constants that the connection writes to. Each is built from
 * an id or code, a display name looked up through Messages, and a "$..." token. The first group
 * holds global states, whose ids are passed to StateSystem.setState. The second group, with
 * "$local{...}" tokens, supplies the codes that key the info maps carried by module-change and
 * image-change events. Because these are static finals, every display name is looked up once, when
 * the class is first loaded.
 */
package app.lightroom;

import app.core.state.StateDefinition;
import app.frames.Messages;

public class LightroomState {
	
	/**
	 * Set to the text after the "MOD|" prefix.
	 */
	public static final StateDefinition currentModule = new StateDefinition(
			"LR_CURRENT_MODULE",
			Messages.getMessage("Lightroom.state.current_module"),
			"$Lr_current_module");
	/**
	 * Set from "E_CAT|" lines; no event accompanies the change.
	 */
	public static final StateDefinition currentCatalog = new StateDefinition(
			"LR_CURRENT_CATALOG",
			Messages.getMessage("Lightroom.state.current_catalog"),
			"$Lr_current_catalog");
	/**
	 * Holds "-" when the photo data has no path.
	 */
	public static final StateDefinition photoInfoPath = new StateDefinition(
			"LR_PHOTO_INFO_PATH",
			Messages.getMessage("Lightroom.state.photo_info_path"),
			"$LrPhotoPath");
	/**
	 * Width and height fall back to "0" when absent.
	 */
	public static final StateDefinition photoInfoWidth = new StateDefinition(
			"LR_PHOTO_INFO_WIDTH",
			Messages.getMessage("Lightroom.state.photo_info_width"),
			"$LrPhotoWidth");
	public static final StateDefinition photoInfoHeight = new StateDefinition(
			"LR_PHOTO_INFO_HEIGHT",
			Messages.getMessage("Lightroom.state.photo_info_height"),
			"$LrPhotoHeight");
	/**
	 * Falls back to "-1" when absent.
	 */
	public static final StateDefinition photoInfoRating = new StateDefinition(
			"LR_PHOTO_INFO_RATING",
			Messages.getMessage("Lightroom.state.photo_info_rating"),
			"$LrPhotoRating");
	public static final StateDefinition photoInfoAspectRatio = new StateDefinition(
			"LR_PHOTO_INFO_ASPECT_RATIO",
			Messages.getMessage("Lightroom.state.photo_info_aspect_ratio"),
			"$LrPhotoAspectRatio");
	/**
	 * Shutter speed, aperture and focal length are stored as decimal text and fall back to the
	 * localized General.unknown text.
	 */
	public static final StateDefinition photoInfoShutterSpeed = new StateDefinition(
			"LR_PHOTO_INFO_SHUTTER_SPEED",
			Messages.getMessage("Lightroom.state.photo_info_shutter_speed"),
			"$LrPhotoShutterSpeed");
	public static final StateDefinition photoInfoAperture = new StateDefinition(
			"LR_PHOTO_INFO_APERTURE",
			Messages.getMessage("Lightroom.state.photo_info_aperture"),
			"$LrPhotoAperture");
	public static final StateDefinition photoInfoFocalLength = new StateDefinition(
			"LR_PHOTO_INFO_FOCAL_LENGTH",
			Messages.getMessage("Lightroom.state.photo_info_focal_length"),
			"$LrPhotoFocalLength");
	/**
	 * Altitude, latitude and longitude fall back to "-".
	 */
	public static final StateDefinition photoInfoGpsAltitude = new StateDefinition(
			"LR_PHOTO_INFO_GPS_ALTITUDE",
			Messages.getMessage("Lightroom.state.photo_info_gps_altitude"),
			"$LrPhotoGpsAltitude");
	public static final StateDefinition photoInfoGpsLatitude = new StateDefinition(
			"LR_PHOTO_INFO_GPS_LATITUDE",
			Messages.getMessage("Lightroom.state.photo_info_gps_latitude"),
			"$LrPhotoGpsLatitude");
	public static final StateDefinition photoInfoGpsLongitude = new StateDefinition(
			"LR_PHOTO_INFO_GPS_LONGITUDE",
			Messages.getMessage("Lightroom.state.photo_info_gps_longitude"),
			"$LrPhotoGpsLongitude");
	/**
	 * Stored with its last character removed, or "" when absent.
	 */
	public static final StateDefinition photoInfoKeywords = new StateDefinition(
			"LR_PHOTO_INFO_KEYWORDS",
			Messages.getMessage("Lightroom.state.photo_info_keywords"),
			"$LrPhotoKeywords");
	public static final StateDefinition photoInfoFileFormat = new StateDefinition(
			"LR_PHOTO_INFO_FILE_FORMAT",
			Messages.getMessage("Lightroom.state.photo_info_fileformat"),
			"$LrPhotoFileFormat");
	/**
	 * Copied as received, or "-" when absent.
	 */
	public static final StateDefinition photoInfoDatetime = new StateDefinition(
			"LR_PHOTO_INFO_DATETIME",
			Messages.getMessage("Lightroom.state.photo_info_datetime"),
			"$LrPhotoDatetime");
	/**
	 * Holds "true", "false" or "-".
	 */
	public static final StateDefinition photoInfoIsVirtualCopy = new StateDefinition(
			"LR_PHOTO_INFO_IS_VIRTUAL_COPY",
			Messages.getMessage("Lightroom.state.photo_info_is_virtual_copy"),
			"$LrPhotoIsVirtualCopy");
	public static final StateDefinition photoInfoIso = new StateDefinition(
			"LR_PHOTO_INFO_ISO",
			Messages.getMessage("Lightroom.state.photo_info_iso"),
			"$LrPhotoISO");
	
	/**
	 * Built with a four-argument constructor whose first argument is LightroomConnector.modules.
	 * Its code keys the module name in the LightroomModuleData info map.
	 */
	public static final StateDefinition localCurrentModule = new StateDefinition(
			LightroomConnector.modules,
			"local_lightroom_current_module",
			Messages.getMessage("Lightroom.state.current_module"),
			"$local{LrCurrentModule}");
	/**
	 * Each local entry shares its Messages key with its global twin. Its code keys the same value,
	 * with the same placeholders, in the LightroomImageChangedData info map.
	 */
	public static final StateDefinition localPhotoInfoPath = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_PATH",
			Messages.getMessage("Lightroom.state.photo_info_path"),
			"$local{LrPhotoPath}");
	public static final StateDefinition localPhotoInfoWidth = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_WIDTH",
			Messages.getMessage("Lightroom.state.photo_info_width"),
			"$local{LrPhotoWidth}");
	public static final StateDefinition localPhotoInfoHeight = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_HEIGHT",
			Messages.getMessage("Lightroom.state.photo_info_height"),
			"$local{LrPhotoHeight}");
	public static final StateDefinition localPhotoInfoRating = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_RATING",
			Messages.getMessage("Lightroom.state.photo_info_rating"),
			"$local{LrPhotoRating}");
	public static final StateDefinition localPhotoInfoAspectRatio = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_ASPECT_RATIO",
			Messages.getMessage("Lightroom.state.photo_info_aspect_ratio"),
			"$local{LrPhotoAspectRatio}");
	public static final StateDefinition localPhotoInfoShutterSpeed = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_SHUTTER_SPEED",
			Messages.getMessage("Lightroom.state.photo_info_shutter_speed"),
			"$local{LrPhotoShutterSpeed}");
	public static final StateDefinition localPhotoInfoAperture = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_APERTURE",
			Messages.getMessage("Lightroom.state.photo_info_aperture"),
			"$local{LrPhotoAperture}");
	public static final StateDefinition localPhotoInfoFocalLength = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_FOCAL_LENGTH",
			Messages.getMessage("Lightroom.state.photo_info_focal_length"),
			"$local{LrPhotoFocalLength}");
	public static final StateDefinition localPhotoInfoGpsAltitude = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_GPS_ALTITUDE",
			Messages.getMessage("Lightroom.state.photo_info_gps_altitude"),
			"$local{LrPhotoGpsAltitude}");
	public static final StateDefinition localPhotoInfoGpsLatitude = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_GPS_LATITUDE",
			Messages.getMessage("Lightroom.state.photo_info_gps_latitude"),
			"$local{LrPhotoGpsLatitude}");
	public static final StateDefinition localPhotoInfoGpsLongitude = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_GPS_LONGITUDE",
			Messages.getMessage("Lightroom.state.photo_info_gps_longitude"),
			"$local{LrPhotoGpsLongitude}");
	public static final StateDefinition localPhotoInfoKeywords = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_KEYWORDS",
			Messages.getMessage("Lightroom.state.photo_info_keywords"),
			"$local{LrPhotoKeywords}");
	public static final StateDefinition localPhotoInfoFileFormat = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_FILE_FORMAT",
			Messages.getMessage("Lightroom.state.photo_info_fileformat"),
			"$local{LrPhotoFileFormat}");
	public static final StateDefinition localPhotoInfoDatetime = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_DATETIME",
			Messages.getMessage("Lightroom.state.photo_info_datetime"),
			"$local{LrPhotoDatetime}");
	public static final StateDefinition localPhotoInfoIsVirtualCopy = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_IS_VIRTUAL_COPY",
			Messages.getMessage("Lightroom.state.photo_info_is_virtual_copy"),
			"$local{LrPhotoIsVirtualCopy}");
	/**
	 * Keyed alongside the other local photo codes; ISO falls back to "-" like its global twin.
	 */
	public static final StateDefinition localPhotoInfoIso = new StateDefinition(
			"LR_LOCAL_PHOTO_INFO_ISO",
			Messages.getMessage("Lightroom.state.photo_info_iso"),
			"$local{LrPhotoISO}");
}
