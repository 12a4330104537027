/*
 * Reads colours and resource ids from themes for tinting icons. getThemeColor pulls
 * colorControlNormal from a theme overlay, and getPrimaryColor and getSecondaryColor turn that
 * value into active and inactive tints, both treating 0 as "no theme colour". resolveResourceId
 * and resolveColor read single attributes of the context's own theme.
 */
package com.velvevex.sidhumoosewala;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme look-ups for the screens' icon tints. A missing attribute or colour reads as 0.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute yields
        // the final resource; resourceId is still 0 when the value is a literal rather than a
        // resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }

        return value.resourceId;
    }

    /**
     * The icon colour (colorControlNormal) of a theme such as a toolbar theme, applied over the
     * context's theme so that its references to other attributes resolve.
     */
    public static int getThemeColor(Context context, int themeRes) {
        // A fresh theme is copied from the context's theme and then changed, so applyStyle never
        // alters the context's own theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // Passing true lets the style's values replace ones the context theme already sets.
        theme.applyStyle(themeRes, true);
        TypedArray array = theme.obtainStyledAttributes(new int[] {R.attr.colorControlNormal});
        int color = array.getColor(0, 0);
        // TypedArrays are pooled; recycle hands this one back once the value has been read.
        array.recycle();
        return color;
    }

    /**
     * The active icon colour: the theme colour, or black (the icons' own colour) when it is 0.
     */
    public static int getPrimaryColor(int themeColor) {
        return themeColor != 0 ? themeColor : Color.BLACK;
    }

    /**
     * The inactive shade of color: color at half the theme colour's alpha. A theme colour of 0
     * leaves color unchanged.
     */
    public static int getSecondaryColor(int themeColor, int color) {
        if (themeColor == 0) {
            return color;
        }

        // Keeps color's RGB and replaces its alpha: a theme colour 0x8A000000 has alpha 138,
        // halved to 69 (0x45), so 0xFF2196F3 becomes 0x452196F3.
        return (color & 0x00FFFFFF) | ((Color.alpha(themeColor) / 2) << 24);
    }

    /**
     * The colour a theme attribute holds (directly or through a colour resource), or 0.
     */
    public static int resolveColor(Context context, int attr) {
        // Reads from the context's current theme; a missing attribute gives the default 0.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
