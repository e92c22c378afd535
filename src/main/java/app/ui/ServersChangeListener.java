package app.ui;

import android.widget.ImageView;
import android.widget.TextView;

import c0.b_2;

import com.alvaza.vpn.R;
import com.valtavo.MainActivity2;

import y2.c_2;

import z2.a_2;

/**
 * When the previous popup is dismissed, shows a "Servers" popup anchored to the location image.
 */
public final class ServersChangeListener implements a_2 {
	public final MainActivity2 activity;

	public ServersChangeListener(MainActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss() {
		TextView statusText = MainActivity2.statusText;
		MainActivity2 mainActivity = this.activity;
		String contentText = mainActivity.getString(R.string.servers_change1);
		ImageView imageView = mainActivity.locationImage;
		b_2 option = new b_2();
		c_2 popupDialog = new c_2(mainActivity, imageView);
		popupDialog.C = 1;
		popupDialog.D = 3;
		popupDialog.E = 1;
		float density = mainActivity.getResources().getDisplayMetrics().density;
		popupDialog.setTitle("Servers");
		// The content text is set only when the string resource resolves to something.
		if (contentText != null) {
			popupDialog.setContentText(contentText);
		}
		popupDialog.B = option;
		popupDialog.e();
	}
}
