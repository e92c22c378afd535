/*
 * Receives full-screen events for a shown interstitial. When the ad is dismissed or fails to show,
 * it runs the pending screen action through AdConfigDefaults and releases the held ad.
 */
package app.ads;

import app.config.AdConfigDefaults;
import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class InterstitialCallback extends FullScreenContentCallback
{
    @Override
    public final void onAdClicked() { super.onAdClicked(); }

    @Override
    public final void onAdDismissedFullScreenContent()
    {
        super.onAdDismissedFullScreenContent();
        // The action runs before the reference is cleared, and clearing it keeps a consumed ad
        // from being shown again.
        AdConfigDefaults.handleAdClosed();
        AdConfigDefaults.interstitialAd = null;
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(@NonNull AdError adError)
    {
        super.onAdFailedToShowFullScreenContent(adError);
        // A failed show runs the pending screen action as a closed ad would, then drops the ad.
        AdConfigDefaults.handleAdClosed();
        AdConfigDefaults.interstitialAd = null;
    }

    @Override
    public final void onAdImpression() { super.onAdImpression(); }

    @Override
    public final void onAdShowedFullScreenContent() { super.onAdShowedFullScreenContent(); }
}
