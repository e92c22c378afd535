/*
 * Coordinates interstitial ads through static state. showInterstitial records which screen asked
 * for an ad, then shows a preloaded interstitial when the ad type and unit ID allow it; otherwise
 * it runs that screen's follow-up action at once. handleAdClosed performs the action chosen by
 * screenCode. Account ID, unit IDs, ad type and show frequency are read from default
 * SharedPreferences, each with a built-in default.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.common.wrappers.Wrappers;
import com.utils.MyApplication;
import com.valtavo.MainActivity2;

public final class AdManager 
{
	public static NativeAd nativeAd = null;
	public static InterstitialAd interstitialAd = null;

	public static int interstitialCounter = 0;
	public static int screenCode = 0;
	
	/*----------------------------------------------------------------------------------------------------------
                                    بعد وقوع حدث يتم تنفيذ عملية محددة بموجبه لمتابعة عمل التطبيق
	----------------------------------------------------------------------------------------------------------*/		
    public static void handleAdClosed()
	{
		try
		{
			// screenCode 10 toggles the connection and 400 stops the VPN. 600 stops it, saves the
			// server config and reconnects when autoReconnect is set. Other codes do nothing.
			if (screenCode == 10)
			{
				MyApplication.mainActivity.toggleConnection();
			}
			else if (screenCode == 400)
			{
				MyApplication.mainActivity.stopVpn();
			}
            else if (screenCode == 600)
            {
                MainActivity2 mainActivity = MyApplication.mainActivity;
                // The inner catch lets the config save and reconnect still run if stopping throws.
                try
                {
                    mainActivity.prepareStop();
                    mainActivity.stopVpn();
                }
                catch (Exception e) {e.printStackTrace();}
                MyApplication.instance.saveServerConfig(mainActivity.serverConfig);
                if (mainActivity.autoReconnect) mainActivity.reconnect();
            }
		}
		catch (Exception e) {}
		try
		{
			// Drops the interstitial after its screen action has run, so later showInterstitial
			// calls fall back until another ad is stored here.
			interstitialAd = null;
		}
		catch (Exception e) {}
	}

	public static int getAdType() 
	{ 
		// The ad type defaults to 4, the only type showInterstitial treats as allowing an
		// interstitial.
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getInt("AType", 4); 
	}
	/*----------------------------------------------------------------------------------------------------------
                                                     تهيئة عمل الإعلانات
	----------------------------------------------------------------------------------------------------------*/	
	public static void initAds(Context context)
	{
		String adAppId=getAppId();
		try 
		{
			// An empty account ID skips all three steps, so the ads SDK is not initialized.
			if (!adAppId.equals("")) 
			{
				ApplicationInfo  applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				applicationInfo.metaData.putString("com.google.android.gms.ads.APPLICATION_ID",adAppId);
			}
		}
		catch (Exception e) {e.printStackTrace();}
		try 
		{
			if (!adAppId.equals("")) 
			{
				ApplicationInfo  applicationInfo = Wrappers.packageManager(context).getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				applicationInfo.metaData.putString("com.google.android.gms.ads.APPLICATION_ID",adAppId);
			}
		}
		catch (Exception e) {e.printStackTrace();}
		try 
		{
			if (!adAppId.equals("")) MobileAds.initialize(context.getApplicationContext());
		}
		catch (Exception e) {e.printStackTrace();}
	}
	/*----------------------------------------------------------------------------------------------------------
                                            تأخذ معرف الحساب لإضهار الإعلانات
	----------------------------------------------------------------------------------------------------------*/	
	public static String getAppId()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
		// The stored value is trimmed, so a whitespace-only setting yields an empty ID and
		// disables initialization.
		return preferences.getString("AId", "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX").trim();
	}
	/*----------------------------------------------------------------------------------------------------------
                                                يأخذ معرف الإعلان البيني
	----------------------------------------------------------------------------------------------------------*/	
	public static String getInterstitialId()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
		
		String inter = preferences.getString("AInterstitial","ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_ID");
		
		// The second interstitial unit is used only when both the app-level switch and AdHelper
		// allow it; otherwise the first unit stands.
		if (MyApplication.instance.isAltInterstitialEnabled())
		{
			if (AdHelper.canUseAltInterstitial(MyApplication.instance))
			{
				inter= preferences.getString("AInterstitial2", "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_ID_2");
			}
		}
		return inter.trim();
	}
	/*----------------------------------------------------------------------------------------------------------
                                                  إضهار إعلان بيني
	----------------------------------------------------------------------------------------------------------*/	
	public static void showInterstitial(int screenCod)
	{
		// Recorded first so that handleAdClosed knows which screen action to perform.
		screenCode = screenCod;
		
		boolean adShowed=false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
        try
        {
            int adType = AdManager.getAdType();
            String interstitialID = AdManager.getInterstitialId();
            if (adType == 4 && !interstitialID.equals("") && interstitialAd != null)
            {
                interstitialAd.show(MyApplication.mainActivity);
                adShowed = true;
            }
            else handleAdClosed();
        }
        catch (Exception e) {handleAdClosed();}
		
		try 
		{
			int numInterstitial =preferences.getInt("NumInterstitial", 4);
			// With the default NumInterstitial of 4 and no ad shown, the fallback appears when the
			// counter is 0, 4, 8 and so on. The counter advances on every call, shown or not. A
			// setting of 0 makes the modulo throw, which leaves the counter unchanged.
			if (!adShowed && interstitialCounter % numInterstitial==0)
			{
				AdHelper.showFallbackInterstitial(MyApplication.mainActivity);
			}
			interstitialCounter++;
		}
        catch (Exception e) {}
	}
}
