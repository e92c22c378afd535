/*
 * Shows a cancelable progress dialog, waits in the background for up to 20 one-second sleeps, then
 * dismisses the dialog and reloads the country list through CountryActivity.instance.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.utils.MyApplication;
import com.valtavo.CountryActivity;

public final class ServerRefreshTask extends AsyncTask<String, Integer, String> {
    /**
     * Static and set only by RefreshCancelListener; nothing here clears it, so once set it ends
     * the wait of every later instance after its first sleep.
     */
    public static boolean cancelled = false;
    public ProgressDialog dialog;
    public final Context context;

    public ServerRefreshTask(Context context) {
        this.context = context;
        PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        try {
            this.dialog = new ProgressDialog(this.context);
            this.dialog.setMessage("Refreshing servers ...");
            this.dialog.setCancelable(true);
            this.dialog.setOnCancelListener(new RefreshCancelListener());
            this.dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String doInBackground(String[] params) {
        // The flag is checked after each sleep, so a cancel takes effect within about a second; an
        // interrupted sleep is ignored and the loop goes on.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            if (cancelled) {
                break;
            }
        }
        return "";
    }

    @Override
    public final void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // A null dialog or CountryActivity instance throws here and is swallowed, which also
            // skips loadCountries.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            CountryActivity.instance.loadCountries();
        } catch (Exception e) {
        }
    }

    @Override
    public final void onProgressUpdate(Integer[] values) {
        super.onProgressUpdate(values);
        // The message reads "Refreshing servers..." followed by finishedPings/total, e.g. "Refreshing
        // servers...3/5".
        StringBuilder stringBuilder = new StringBuilder("Refreshing servers...");
        stringBuilder.append(MyApplication.mainActivity.finishedPings);
        stringBuilder.append("/");
        stringBuilder.append(values[0]);
        this.dialog.setMessage(stringBuilder.toString());
    }
}
