package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads a package's share links from the URL stored under its remote-config key ("pls" here; the
 * other packages' loaders pass their own): one link a line, or the same as a Base64 subscription.
 * Each goes to link + i, its flag (the two letters that start its name) to flag + i.
 */
public class PlsConfigTask {
    public final Context context;
    public final String key;

    public PlsConfigTask(Context context) {
        // Each loader writes from index 0 of the same slots, so the last to run overwrites the
        // others.
        this(context, "pls");
    }

    public PlsConfigTask(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    /** Returns how many links it stored; a failed fetch stores none, as the other fetchers do. */
    public final int loadConfig() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int count = 0;
        try {
            // An unset key gives an empty URL, which the request builder rejects; the catch then
            // returns 0.
            Response response = new OkHttpClient().newCall(new Request.Builder().url(prefs.getString(key, "").trim()).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                return 0;
            }
            String body = response.body().string().trim();
            // A body without "://" is read as Base64; text that is not Base64 throws and stores
            // nothing.
            if (!body.contains("://")) {
                body = new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8);
            }
            for (String line : body.split("\n")) {
                String link = line.trim();
                if (link.equals("")) continue;
                // The name is what follows the last '#', URL-decoded: "...#US%20East" gives "US
                // East" and flag "US".
                String name = link.contains("#") ? Uri.decode(link.substring(link.lastIndexOf('#') + 1)).trim() : "";
                // Each link commits alone, so a failure midway keeps what was stored and returns
                // that count; slots past count keep older values.
                prefs.edit().putString("link" + count, link)
                        .putString("flag" + count, name.length() >= 2 ? ServerFetcher.normalizeFlag(name.substring(0, 2)) : "").commit();
                count++;
            }
        } catch (Exception ignored) {
        }
        return count;
    }
}
