/*
 * Seeds preference slot 0 with an automatic global entry. It then asks ServerFetcher for servers
 * package by package, keeping a running count. After each step that leaves a non-zero count, the
 * count is saved as "config_count". Fetching stops once the count passes 60, and the stored count
 * is capped at 60. Every counted slot then gets an empty "city" entry.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.config.ServerFetcher;

import com.utils.MyApplication;

/**
 * مدیریت تنظیمات پیش‌فرض و دریافت اطلاعات سرورها از سرویس.
 */
public final class ServerConfigInitializer {

    public final Context context;
    public final SharedPreferences prefs;

    public ServerConfigInitializer(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void initDefaults() {
        prefs.edit().putString("hoast0", "auto").commit();
        prefs.edit().putString("flag0", "global").commit();
        prefs.edit().putLong("ping0", 500L).commit();

        int serverCount = 0;

        int service1Result = new ServerFetcher(context).dispatchTask(0, 1);
        serverCount += service1Result;
        if (serverCount != 0) {
            prefs.edit().putInt("config_count", serverCount).commit();
        }

        // Package 0 was fetched above, so the loop starts at 1; if packageCount is 1 or less, it
        // does not run.
        for (int i = 1; i < MyApplication.instance.packageCount; i++) {
            int added = new ServerFetcher(context).dispatchTask(i, serverCount);
            serverCount += added;

            if (serverCount != 0) {
                prefs.edit().putInt("config_count", serverCount).commit();
            }

            if (serverCount > 60) {
                break;
            }
        }

        // Example: 58 servers plus a package of 5 gives 63, so the loop breaks and 60 is stored;
        // the city loop below still clears all 63 slots.
        if (serverCount > 60) {
            prefs.edit().putInt("config_count", 60).commit();
        }

        for (int i = 0; i < serverCount; i++) {
            prefs.edit().putString("city" + i, "").commit();
        }
    }
}
