/*
 * Resolves theme attributes to colours or resource ids, either from a context's theme or from a
 * new theme built from one style; every lookup goes through resolveAttribute, and a missing
 * attribute yields 0 or a caller's default.
 */
package com.NorreVio;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /**
     * The resource id that a theme attribute of the context's theme points at, or 0.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is that of the final
        // value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // A theme from newTheme starts empty, so only this style's attributes resolve in it; force
        // true lets the style replace values already set.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    /**
     * The theme's accent colour, or the default when it has none.
     */
    static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, R.attr.colorAccent, defaultColor);
    }

    static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.data : defaultColor;
    }
}
