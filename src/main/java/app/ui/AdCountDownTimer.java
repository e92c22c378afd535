/*
 * Counts down for a given duration, ticking once a second, and then fills the activity's ad
 * container with an ad. If AdConfigDefaults holds a loaded NativeAd, the ad is a native ad view
 * built from it; otherwise it is a MyAdView banner. Each tick checks whether the countdown can end
 * early. It ends as soon as a native ad is present, or when the stored "AType" preference differs
 * from its default of 4. In either case it runs onFinish itself and cancels, so the ad appears
 * without waiting out the full duration.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.config.AdConfigDefaults;

import com.alvaza.vpn.R;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.utils.MyAdView;
import com.utils.MyApplication;
import com.valtavo.MainActivity2;

/**
 * مدیریت نمایش تبلیغ بومی با تأخیر (Countdown).
 */
public final class AdCountDownTimer extends CountDownTimer {

    public final MainActivity2 activity;

    public AdCountDownTimer(MainActivity2 activity, long duration) {
        super(duration, 1000L);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        NativeAd nativeAd = AdConfigDefaults.nativeAd;

        if (nativeAd != null) {
            // نمایش تبلیغ بومی
            ViewGroup container = activity.adContainer;

            // The layout is inflated through the main activity held in MyApplication, not the
            // activity field, and with no parent, so it joins the screen only through the addView
            // call below.
            NativeAdView adView = (NativeAdView)
                    ((LayoutInflater) MyApplication.mainActivity
                            .getSystemService("layout_inflater"))
                            .inflate(R.layout.native_ad_layout, null);

            TextView headline = adView.findViewById(R.id.ad_headline);
            headline.setText(nativeAd.getHeadline());
            adView.setHeadlineView(headline);

            // The icon is optional: if the ad has no icon, the resulting exception is swallowed
            // and the view has no icon view registered.
            try {
                ImageView icon = adView.findViewById(R.id.ad_app_icon);
                icon.setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.setIconView(icon);
            } catch (Exception ignored) {
                // آیکون تبلیغ در دسترس نیست — نادیده گرفته می‌شود
            }

            MediaView mediaView = adView.findViewById(R.id.ad_media);
            mediaView.setMediaContent(nativeAd.getMediaContent());
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_XY);
            adView.setMediaView(mediaView);

            Button cta = adView.findViewById(R.id.ad_call_to_action);
            cta.setText(nativeAd.getCallToAction());
            adView.setCallToActionView(cta);

            // setNativeAd comes after every asset view is registered, so the ad view already knows
            // which view holds which asset.
            adView.setNativeAd(nativeAd);

            // Clearing first keeps exactly one ad in the container, even if onFinish runs more
            // than once.
            container.removeAllViews();
            container.addView(adView);
        } else {
            // نمایش بنر تبلیغاتی داخلی
            try {
                activity.adContainer.removeAllViews();
                activity.adContainer.addView(new MyAdView(activity));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (AdConfigDefaults.nativeAd != null) {
            onFinish();
            cancel();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
        // A missing key reads as 4, so unless a native ad loads, a fresh install waits the full
        // countdown.
        int adTypePromote = prefs.getInt("AType", 4);
        if (adTypePromote != 4) {
            onFinish();
            cancel();
        }
    }
}
