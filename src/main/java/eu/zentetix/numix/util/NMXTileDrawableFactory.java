package eu.zentetix.numix.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds the background of a tile: a rounded square with one colour per value.
 */
public class NMXTileDrawableFactory {

    private static final float CORNER_RADIUS_DP = 6f;

    /**
     * Returns a new drawable on every call, so callers may change or animate it freely. Hues are
     * spread by the golden angle, so neighbouring values differ clearly; the mid tone keeps both
     * light and dark text readable.
     */
    public static Drawable getTileDrawable(int value, Context context) {
        float hue = ((value - 1) * 137.508f) % 360f;
        if (hue < 0) {
            hue += 360f;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.HSVToColor(new float[]{hue, 0.6f, 0.75f}));
        drawable.setCornerRadius(CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density);
        return drawable;
    }
}
