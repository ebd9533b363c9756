/*
 * Maps display font names to FontInfo records holding a family name and a font file, filled once
 * by the static block. Both lookups scan every entry and compare keys ignoring case, so "roboto
 * slab" finds "Roboto Slab". fontFamilyFor falls back to the family "Roboto", while findFont
 * returns null. listFontNames builds a fresh sorted list for choosers and puts "Default" first;
 * "Default" has no entry, so passing it back to fontFamilyFor yields "Roboto".
 */
package app.core.fonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FontRegistry {
	/**
	 * Keyed by the exact display name; HashMap order is unspecified, which is why listFontNames
	 * sorts its copy.
	 */
	private static HashMap<String, FontInfo> fonts = new HashMap<>();
	
	static {
		// Each key equals the FontInfo name, and the family is the name FontInfo passes to the
		// JavaFX Font constructor.
		fonts.put("Abril", new FontInfo("Abril", "Abril Fatface", "AbrilFatfaceRegular.ttf"));	
		fonts.put("Crimson", new FontInfo("Crimson", "Crimson Text", "CrimsonTextRegular.ttf"));	
		fonts.put("Dancing", new FontInfo("Dancing", "Dancing Script", "DancingScriptBold.ttf"));		
		fonts.put("Indie Flower", new FontInfo("Indie Flower", "Indie Flower", "IndieFlowerRegular.ttf"));		
		fonts.put("Open Sans", new FontInfo("Open Sans", "Open Sans Condensed Light", "OpenSansCondensedLight.ttf"));		
		fonts.put("Quicksand", new FontInfo("Quicksand", "Quicksand", "QuicksandRegular.ttf"));		
		fonts.put("Roboto Slab", new FontInfo("Roboto Slab", "Roboto Slab", "RobotoSlabRegular.ttf"));		
		fonts.put("Saira", new FontInfo("Saira", "Saira ExtraCondensed SemiBold", "SairaExtraCondensedSemiBold.ttf"));		
		fonts.put("Shadows Into Light", new FontInfo("Shadows Into Light", "Shadows Into Light", "ShadowsIntoLightRegular.ttf"));		
		fonts.put("Syne Mono", new FontInfo("Syne Mono", "Syne Mono", "SyneMonoRegular.ttf"));		
		fonts.put("Exeter", new FontInfo("Exeter", "EBH Alternates", "ebh_alt_regular.ttf"));
		fonts.put("Segment 7", new FontInfo("Segment 7", "Segment7", "segment7.otf"));
		fonts.put("VT 323", new FontInfo("VT 323", "VT323", "vt323_regular.ttf"));
		fonts.put("Rajdhani", new FontInfo("Rajdhani", "Rajdhani", "rajdhani_regular.ttf"));
		fonts.put("D-DIN Pro", new FontInfo("D-DIN Pro", "D-DIN-PRO", "ddin_pro_regular.otf"));
		fonts.put("Source Code Pro", new FontInfo("Source Code Pro", "Source Code Pro", "sourcecodepro_regular.ttf"));
		fonts.put("Montserrat Alt", new FontInfo("Montserrat Alt", "Montserrat Alternates", "montserrat_alt_regular.ttf"));
		fonts.put("Unbounded", new FontInfo("Unbounded", "Unbounded", "unbounded_regular.ttf"));
		
		fonts.put("Fredoka One", new FontInfo("Fredoka One", "Fredoka One", "fredoka_one_regular.ttf"));
		fonts.put("Dosis", new FontInfo("Dosis", "Dosis", "dosis_regular.ttf"));
		fonts.put("Poiret", new FontInfo("Poiret", "Poiret One", "poiret_one_regular.ttf"));
		
		fonts.put("Khand", new FontInfo("Khand", "Khand", "khand_regular.ttf"));
		
		fonts.put("Noto Sans", new FontInfo("Noto Sans", "Noto Sans", "noto_sans_regular.ttf"));
		
		fonts.put("Electrolize", new FontInfo("Electrolize", "Electrolize", "electrolize_regular.ttf"));
		fonts.put("Heebo", new FontInfo("Heebo", "Heebo", "heebo_regular.ttf"));
		fonts.put("David Libre", new FontInfo("David Libre", "David Libre", "david_libre_regular.ttf"));
		fonts.put("Suez One", new FontInfo("Suez One", "Suez One", "suez_one_regular.ttf"));
	}
	
	/**
	 * Returns the font family for the given font name (case-insensitive).
	 * If the name is not found, it returns the Roboto font.
	 * @param fontName The font name as stored in the preferences
	 * @return the font family
	 */
	public static String fontFamilyFor(String fontName) {
		for(Map.Entry<String, FontInfo> entry : fonts.entrySet()) {			
			// A null fontName matches nothing, since equalsIgnoreCase returns false for null, so
			// the caller gets the fallback.
			if(entry.getKey().equalsIgnoreCase(fontName)) {
				return entry.getValue().getFamily();
			}
		}
		return "Roboto";
	}
	
	public static ArrayList<String> listFontNames() {
		ArrayList<String> list = new ArrayList<String>();
		for (String name : fonts.keySet()) {
			list.add(name);
		}
		// Natural String order compares character codes, so "D-DIN Pro" sorts before "Dancing"
		// because '-' is below 'a'.
		Collections.sort(list);
		list.add(0, "Default");	// sorted names, with "Default" always first
		return list;
	}

	/**
	 * Same case-insensitive scan as fontFamilyFor, but unknown or null names give null, which
	 * callers must check before use.
	 */
	public static FontInfo findFont(String fontName) {
		for(Map.Entry<String, FontInfo> entry : fonts.entrySet()) {			
			if(entry.getKey().equalsIgnoreCase(fontName)) {
				return entry.getValue();
			}
		}
		return null;
	}
}
