/*
 * Mirrors OpenVPN state changes onto the main screen. Each update is posted to the UI thread and
 * first shows the status string for the given resource id. For the NOPROCESS and EXITING states,
 * it then switches the power animation to its disconnected asset and shows Disconnected. For
 * CONNECTED, it switches to the connected asset and shows Connected. Any other state leaves only
 * the generic status text.
 */
package app.ui;

import android.content.Intent;

import app.config.AdConfigDefaults;

import com.alvaza.vpn.R;
import com.utils.MyApplication;
import com.valtavo.MainActivity2;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public final class VpnStateListener implements VpnStatus.StateListener {
    public final MainActivity2 activity;

    public VpnStateListener(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void updateState(String state, String msg, int resId, ConnectionStatus status, Intent intent) {
        // The work touches views, so it is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity2.setStatus(activity.getString(resId));
                
                if (state.equals("NOPROCESS") || state.equals("EXITING")) {
                    // Cancelling and then setting frame 44 leaves the animation stopped on a fixed
                    // frame instead of playing.
                    MainActivity2.powerAnimation.setAnimation("power-button2.json");
                    MainActivity2.setStatus(activity.getString(R.string.Disconnected));
                    MainActivity2.powerAnimation.cancelAnimation();
                    MainActivity2.powerAnimation.setFrame(44);
                } else if (state.equals("CONNECTED")) {
                    MainActivity2.powerAnimation.setAnimation("power-button.json");
                    MainActivity2.powerAnimation.setFrame(44);
                    MainActivity2.setStatus(activity.getString(R.string.Connected));
                    MainActivity2.powerAnimation.cancelAnimation();
                    MainActivity2.powerAnimation.setFrame(44);
                    
                    // AdConfigDefaults.delay runs only in the foreground and while the connecting
                    // flag is set; ConnectStateTimer clears that flag when it sees the VPN
                    // network, so a connection it reports first does not trigger the call again
                    // here.
                    if (!MyApplication.isBackground && activity.connecting) {
                        AdConfigDefaults.delay(1000);
                    }
                }
            }
        });
    }

    @Override
    public void setConnectedVPN(String vpnName) {
        // Do nothing
    }
}
