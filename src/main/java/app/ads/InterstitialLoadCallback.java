package app.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class InterstitialLoadCallback extends InterstitialAdLoadCallback
{
    @Override
    public final void onAdFailedToLoad(@NonNull LoadAdError adError) { super.onAdFailedToLoad(adError); }

    @Override
    public final void onAdLoaded(@NonNull InterstitialAd interstitialAd)
    {
        // Each loaded ad gets its own callback, which clears AdManager.interstitialAd once it is
        // closed or fails to show.
        super.onAdLoaded(interstitialAd);
        AdManager.interstitialAd = interstitialAd;
        interstitialAd.setFullScreenContentCallback(new InterstitialCallback());
    }
}
