/*
 * Caches the typefaces found in the assets "fonts" folder, keyed by file name and held through
 * soft references. The constructor loads every listed file at once. getTypeface reloads a font
 * whose reference was cleared and returns null for any name that was not listed at construction.
 */
package eu.zentetix.numix.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class NMXFontHelper {
	/**
	 * File names inside assets/fonts, used as keys in fontMap.
	 */
	public static String COMFORTAA_REGULAR = "Comfortaa-Regular.ttf";
	public static String COMFORTAA_BOLD = "Comfortaa-Bold.ttf";

	private HashMap<String, SoftReference<Typeface>> fontMap = new HashMap<>();

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            context
	 */
	public NMXFontHelper(Context context) {
		init(context);
	}

	public static Typeface loadFromAsset(String fontName, Context context) {
		return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
	}

	/**
	 * Returns font
	 * 
	 * @param fontName
	 *            font name
	 * @param context
	 *            context
	 * @return typeface
	 */
	public Typeface getTypeface(String fontName, Context context) {
		Typeface result = null;
		if ((null != fontMap) && fontMap.containsKey(fontName)) {
			result = fontMap.get(fontName).get();
			if (null == result) {
				result = loadFromAsset(fontName, context);
				fontMap.put(fontName, new SoftReference<>(result));
			}
		}
		return result;
	}

	private void init(Context context) {
		try {
			// If listing fails, the map stays empty and every later getTypeface call returns null.
			String[] list = context.getAssets().list("fonts");
			for (String font : list) {
				fontMap.put(font, new SoftReference<>(loadFromAsset(font, context)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
