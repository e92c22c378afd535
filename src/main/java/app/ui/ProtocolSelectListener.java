/*
 * Reacts to a protocol picked in a list: it stores the position on the activity and writes a Seq
 * preference for some positions. While the activity's connecting flag is set, it tears down the
 * running VPN, saves the choice as protocolType in the default preferences, clears stored server
 * selection keys, detaches both status listeners and starts a SettingsLoadTask.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import androidx.preference.PreferenceManager;

import com.utils.MyApplication;
import com.valtavo.MainActivity2;

import de.blinkt.openvpn.core.VpnStatus;

public final class ProtocolSelectListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity2 activity;

    public ProtocolSelectListener(MainActivity2 mainActivity2) {
        this.activity = mainActivity2;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        this.activity.selectedProtocol = position;
        // Positions 0 and 5 store an empty Seq and position 1 stores "2"; any other position
        // leaves Seq as it was.
        if (position == 0 || position == 5) {
            this.activity.prefs.edit().putString("Seq", "").commit();
        }
        if (position == 1) {
            this.activity.prefs.edit().putString("Seq", "2").commit();
        }
        if (this.activity.connecting) {
            // A failure while disconnecting is only printed, so the preference updates below still
            // run.
            try {
                this.activity.onDisconnected();
                this.activity.stopAllVpn();
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit().putInt("protocolType", this.activity.selectedProtocol).commit();
            if (this.activity.connecting) {
                MyApplication.setHighFilteredDefault(true);
                PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit().putInt("protocolType", this.activity.selectedProtocol).commit();
                this.activity.prefs.edit().remove("config_count").commit();
                this.activity.prefs.edit().remove("selected").commit();
                this.activity.prefs.edit().remove("selectedRandom").commit();
                VpnStatus.removeStateListener(this.activity.openVpnStateListener);
                dt.blinkt.openvpn.core.VpnStatus.removeStateListener(this.activity.vpnStatusListener);
                new SettingsLoadTask(this.activity).execute(new String[]{""});
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
