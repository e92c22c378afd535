package app.ads;

import app.config.AdConfigDefaults;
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
        // Each loaded ad gets its own callback, which clears AdConfigDefaults.interstitialAd once it is
        // closed or fails to show.
        super.onAdLoaded(interstitialAd);
        AdConfigDefaults.interstitialAd = interstitialAd;
        interstitialAd.setFullScreenContentCallback(new InterstitialCallback());
    }
}
