package com.alvaza.mci.vpn.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/** The device and app facts sent with the server list request. */
public class EnvConfig {
    private static EnvConfig instance;
    private final Context context;

    private EnvConfig(Context context) {
        // The application context, so the singleton keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized EnvConfig getInstance(Context context) {
        // The first caller's context is kept; later ones are ignored.
        if (instance == null)
            instance = new EnvConfig(context);
        return instance;
    }

    /** The device id apps may read (the IMEI is not readable by apps). */
    public String getIMEI() {
        // Since Android 8 the value differs per signing key and user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getLang() {
        return Locale.getDefault().getLanguage();
    }

    public String getMobile() {
        return Build.MODEL;
    }

    public String getPk() {
        return context.getPackageName();
    }

    public String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version.
            return "";
        }
    }
}
