package app.preference;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import org.sstp.preference.custom.PasswordPreference;
import org.sstp.preference.custom.RouteCustomRoutesPreference;
import org.sstp.preference.custom.SSLSuitesPreference;
import org.sstp.preference.custom.StringPreference;

/**
 * Supplies summaries for several dialog preferences, choosing the static summaryOf to call by
 * kind.
 */
public final class PreferenceSummaryProvider implements Preference.SummaryProvider {
    public final int kind;
    public final DialogPreference preference;

    public PreferenceSummaryProvider(DialogPreference preference, int kind) {
        this.kind = kind;
        this.preference = preference;
    }

    @Override
    public final CharSequence provideSummary(Preference preference) {
        // Kinds 0 to 2 map to fixed types and any other value falls to StringPreference. The
        // stored preference must match the kind or the cast fails.
        switch (this.kind) {
            case 0:
                // Passes both the captured preference and the one being summarised, since the
                // handler receives both.
                return PasswordPreference.summaryOf((PasswordPreference) this.preference, preference);
            case 1:
                return RouteCustomRoutesPreference.summaryOf((RouteCustomRoutesPreference) this.preference, preference);
            case 2:
                return SSLSuitesPreference.summaryOf((SSLSuitesPreference) this.preference, preference);
            default:
                return StringPreference.summaryOf((StringPreference) this.preference, preference);
        }
    }
}
