package app.ui;

import android.content.Intent;
import android.os.Handler;

import com.alvaza.vpn.R;
import com.valtavo.MainActivity2;
import com.valtavo.MidActivity;

/**
 * Runnable for the connect button. A connect delay of -1 or a set disconnected flag takes the retry
 * path. Otherwise MidActivity opens now and the connected state is shown two seconds later.
 */
public final class ConnectAnimationRunnable implements Runnable {
    public final MainActivity2 activity;
    public final long connectDelay;

    public ConnectAnimationRunnable(MainActivity2 mainActivity2, long connectDelay) {
        this.activity = mainActivity2;
        this.connectDelay = connectDelay;
    }

    @Override
    public final void run() {
        Handler handler;
        Runnable runnable;
        long delayMillis;
        if (this.connectDelay == -1 || this.activity.disconnected) {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public final void run() {
                    if (!activity.disconnected) {
                        // Move on to the next server when more than a second has passed since the last attempt
                        if ((System.currentTimeMillis() - activity.lastClickTime) / 1000.0d > 1.0d) {
                            // The pre-increment means the next server is tried, not the current
                            // one again.
                            activity.connectServer(++activity.serverIndex);
                        }
                        activity.lastClickTime = System.currentTimeMillis();
                    }
                }
            };
            delayMillis = 1500;
        } else {
            this.activity.startActivity(new Intent(this.activity, MidActivity.class));
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public final void run() {
                    MainActivity2.powerAnimation.setAnimation("power-button.json");
                    MainActivity2.statusText.setText(R.string.Connected);
                    MainActivity2.powerAnimation.cancelAnimation();
                    MainActivity2.powerAnimation.setFrame(44);
                    // Once this is set, a later run takes the first branch, whose delayed task
                    // then does nothing because it checks the same flag.
                    activity.disconnected = true;
                }
            };
            delayMillis = 2000L;
        }
        // Each Handler binds to the calling thread's Looper, so run() must be called on a Looper
        // thread.
        handler.postDelayed(runnable, delayMillis);
    }
}
