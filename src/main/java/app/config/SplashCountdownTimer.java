package app.config;

import android.os.CountDownTimer;

import com.utils.MyApplication;
import com.utils.SplashActivity;

public final  class SplashCountdownTimer extends CountDownTimer {

    public final   SplashActivity activity ;
	
    public SplashCountdownTimer(SplashActivity activity) {
        super(10 * 60 * 1000, 1000);
		this.activity=activity;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        if (!MyApplication.holdSplash && activity.loader.isReady()) {
            cancel();
            onFinish();
        }
    }

    @Override
    public final void onFinish() {
        MyApplication.screenHandler.proceed();
    }
}
