/*
 * Tracks an app-open ad's full-screen lifecycle for its AppOpenManager, keeping the shared
 * isShowingAd flag current and loading a fresh ad after each dismissal.
 */
package app.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.utils.AppOpenManager;

public final class AppOpenCallback extends FullScreenContentCallback
{
    public final AppOpenManager appOpenManager;

    public AppOpenCallback(AppOpenManager manager) { appOpenManager = manager; }

    @Override
    public final void onAdDismissedFullScreenContent()
    {
        super.onAdDismissedFullScreenContent();
        // The used ad is dropped and the flag cleared before fetchAd, so the next ad is requested
        // only after this one has closed.
        appOpenManager.appOpenAd = null;
        AppOpenManager.isShowingAd = false;
        appOpenManager.fetchAd();
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(@NonNull AdError adError) { super.onAdFailedToShowFullScreenContent(adError); }

    @Override
    public final void onAdShowedFullScreenContent()
    {
        super.onAdShowedFullScreenContent();
        AppOpenManager.isShowingAd = true;
    }
}
