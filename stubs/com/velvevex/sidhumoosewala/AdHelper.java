/*
 * Stand-in for the ad network: it loads and shows no ads. The banner container is hidden so the
 * screen's layout closes over it.
 */
package com.velvevex.sidhumoosewala;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Hides the banner container (null is allowed).
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to refresh: no ads are loaded.
     */
    public static void refreshAds() {
    }
}
