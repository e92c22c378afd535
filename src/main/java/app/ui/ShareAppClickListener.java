/*
 * Button handler that opens the share flow through MainActivity2.shareText. The message points to
 * the app's store listing, built from the running package name, and the bottom sheet holding the
 * button is then dismissed.
 */
package app.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.valtavo.MainActivity2;

public final class ShareAppClickListener implements View.OnClickListener {

   public final MainActivity2 activity;
   public final BottomSheetDialog dialog;

   @Override
   public final void onClick(View view) {
      MainActivity2.shareText(activity, "Hey check out this app at: https://play.google.com/store/apps/details?id=" + activity.getPackageName());
      dialog.dismiss();
   }

   public ShareAppClickListener(final MainActivity2 activity, BottomSheetDialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }
}
