/*
 * Opens the system share flow with a fixed channel link as plain text, then closes the bottom
 * sheet that holds the share button.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.valtavo.MainActivity2;

public final class ShareClickListener implements View.OnClickListener {
	public final MainActivity2 activity;
	public final BottomSheetDialog dialog;

	public ShareClickListener(MainActivity2 activity, BottomSheetDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.SEND");
		intent.putExtra("android.intent.extra.TEXT", "https://t.me/example_channel");
		intent.setType("text/plain");
		this.activity.startActivity(intent);
		this.dialog.dismiss();
	}
}
