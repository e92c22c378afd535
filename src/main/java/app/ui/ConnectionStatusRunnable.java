/*
 * Runs on the UI thread for each VPN status report that VpnStatusCallback forwards. It first shows
 * the text for messageResId. For NOPROCESS it switches to the disconnected animation and text; for
 * CONNECTED it switches to the connected animation and text, and shows an interstitial only when
 * notifyOnConnect is set. Any other status string leaves just the message text.
 */
package app.ui;

import com.utils.MyApplication;
import com.valtavo.MainActivity2;
import com.valtavo.R;

import app.ads.AdManager;

public final class ConnectionStatusRunnable implements Runnable {

    public final VpnStatusCallback owner;
    public final int messageResId;
    public final String status;

    @Override
    public final void run() {
        MainActivity2.statusText.setText(owner.activity.getString(messageResId));
        // status must be non-null, since equals is called on it.
        if (this.status.equals("NOPROCESS")) {
           MainActivity2.lottieView.setAnimation("power-button2.json");
           MainActivity2.statusText.setText(owner.activity.getString(R.string.status_disconnected));
           MainActivity2.lottieView.a();
           MainActivity2.lottieView.setFrame(44);
        } else if (this.status.equals("CONNECTED")) {
           MainActivity2.lottieView.setAnimation("power-button.json");
           MainActivity2.lottieView.setFrame(44);
           MainActivity2.statusText.setText(owner.activity.getString(R.string.status_connected));
           MainActivity2.lottieView.a();
           MainActivity2.lottieView.setFrame(44);

           // StartupDelayRunnable sets this flag after a two-second sleep; until the flag is true,
           // a CONNECTED report shows no ad.
           if (owner.activity.notifyOnConnect) {
              MainActivity2 mainActivity = MyApplication.mainActivity;
              AdManager.showInterstitial(300);
           }
        }
    }

    public ConnectionStatusRunnable(final VpnStatusCallback owner, final int messageResId, final String status) {
       this.owner = owner;
       this.messageResId = messageResId;
       this.status = status;
    }
}
