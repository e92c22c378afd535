/*
 * Banner ad listener whose three overrides only forward clicks, load failures and loads to the
 * AdListener base behavior.
 */
package app.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class AdEventListener extends AdListener
{
    @Override
    public final void onAdClicked() { super.onAdClicked(); }

    @Override
    public final void onAdFailedToLoad(LoadAdError adError) { super.onAdFailedToLoad(adError); }

    @Override
    public final void onAdLoaded() { super.onAdLoaded(); }
}
