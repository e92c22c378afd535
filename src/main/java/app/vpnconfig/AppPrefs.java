package app.vpnconfig;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

import org.json.JSONObject;

/**
 * Holds the "pref" file in private mode (0) and one shared editor. Every apply() through it also
 * persists changes still queued on that editor.
 */
public final class AppPrefs {
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public Random random;

    public AppPrefs(Context context) {
        JSONObject jsonObject = new JSONObject();
        random = new Random();
        prefs = context.getSharedPreferences("pref", 0);
        editor = prefs.edit();
    }

}
