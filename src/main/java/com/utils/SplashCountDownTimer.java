/*
 * Counts down the splash screen over five seconds in one-second ticks, writing the seconds left
 * into the SplashActivity. When the timer ends, it asks the application's ad manager to show an
 * ad. Once that ad flow reports it has finished, it opens MainActivity2, but only if ads are
 * allowed or already initialized.
 */
package com.utils;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import com.valtavo.MainActivity2;

import java.util.concurrent.TimeUnit;

public final class SplashCountDownTimer extends CountDownTimer {
    public final SplashActivity activity;

    public SplashCountDownTimer(SplashActivity activity) {
        super(5000, 1000);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // toSeconds truncates, so the added 1 rounds up: 4500 ms left gives 4 + 1 = 5.
        activity.secondsRemaining = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1;
    }

    @Override
    public void onFinish() {
        activity.secondsRemaining = 0;
        ((MyApplication) activity.getApplication()).adManager.showAdIfAvailable(
                activity, new MyApplication.AdCallback() {
                    @Override
                    public void onFinished() {
                        // If neither condition holds, nothing is started and the splash activity
                        // stays open.
                        if (activity.consentManager.canRequestAds() || activity.adsInitialized) {
                            Context context = activity;
                            Intent intent = new Intent(context, MainActivity2.class);
                            context.startActivity(intent);
                        }
                    }
                }
        );
    }
}
