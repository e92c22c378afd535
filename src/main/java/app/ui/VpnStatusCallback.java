/*
 * Receives status reports through the c_2 interface and hands each one to the UI thread as a
 * ConnectionStatusRunnable carrying the status string and message resource id. The VpnState and
 * Intent are ignored, and a() does nothing.
 */
package app.ui;

import android.content.Intent;

import app.vpnstate.VpnState;

import com.valtavo.MainActivity2;

public final class VpnStatusCallback implements dt.blinkt.openvpn.core.b_2.c_2 {

   public final MainActivity2 activity;

   public VpnStatusCallback(MainActivity2 activity) {
      this.activity = activity;
   }

   @Override
   public final void a() {
   }

   @Override
   public final void c(final String status, final int messageResId, final VpnState vpnState, final Intent intent) {
      activity.runOnUiThread(new ConnectionStatusRunnable(this, messageResId, status));
   }
}
