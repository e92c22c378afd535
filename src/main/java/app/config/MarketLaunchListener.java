package app.config;

import android.app.Activity;
import android.content.DialogInterface;

public final  class MarketLaunchListener implements android.content.DialogInterface.OnClickListener {
   public MarketLaunchListener(Activity activity, String url, String appName, String title) {
        this.activity = activity;
        this.url = url;
        this.appName = appName;
        this.title = title;
    }

    public final Activity activity ;
    public final String url;
    public final String appName;
    public final String title;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        
        String link = "market://details?id=" + activity.getPackageName();
        if (url.startsWith("p_")) {
            link = url.substring(2);
        }

        PromoHelper.openStoreLink(activity, link, appName, title);
        activity.finish();
    }
}
