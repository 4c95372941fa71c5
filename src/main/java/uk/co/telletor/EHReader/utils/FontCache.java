/*
 * Loads typefaces from app assets and keeps each one in a static map, so all callers of one path
 * share a single instance.
 */
package uk.co.telletor.EHReader.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces made from assets, one per asset path, made once and reused.
 */
public class FontCache {
    private static final HashMap<String, Typeface> fonts = new HashMap<>();

    public static synchronized Typeface get(String assetPath, Context context) {
        Typeface typeface = fonts.get(assetPath);
        if (typeface == null) {
            // Only a miss touches the context or its assets.
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            fonts.put(assetPath, typeface);
        }
        return typeface;
    }
}
