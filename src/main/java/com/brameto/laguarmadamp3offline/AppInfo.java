package com.brameto.laguarmadamp3offline;

import android.content.Context;

/**
 * Facts about the app that the screens show.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorAccent);
    }

    /**
     * @return The app's name. The accent colour is what the caller shows it with; the text itself
     * does not depend on it.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
