package com.NorreVio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad network, which is not part of this build: no ad is ever loaded, so the
 * content ad layout stays empty and hidden.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The ad network would reload its ads here; the stand-in has none.
     */
    static void refresh() {
    }
}
