package com.brameto.laguarmadamp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads and leaves the ad
 * layout empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
