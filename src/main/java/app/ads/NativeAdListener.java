/*
 * Stores each loaded native ad in AdConfigDefaults.nativeAd, replacing whatever ad was held
 * before.
 */
package app.ads;

import app.config.AdConfigDefaults;
import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdListener implements NativeAd.OnNativeAdLoadedListener
{
    @Override
    public final void onNativeAdLoaded(NativeAd nativeAd) { AdConfigDefaults.nativeAd = nativeAd; }
}
