/*
 * Stand-in for the ad network's loader. The app uses no ad network, so no ad is ever loaded: the
 * content-ad container is left hidden.
 */
package com.ixteno;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {
    static void loadContentAd(Activity activity, LinearLayout container, AdSettings.AdPosition position) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    /** Called when a screen comes back; there is no ad to renew. */
    static void reset() {
    }
}
