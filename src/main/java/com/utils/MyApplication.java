/*
 * Serves as the process-wide application object: it keeps preference-backed static getters and
 * setters for the selected entry, the protocol type and the filtering flag. On startup it wipes
 * preferences once per version code, opens the ad database and sets up Firebase messaging and
 * remote config. Activity callbacks record the most recently started activity. The process
 * lifecycle observer then asks the nested app open ad manager to show an ad on that activity
 * whenever the app comes to the foreground. The static instance must be set before any static
 * helper or the ad manager constructor runs, since all of them read preferences through it.
 */
package com.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import app.ads.AdDatabaseHelper;
import app.config.AdLoader;
import app.config.PromoHelper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.v2ray.ang.AngApplication;
import com.valtavo.MainActivity2;

import java.util.ArrayList;
import java.util.Date;

public class MyApplication extends AngApplication implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver{
    public static ArrayList<Integer> entries = null;
    public static SQLiteDatabase database = null;
    public static SplashActivity splashActivity;
    public static MainActivity2 mainActivity;

    public static MyApplication instance;
    /**
     * Uses commit(), which writes synchronously, so the value is stored before this returns;
     * instance must already be set.
     */
    public static void setSelected(int position) {
        PreferenceManager.getDefaultSharedPreferences(instance).edit().putInt("selected", position).commit();
    }
    public static void setSelectedRandom(int position) {
        PreferenceManager.getDefaultSharedPreferences(instance).edit().putInt("selectedRandom", position).commit();
    }
    public static int getProtocolType(){
        return PreferenceManager.getDefaultSharedPreferences(instance).getInt("protocolType",0);
    }
    public static int getSelected(){
        // Falls back to the stored random choice when no explicit selection exists, and to 0 when
        // neither exists; with only selectedRandom=3 stored, this returns 3.
        int selectedRandom = PreferenceManager.getDefaultSharedPreferences(instance).getInt("selectedRandom", 0);
        return PreferenceManager.getDefaultSharedPreferences(instance).getInt("selected", selectedRandom);
    }
    public static int getSelectedRandom(){
        // Unlike getSelected, this returns -1 when no random choice was ever stored, so callers
        // can tell an unset value from position 0.
        return PreferenceManager.getDefaultSharedPreferences(instance).getInt("selectedRandom", -1);
    }

    public static void setHighFilteredDefault(boolean b) {
        PreferenceManager.getDefaultSharedPreferences(instance).edit().putBoolean("isHighFilteredDefault",b).commit();

    }

