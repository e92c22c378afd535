// Stand-in for Google Mobile Ads' LoadAdError: the error every load reports in this build
// (code 3, no ad to serve).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** The failure every stand-in load reports: no ads are served in this build. */
    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No ad to show: ads are not served in this build",
                "com.google.android.gms.ads");
    }
}
