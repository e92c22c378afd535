package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.ads.AdEventListener;
import app.ads.InterstitialLoadCallback;
import app.ads.NativeAdListener;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Loads the interstitial and native ads named by the stored ad keys; the load callbacks leave
 * them in AdConfigDefaults. The "2" keys apply while a VPN runs in high-filter mode.
 */
public final class AdLoader {
    public static AdLoader instance;
    public final Context context;

    public AdLoader(Context context) {
        this.context = context;
    }

    public final void load() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // High filter alone does not switch keys; it takes both that and a running VPN.
        String suffix = com.utils.MyApplication.isHighFiltered() && PromoHelper.isVpnRunning(context) ? "2" : "";
        // An unset key gives an empty unit id, and the load is still requested with it.
        InterstitialAd.load(context, prefs.getString("AInterstitial" + suffix, "").trim(), new AdRequest.Builder().build(), new InterstitialLoadCallback());
        new com.google.android.gms.ads.AdLoader.Builder(context, prefs.getString("ANative" + suffix, "").trim())
                .forNativeAd(new NativeAdListener())
                .withAdListener(new AdEventListener())
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /** True when an ad app id is configured, so further ads may be loaded. */
    public final boolean isAdAvailable() {
        // Only a blank or unset AId counts as none; whitespace alone is blank after trim.
        return !PreferenceManager.getDefaultSharedPreferences(context).getString("AId", "").trim().equals("");
    }
}
