/*
 * A five-second splash countdown with one-second ticks that publishes the whole seconds left to
 * SplashActivity. On finish it asks the app-open ad manager to show an ad, then starts
 * SplashCountdownTimer unless the activity has stopped.
 */
package com.utils;

import android.os.CountDownTimer;

import app.config.SplashCountdownTimer;

import java.util.concurrent.TimeUnit;

public final class SplashCountdown extends CountDownTimer {

    public final SplashActivity activity;
    public SplashCountdown(SplashActivity activity) {
        super(5000L, 1000L);
        this.activity = activity;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // toSeconds truncates, so adding 1 rounds up: 4500 ms left gives 4 + 1 = 5.
        activity.secondsRemaining = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1;
    }

    @Override
    public final void onFinish() {
        activity.secondsRemaining = 0L;
        MyApplication application = (MyApplication) activity.getApplication();
        application.appOpenAdManager.showAd(activity, new SplashFinishCallback());
        if (!activity.stopped) {
            new SplashCountdownTimer(activity).start();
        }
    }
}
