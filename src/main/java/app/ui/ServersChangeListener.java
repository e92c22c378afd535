/*
 * When the previous guide is dismissed, shows a follow-up guide popup titled "Servers". It is
 * anchored to the activity's location image and uses the servers_change1 string as its text. Its
 * own listener does nothing, so the chain of guides ends here.
 */
package app.ui;

import com.alvaza.vpn.R;
import com.valtavo.MainActivity2;

import guide.GuideListener;
import guide.PopupDialog;

public final class ServersChangeListener implements GuideListener {
	public final MainActivity2 activity;

	public ServersChangeListener(MainActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss() {
		String contentText = activity.getString(R.string.servers_change1);
		PopupDialog popupDialog = new PopupDialog(activity, activity.locationImage);
		popupDialog.gravity = 1;
		popupDialog.dismissType = 3;
		popupDialog.pointerType = 1;
		popupDialog.setTitle("Servers");
		if (contentText != null) {
			popupDialog.setContentText(contentText);
		}
		popupDialog.guideListener = () -> { };
		popupDialog.showGuide();
	}
}
