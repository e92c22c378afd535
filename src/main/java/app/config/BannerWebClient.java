package app.config;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import com.utils.MyAdView;

public final class BannerWebClient extends WebViewClient {

    public final MyAdView adView;

    public BannerWebClient(MyAdView adView) {
        this.adView = adView;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (url.equals("about:blank")) return;

        // بررسی وجود کلمه کلیدی در Title
        String title = adView.getTitle();
        if (title != null && title.equals("MyTITLE")) {
            adView.setVisibility(View.VISIBLE);
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(adView.getContext());
                int bannerId = prefs.getInt("BannerId", 0);
                prefs.edit().putInt("BannerId", bannerId + 1).commit();
            } catch (Exception e) {}
        } else {
            adView.setVisibility(View.GONE);
        }
    }
}
