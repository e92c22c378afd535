package com.utils;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.config.RemoteConfigListener;

import com.alvaza.vpn.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The launcher. Fetches the remote config, then loads the settings from it (MySetting2) while
 * SplashCountdown runs; SplashCountdownTimer goes on to the main screen once they are loaded.
 */
public class SplashActivity extends AppCompatActivity {
    public long secondsRemaining;
    public boolean stopped = false;
    public final SettingsLoader loader = new SettingsLoader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        MyApplication.splashActivity = this;
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The settings load starts once the fetch completes, whether it succeeded or not.
        config.fetchAndActivate()
                .addOnCompleteListener(new RemoteConfigListener(config))
                .addOnCompleteListener(task -> loader.load());
        // The countdown starts at once and runs alongside the fetch.
        new SplashCountdown(this).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        // True between onStop and the next onStart, while the screen is not visible.
        stopped = true;
        super.onStop();
    }

    /** Runs MySetting2 and tells whether it has finished. */
    public final class SettingsLoader {
        public AsyncTask<String, Integer, String> task;

        public void load() {
            task = new MySetting2(SplashActivity.this).execute("");
        }

        public boolean isReady() {
            // False before load is called and while MySetting2 runs; an AsyncTask reaches FINISHED
            // only after onPostExecute or onCancelled.
            return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
        }
    }
}
