package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.utils.MyApplication;
import com.valtavo.CountryActivity;

/**
 * Polls for up to 20 seconds until mainActivity.finishedPings reaches the stored config_count. Progress
 * is shown as finishedPings/count.
 */
public final class SpeedTestTask extends AsyncTask<String, Integer, String> {
    /**
     * Per instance and reset before the dialog shows, unlike ServerRefreshTask's static flag;
     * volatile because the dialog sets it while the worker polls it.
     */
    public volatile boolean cancelled = false;
    public ProgressDialog dialog;
    public final Context context;
    public final SharedPreferences prefs;

    public SpeedTestTask(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        this.cancelled = false;
        try {
            this.dialog = new ProgressDialog(this.context);
            this.dialog.setMessage("Testing speed of servers ...");
            this.dialog.setCancelable(true);
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    cancelled = true;
                }
            });
            this.dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String doInBackground(String[] params) {
        // A missing count (default 0) sets up the default configs before polling starts.
        if (this.prefs.getInt("config_count", 0) == 0) {
            new ServerConfigInitializer(this.context).initDefaults();
        }
        for (int i = 0; i < 20; i++) {
            // Re-read on every pass. An absent key gives 1.
            int configCount = this.prefs.getInt("config_count", 1);
            // onProgressUpdate runs later on the UI thread with this count.
            publishProgress(configCount);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            // Stops early on cancel or once the counts match, e.g. finishedPings 5 with config_count 5.
            if (this.cancelled || MyApplication.mainActivity.finishedPings == configCount) {
                break;
            }
        }
        return "";
    }

    @Override
    public final void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // A null dialog or CountryActivity instance throws and is swallowed, skipping the list
            // refresh.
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
        StringBuilder stringBuilder = new StringBuilder("Testing speed of servers...");
        // No space before the numbers: finishedPings 3 with count 5 shows "Testing speed of
        // servers...3/5".
        stringBuilder.append(MyApplication.mainActivity.finishedPings);
        stringBuilder.append("/");
        stringBuilder.append(values[0]);
        this.dialog.setMessage(stringBuilder.toString());
    }
}
