package app.config;

import android.os.CountDownTimer;

import com.utils.MyApplication;

public final  class ExitCountdownTimer extends CountDownTimer {

    public ExitCountdownTimer() {
        super(5000, 1000);
    }

    @Override
    public final void onTick(long millisUntilFinished) {}

    @Override
    public final void onFinish() {
        MyApplication.screenHandler.proceed();
    }
}
