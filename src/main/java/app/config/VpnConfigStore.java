package app.config;

import android.content.Context;

import androidx.preference.PreferenceManager;

/** Keeps a downloaded OpenVPN config as the stored link of its entry. */
public final class VpnConfigStore {
    public final Context context;

    public VpnConfigStore(Context context) {
        this.context = context;
    }

    public final void saveServerConfig(int index, String config) {
        // Replaces what a config task stored in the same link slot; commit writes at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("link" + index, config).commit();
    }
}
