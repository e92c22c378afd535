/*
 * Loads protocol settings through MySetting2 on a background thread while a non-cancelable
 * progress dialog is shown. When loading finishes, it dismisses the dialog and asks the main
 * activity to refresh its layout. The dialog is created in onPreExecute and used by the later
 * callbacks.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.utils.MyApplication;
import com.utils.MySetting2;
import com.valtavo.MainActivity2;

public final class SettingsLoadTask extends AsyncTask<String, Integer, String> {
	public final Context context;
	public ProgressDialog progressDialog;

	public SettingsLoadTask(MainActivity2 activity) {
		this.context = activity;
	}

	@Override
	public String doInBackground(String[] params) {
		new MySetting2(this.context).loadConfig();
		return "";
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			// If the dialog could not be created in onPreExecute, the exception here is swallowed
			// and updateLayout is skipped as well.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			MyApplication.mainActivity.updateLayout();
		} catch (Exception e) {}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		try {
			progressDialog = new ProgressDialog(this.context);
			progressDialog.setMessage("دریافت تنظیمات پروتکل...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressUpdate(Integer[] values) {
		super.onProgressUpdate(values);
		Integer progress = values[0];
		progressDialog.setMessage("دریافت تنظیمات پروتکل..." + progress + "%");
	}
}
