/*
 * Looks up android:colorAccent in the context's theme, resolving references, and returns the raw
 * data of the resolved value.
 */
package com.raltebex.appthemehelper;

import android.content.Context;
import android.util.TypedValue;

/**
 * Colours of the app's theme.
 */
public class ThemeStore {
    public static int accentColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }
}
