/*
 * Dialog button handler that asks for the notification posting permission on behalf of
 * MainActivity2. It uses request code 100, which comes back to the activity's permission result
 * callback.
 */
package app.ui;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.valtavo.MainActivity2;

public final class PermissionRequestListener implements DialogInterface.OnClickListener {

   public final MainActivity2 activity;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.POST_NOTIFICATIONS}, 100);
   }

   public PermissionRequestListener(MainActivity2 mainActivity2) {
      activity = mainActivity2;
   }
}
