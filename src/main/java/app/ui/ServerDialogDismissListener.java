/*
 * When an earlier dialog is dismissed, opens a SelectionDialog anchored to the activity's server
 * image, unless the server manager's mode is 3. The new dialog gets the title "Servers" and the
 * open_server_sel string as its content. It is given fixed gravity, dismiss and pointer modes, and
 * a new HexCodec as its listener.
 */
package app.ui;

import android.widget.ImageView;

import app.dialog.DismissListener;
import app.dialog.SelectionDialog;
import app.network.HexCodec;

import com.airbnb.lottie.LottieAnimationView;
import com.utils.MyApplication;
import com.valtavo.MainActivity2;
import com.valtavo.R;

public final class ServerDialogDismissListener implements DismissListener {

    public final MainActivity2 activity;

    @Override
    public final void onDismiss() {
       // Mode 3 skips the follow-up dialog entirely.
       if (MyApplication.serverManager.getMode() != 3) {
          LottieAnimationView lottieView = MainActivity2.lottieView;
          String text = activity.getString(R.string.open_server_sel);
          ImageView target = activity.serverImage;
          HexCodec codec = new HexCodec();
          SelectionDialog dialog = new SelectionDialog(activity, target);
          dialog.gravityMode = 1;
          dialog.dismissMode = 3;
          dialog.pointerMode = 1;
          float density = activity.getResources().getDisplayMetrics().density;
          dialog.setTitle("Servers");
          if (text != null) {
             dialog.setContentText(text);
          }
          dialog.listener = codec;
          dialog.show();
       }
    }

    public ServerDialogDismissListener(MainActivity2 mainActivity2) {
        activity = mainActivity2;
    }
}
