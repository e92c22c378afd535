package app.ui;

import android.content.Intent;
import android.view.View;

import com.utils.MyApplication;
import com.valtavo.CountryActivity;
import com.valtavo.MainActivity2;

/**
 * Remembers the current server, stops the VPN, then opens the country picker.
 */
public final class CountryPickerClickListener implements View.OnClickListener {

   public final MainActivity2 activity;

   @Override
   public final void onClick(View w) {
      activity.previousServer = MyApplication.serverManager.getSelectedServer();
      activity.stopVpn();
      Intent i = new Intent(MyApplication.mainActivity, CountryActivity.class);
      // Request code 400 identifies the picker result in the main activity.
      MyApplication.mainActivity.startActivityForResult(i, 400);
   }

   public CountryPickerClickListener(final MainActivity2 activity) {
      this.activity = activity;
   }

}
