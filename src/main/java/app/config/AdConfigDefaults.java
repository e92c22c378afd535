package app.config;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.utils.MyApplication;
import com.valtavo.CountryActivity;
import com.valtavo.MainActivity2;
import com.valtavo.MidActivity;

/**
 * The ad settings with their defaults: MySetting2.checkJson reads a field of the same name for
 * each key it stores. The static part holds what the ad loads leave and the action that follows
 * an ad.
 */
public final class AdConfigDefaults {
    public String AId = "";
    public String ABanner = "";
    public String AInterstitial = "";
    public String ANative = "";
    public String AAppOpen = "YOUR_APP_OPEN_AD_UNIT_ID";
    public String ARewarded = "";
    public String ABanner2 = "";
    public String AInterstitial2 = "";
    public String ANative2 = "";
    public String AAppOpen2 = "YOUR_APP_OPEN_AD_UNIT_ID_2";
    public String ARewarded2 = "";
    public int AType = 4;
    public String V_ = "0";
    public String V_pn_ = "g";
    public String V_pn_check = "0";
    public int V_force = 0;
    public int V_again = 0;
    public int RandomBanner = 0;
    public int NumInterstitial = 4;
    public int RandomInterstitial = 0;

    public static NativeAd nativeAd = null;
    public static InterstitialAd interstitialAd = null;
    /** True once an ad is ready to show; MidActivity then stops searching at once. */
    public static boolean adReady = false;
    /** The action to run once the ad closes: 400 opens the server chooser, 200 stops the VPN. */
    public static int screenCode = 0;

    /** Shows the interstitial when one has loaded (AType 4), else runs the action of code at once. */
    public static void showAd(int code) {
        // Kept for handleAdClosed, which runs the action once the ad has closed or when no ad is
        // shown.
        screenCode = code;
        // Reads the stored setting rather than the AType field; an unset key counts as 4.
        int adType = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getInt("AType", 4);
        if (adType == 4 && interstitialAd != null) {
            // The action of screenCode is not run here; it waits for handleAdClosed.
            interstitialAd.show(MyApplication.mainActivity);
        } else {
            handleAdClosed();
        }
    }

    /**
     * Runs the action saved by showAd; any code but 400 or 200 runs nothing.
     */
    public static void handleAdClosed() {
        MainActivity2 activity = MyApplication.mainActivity;
        if (screenCode == 400) {
            // The result comes back to MainActivity2 under request code 400, the same number as
            // the screen code.
            activity.startActivityForResult(new Intent(activity, CountryActivity.class), 400);
        } else if (screenCode == 200) {
            activity.stopAllVpn();
        }
        // Cleared even when no action ran, so an interstitial is shown at most once and a new load
        // is needed first.
        interstitialAd = null;
        adReady = false;
    }

    /** Opens MidActivity after ms milliseconds. */
    public static void delay(long ms) {
        // Posted to the main looper, so the activity starts on the UI thread whichever thread
        // calls delay.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // mainActivity is read when the delay ends, not when delay is called.
            MainActivity2 activity = MyApplication.mainActivity;
            activity.startActivity(new Intent(activity, MidActivity.class));
        }, ms);
    }
}
