/* Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Only logs; nothing is initialised.
     */
    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "initialize " + applicationCode);
    }
}
