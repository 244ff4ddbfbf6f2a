/*
 * Lets the ad code reach the app id and the banner and interstitial unit ids through one class.
 */
package org.fenvedor.spatium;

import app.res.ResourceIds;

/** String resource ids of the ads, as held in {@link ResourceIds}. */
public final class AdConfig {
    public static final int APP_ID = ResourceIds.appId;
    public static final int BANNER_ID = ResourceIds.bannerAdUnitId;
    public static final int INTERSTITIAL_ID = ResourceIds.interstitialAdUnitId;
}
