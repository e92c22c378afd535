package app.config;

import android.app.Activity;
import android.content.DialogInterface;

public final  class MarketLaunchListener implements android.content.DialogInterface.OnClickListener {
   public MarketLaunchListener(Activity activity, String version, String store, String check) {
        this.activity = activity;
        this.version = version;
        this.store = store;
        this.check = check;
    }

    public final Activity activity ;
    public final String version;
    public final String store;
    public final String check;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        
        String link = "market://details?id=" + activity.getPackageName();
        if (version.startsWith("p_")) {
            link = version.substring(2);
        }

        PromoHelper.openStoreLink(activity, link, store, check);
        activity.finish();
    }
}
