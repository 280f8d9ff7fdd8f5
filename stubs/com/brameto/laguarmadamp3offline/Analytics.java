package com.brameto.laguarmadamp3offline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this app: events go to the log only.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.d("Analytics", category + "/" + action + "/" + label);
    }
}
