/*
 * Reads colours from the context's theme or from colour resources and builds simple
 * GradientDrawable backgrounds. getAttrColor is the common path: it resolves a theme attribute and
 * then takes either the referenced resource or the literal colour. The accent, background, text
 * and bubble getters each call it with a fixed attribute. Night mode comes from the
 * configuration's uiMode and is reported as 1 or "DARK".
 */
package app.support;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/**
 * Colours read from the theme or the resources, and plain shape drawables.
 */
public class ColorUtils {

    /**
     * The colour a theme attribute resolves to in this context's theme.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points to another attribute is followed to its
        // end.
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            // A nonzero resourceId means the attribute names a colour resource, so the colour is
            // read through it. Otherwise the colour sits in data; an attribute that does not
            // resolve leaves data at 0, which is transparent.
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /**
     * The colour of a colour resource.
     */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getAccentColor(Context context) {
        return getAttrColor(context, androidx.appcompat.R.attr.colorAccent);
    }

    public static int getBackgroundColor(Context context) {
        return getAttrColor(context, android.R.attr.colorBackground);
    }

    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    public static int getDefaultBubbleColor(Context context) {
        return getAttrColor(context, androidx.appcompat.R.attr.colorPrimary);
    }

    /**
     * 1 in night mode (dark), else 0.
     */
    public static int getThemeMode(Context context) {
        // Only the night bits of uiMode are kept, so UI_MODE_NIGHT_UNDEFINED counts as light.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
    }

    public static String getThemeName(Context context) {
        return getThemeMode(context) == 1 ? "DARK" : "LIGHT";
    }

    /**
     * The colour with its alpha set to a percentage (0-100).
     */
    public static int withAlpha(int color, int percent) {
        // For example, a percent of 50 gives round(127.5), which is an alpha of 128, while the RGB
        // channels stay unchanged.
        return Color.argb(Math.round(255 * percent / 100f), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A filled shape (a GradientDrawable shape constant: 0 rectangle, 1 oval).
     */
    public static GradientDrawable createBackground(int shape, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * A filled shape with rounded corners and a stroke (no stroke when its width is 0).
     */
    public static GradientDrawable createBackground(int shape, int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = createBackground(shape, color);
        drawable.setCornerRadius(radius);
        // A stroke width of 0 or less leaves the shape without an outline.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }
}
