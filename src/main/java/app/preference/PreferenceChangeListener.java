package app.preference;

import android.content.SharedPreferences;

import androidx.preference.Preference;

import org.sstp.preference.custom.HomeConnectorPreference;
import org.sstp.preference.custom.SummaryPreference;

/**
 * Routes one shared-preference callback to a preference-specific handler chosen by kind, so a
 * single listener class serves several preference types.
 */
public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int kind;
    public final Preference preference;

    public PreferenceChangeListener(Preference preference, int kind) {
        this.kind = kind;
        this.preference = preference;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Kind 0 casts to HomeConnectorPreference; every other value casts to SummaryPreference,
        // so a mismatched kind throws ClassCastException.
        switch (this.kind) {
            case 0:
                HomeConnectorPreference.handlePreferenceChange((HomeConnectorPreference) this.preference, sharedPreferences, key);
                return;
            default:
                SummaryPreference.handlePreferenceChange((SummaryPreference) this.preference, sharedPreferences, key);
                return;
        }
    }
}
