package com.mivorio.dev821064.app954568;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours taken from the theme: attribute lookups and the colours the screen derives from its
 * toolbar theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    // The resource an attribute of the context's theme points at, or 0 when it is not set.
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    // The colour of an attribute of the context's theme, black when it is not set.
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    // The primary colour of the given theme style.
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    // White on dark colours, black on light ones.
    public static int contrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    // Half of each colour: an icon colour dimmed towards its background.
    public static int blendColors(int background, int foreground) {
        return Color.argb((Color.alpha(background) + Color.alpha(foreground)) / 2,
                (Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
