/*
 * Acts on one ping result for the server MainActivity2 is trying. A known ping under 3500 ms while
 * no connection is in progress marks the activity as connecting, shows a toast, switches the
 * status animation and text, and shows an interstitial. Any other result moves serverIndex on and
 * calls connectServer again after one second, unless a connection has started in the meantime.
 */
package app.ui;

import android.os.Handler;
import android.widget.Toast;

import app.ads.AdManager;

import com.utils.MyApplication;
import com.valtavo.MainActivity2;
import com.valtavo.R;

public final class ConnectionCheckTask implements Runnable {

   public final MainActivity2 activity;
   public final Long ping;

   @Override
   public final void run() {

      // -1 marks an unknown ping. Setting connecting on the next line stops a later result from
      // running this sequence twice. Example: ping 1200 with connecting false takes this branch,
      // while ping 4000 or -1 takes the retry branch.
      if (ping != -1 && ping < 3500 && !activity.connecting) {
         activity.connecting = true;
         Toast.makeText(MyApplication.mainActivity, activity.getString(R.string.connecting), Toast.LENGTH_LONG).show();
         MainActivity2.lottieView.setAnimation("power-button.json");
         MainActivity2.statusText.setText(R.string.status_connected);
         MainActivity2.lottieView.a();
         MainActivity2.lottieView.setFrame(44);

         MainActivity2 mainActivity = MyApplication.mainActivity;
         AdManager.showInterstitial(300);

      } else {
         activity.serverIndex++;
         new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
               // Checked again when the retry fires, because another task may have set connecting
               // during the one-second wait.
               if (!activity.connecting) {
                  activity.connectServer();
               }
            }
         }, 1000); // Retry after one second
      }
   }

   public ConnectionCheckTask(final MainActivity2 activity, Long ping) {
      this.activity = activity;
      this.ping = ping;
   }
}
