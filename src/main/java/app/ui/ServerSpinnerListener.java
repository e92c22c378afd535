/*
 * Records the chosen spinner position as the activity's configCount. When notifyOnConnect is set
 * it shows an interstitial; otherwise it has the server manager select that position. Clearing the
 * selection does nothing.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.ads.AdManager;

import com.utils.MyApplication;
import com.valtavo.MainActivity2;

public final class ServerSpinnerListener implements AdapterView.OnItemSelectedListener {

   public final MainActivity2 activity;

   public ServerSpinnerListener(final MainActivity2 activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      activity.configCount = position;

      if (activity.notifyOnConnect) {
         MainActivity2 mainActivity = MyApplication.mainActivity;
         AdManager.showInterstitial(600);
      } else {
         // Only this branch changes the selected server.
         MyApplication.serverManager.selectServer(position);
         if (activity.notifyOnConnect) {
            activity.restartApp();
         }
      }
   }

   @Override
   public final void onNothingSelected(AdapterView<?> p1) {
   }
}
