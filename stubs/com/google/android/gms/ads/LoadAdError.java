// Stand-in for Google Mobile Ads' LoadAdError: the error every load reports in this build (no ad
// to serve).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The failure every stand-in load reports: no ads are served in this build. */
    public static LoadAdError noFill() {
        return new LoadAdError();
    }
}
