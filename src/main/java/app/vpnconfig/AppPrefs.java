package app.vpnconfig;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * Holds the "pref" file in private mode and one shared editor. Every apply() through it also
 * persists changes still queued on that editor.
 */
public final class AppPrefs {
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public Random random;

    public AppPrefs(Context context) {
        random = new Random();
        prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

}
