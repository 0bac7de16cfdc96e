package com.dortario.burungnuri;

import android.content.Context;
import android.content.res.TypedArray;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour attr holds in the context's theme (0 when unset). */
    static int getAttributeColor(Context context, int attr) {
        return getColor(context, 0, attr);
    }

    /** The resource id attr refers to in the context's theme, or 0 when absent. */
    static int getThemeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** android:textColorPrimary of the given theme (over the context's theme). */
    static int getThemeTextColor(Context context, int themeResId) {
        return getColor(context, themeResId, android.R.attr.textColorPrimary);
    }

    /** The active tint for controls on text of this colour: the colour at alpha 0xdf. */
    static int getControlColor(int textColor) {
        return (textColor & 0x00ffffff) | 0xdf000000;
    }

    /**
     * The inactive tint: the active tint at three fifths of its alpha, dimmer but still readable
     * on the same background as textColor.
     */
    static int getSecondaryControlColor(int textColor, int activeTint) {
        return (activeTint & 0x00ffffff) | ((activeTint >>> 24) * 3 / 5 << 24);
    }

    private static int getColor(Context context, int themeResId, int attr) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
