/*
 * Button handler that passes a fixed channel link to MainActivity2.shareText, then dismisses the
 * bottom sheet that holds the button.
 */
package app.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.valtavo.MainActivity2;

public final class TelegramLinkClickListener implements View.OnClickListener {

   public final MainActivity2 activity;
   public final BottomSheetDialog dialog;

   @Override
   public final void onClick(View view) {
      MainActivity2.shareText(activity, "https://t.me/example_channel");
      dialog.dismiss();
   }

   public TelegramLinkClickListener(final MainActivity2 activity, BottomSheetDialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }
}
