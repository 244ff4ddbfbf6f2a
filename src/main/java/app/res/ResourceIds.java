/*
 * Holds fixed integer identifiers for the app and its banner and interstitial ad units.
 */
package app.res;

/** Android resource identifiers. */
public final class ResourceIds {
    /**
     * Compile-time constants are inlined into callers, so changes require recompiling them.
     */
    public static final int appId = 0x7f03002c;
    public static final int bannerAdUnitId = 0x7f0300a1;
    public static final int interstitialAdUnitId = 0x7f0300c3;
}
