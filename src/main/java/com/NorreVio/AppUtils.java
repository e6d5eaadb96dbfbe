package com.NorreVio;

import android.content.Context;
import android.content.pm.ApplicationInfo;

final class AppUtils {
    private AppUtils() {
    }

    /**
     * The application's label, read through a context with the given theme when there is one.
     */
    static String getAppName(Context context, int themeRes) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The application's theme from the manifest.
     */
    static int getThemeRes(Context context) {
        return context.getApplicationInfo().theme;
    }
}