    public static boolean isHighFiltered() {
        // An explicit isHighFiltered value wins; otherwise the default from setHighFilteredDefault
        // applies, and false if neither is stored.
        return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("isHighFiltered", PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("isHighFilteredDefault",false));
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the static preference helpers and AppOpenAdManager all reach
        // preferences through instance.
        instance = this;

        PreferenceManager.getDefaultSharedPreferences(this).getString("Seq","");
        Integer versionCode = 0;
        // The version code stays 0 if the package lookup fails, so the reset marker key becomes
        // time0.
        try{versionCode = Integer.valueOf(instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode);} catch (Exception e) {}
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(instance);
        // Reset all preferences once per app version
        if (sh.getInt("time" + versionCode,-1)==-1){
            // The marker is written only after clear(), since clearing afterwards would erase it;
            // with version code 42, time42 is stored and later launches of that version skip the
            // reset.
            sh.edit().clear().commit();
            sh.edit().putInt("time" + versionCode,0).commit();
        }

        // From Android P, WebView cannot share one data directory across processes, so every
        // process other than the main one gets a suffix named after itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Built after instance is set because its constructor reads preferences and the filtering
        // state; onStart calls into this field.
        appOpenAdManager = new AppOpenAdManager();

        try {
            AdDatabaseHelper dbHelper = new AdDatabaseHelper(this);
            // database stays null if opening fails, which onTerminate checks before closing.
            database = dbHelper.getWritableDatabase();
        }catch (Exception ignored){}

        try {
            FirebaseApp.initializeApp(this);
        }catch (Exception ignored){}

        try {
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            // Topic named after the package with dots replaced by underscores, so com.utils
            // becomes com_utils.
            FirebaseMessaging.getInstance().subscribeToTopic(getPackageName().replace(".","_"));
            FirebaseMessaging.getInstance().subscribeToTopic("utils");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Remote config values are refetched at most once per 3600 seconds, one hour.
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600L).build());
        }catch (Exception ignored){}

    }

    /**
     * Last activity started while no ad was showing; ads are shown on it and loads triggered from
     * showAd use it as context.
     */
    public Activity currentActivity;
    public static boolean isAdShowing = false;

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Skipped during an ad so that the full-screen ad's own activity is not recorded as the
        // current one.
        if (isAdShowing) return;
        currentActivity = activity;
    }


    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    // == DefaultLifecycleObserver implementation

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }
    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Runs when the whole app comes to the foreground; the listener does nothing, so the ad is
        // only attempted and nothing waits on it.
        isBackground=false;
        DefaultLifecycleObserver.super.onStart(owner);
        appOpenAdManager.showAd(currentActivity,new AdDismissListener() {
            // This is a dismiss listener for AppOpen Ad
            @Override
            public void onDismissed() {

            }
        });
    }

    public static boolean isBackground = false;

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Set when the whole process leaves the foreground, not when a single activity stops.
        isBackground = true;
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onTerminate() {
        try {
            if(database != null) database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onTerminate();
    }

    public AppOpenAdManager appOpenAdManager;
    /** Inner class that loads and shows app open ads. */
    public final class AppOpenAdManager {

        /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad. */
        public long loadedTime;

        public final String adUnitId;

        public final AdLoader adLoader;

        public AppOpenAd ad;
        public boolean isLoading;

        public AppOpenAdManager() {
            SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(instance);
            // The alternate unit id is used only when high filtering is on and a VPN is running;
            // the choice is made once here, so later changes to either condition do not switch
            // units.
            adUnitId = (isHighFiltered()&&PromoHelper.isVpnRunning(instance)) ? sharedPreferences.getString("AAppOpen2","YOUR_APP_OPEN_AD_UNIT_ID_2").trim() : sharedPreferences.getString("AAppOpen","YOUR_APP_OPEN_AD_UNIT_ID").trim();

            // Creates the shared AdLoader on first use, so this manager and other callers share
            // one instance.
            if (AdLoader.instance == null) {
                AdLoader.instance = new AdLoader(getApplicationContext());
            }
            adLoader = AdLoader.instance;
            ad = null;
            isLoading = false;
            loadedTime = 0;
        }

        /**
         * Load an ad.
         */
        public void loadAd(Context context) {
            // Prevents parallel requests and keeps a still valid ad from being replaced.
            if (isLoading || isAdAvailable()) {
                return;
            }

            isLoading = true;

            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    AppOpenAdManager.this.ad = ad;
                    isLoading = false;
                    // The load time feeds isAdAvailable's four hour limit.
                    loadedTime = (new Date()).getTime();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Clearing the flag lets a later call retry the load.
                    isLoading = false;
                }
            };

            AppOpenAd.load(context, adUnitId, request, loadCallback);
        }

        /**
         * Check if an ad is loaded and was loaded less than four hours ago.
         */
        public boolean isAdAvailable() {
            // 4 * 3_600_000 ms is 14,400,000 ms, which is four hours; an ad loaded at time T
            // counts as available until just before T + 14,400,000.
            return ad != null && (new Date()).getTime() - loadedTime < 4 * 3_600_000;
        }

        /**
         * Show the ad if one isn't already showing.
         */
        public void showAd(@NonNull final Activity activity, @NonNull final AdDismissListener listener) {
            // If the app open ad is already showing, do not show the ad again.
            if (isAdShowing) return;

            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable()) {
                // The listener is told at once so callers never wait; a new load starts only when
                // the shared AdLoader reports ads available, using currentActivity as context.
                listener.onDismissed();
                if (adLoader.isAdAvailable()) loadAd(currentActivity);
                return;
            }

            ad.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Dropping the used ad makes isAdAvailable false until a new one loads;
                    // clearing isAdShowing lets onActivityStarted track activities again.
                    ad = null;
                    isAdShowing = false;
                    listener.onDismissed();
                    if (adLoader.isAdAvailable()) loadAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Handled exactly like a dismissal, so a failed show still leaves the manager
                    // ready to load the next ad.
                    ad = null;
                    isAdShowing = false;
                    listener.onDismissed();
                    if (adLoader.isAdAvailable()) loadAd(activity);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            });

            // Set before show() so that activity starts during the ad are ignored and a second
            // showAd call returns early.
            isAdShowing = true;
            ad.show(activity);
        }
    }


    public interface AdDismissListener {
        void onDismissed();
    }

    public final int packageCount = 8;

    /** While true, the splash screen waits even when the settings are loaded. */
    public static boolean holdSplash = false;
    /**
     * One shared handler that leaves the splash screen.
     */
    public static final ScreenHandler screenHandler = new ScreenHandler();

    /** Leaves the splash screen for the main screen. */
    public static final class ScreenHandler {
        public void proceed() {
            // Requires splashActivity to be set; finishing it removes the splash from the back
            // stack, so Back does not return to it.
            Activity splash = splashActivity;
            splash.startActivity(new Intent(splash, MainActivity2.class));
            splash.finish();
        }
    }
}
