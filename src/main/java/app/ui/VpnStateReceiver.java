/*
 * Mirrors VPN state changes on the activity's UI thread: it always shows the text for resId first,
 * then for NOPROCESS or EXITING loads power-button2.json with the Disconnected text, and for
 * CONNECTED loads power-button.json with the Connected text; both cases stop the animation on
 * frame 44.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import com.alvaza.vpn.R;
import com.valtavo.MainActivity2;

import dt.blinkt.openvpn.core.ConnectionStatus;
import dt.blinkt.openvpn.core.VpnStatus;

public final class VpnStateReceiver implements VpnStatus.StateListener {
    public final MainActivity2 activity;

    public VpnStateReceiver(MainActivity2 mainActivity2) {
        this.activity = mainActivity2;
    }

    @Override
    public final void updateState(String state, String message, int resId, ConnectionStatus connectionStatus, Intent intent) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                MainActivity2.setStatus(activity.getString(resId));
                if (state.equals("NOPROCESS") || state.equals("EXITING")) {
                    MainActivity2.powerAnimation.setAnimation("power-button2.json");
                    MainActivity2.setStatus(activity.getString(R.string.Disconnected));
                } else if (state.equals("CONNECTED")) {
                    MainActivity2.powerAnimation.setAnimation("power-button.json");
                    MainActivity2.powerAnimation.setFrame(44);
                    MainActivity2.setStatus(activity.getString(R.string.Connected));
                } else {
                    // Any other state keeps only the resId text and leaves the animation
                    // untouched.
                    return;
                }
                MainActivity2.powerAnimation.cancelAnimation();
                MainActivity2.powerAnimation.setFrame(44);
            }
        });
    }

    @Override
    public final void setConnectedVPN(String vpnName) {
    }
}
