/*
 * Polls every five seconds for an active VPN network. Once one is found, or the countdown ends, it
 * sets the power animation and status text to Connected or Disconnected. On a connect it clears
 * the activity's connecting flag and starts StartupDelayTask on a new thread. When the app is in
 * the foreground, it also calls AdConfigDefaults.delay(1000).
 */
package app.ui;

import android.os.CountDownTimer;

import app.config.AdConfigDefaults;
import app.config.PromoHelper;

import com.alvaza.vpn.R;
import com.utils.MyApplication;
import com.valtavo.MainActivity2;

public final class ConnectStateTimer extends CountDownTimer {
	public final MainActivity2 activity;

	public ConnectStateTimer(MainActivity2 activity, long millisInFuture) {
		super(millisInFuture, 5000L);
		this.activity = activity;
	}

	@Override
	public void onFinish() {
		try {
			if (PromoHelper.isVpnNetworkActive(activity)) {
				MainActivity2.powerAnimation.setAnimation("power-button.json");
				MainActivity2.setStatus(activity.getString(R.string.Connected));
				// Cancelling and then setting frame 44 leaves the animation stopped on one fixed
				// frame instead of playing; the disconnected branch does the same.
				MainActivity2.powerAnimation.cancelAnimation();
				MainActivity2.powerAnimation.setFrame(44);
				activity.connecting = false;
				new Thread(new StartupDelayTask(activity)).start();
				if (!MyApplication.isBackground) {
					AdConfigDefaults.delay(1000);
				}
			} else {
				MainActivity2.setStatus(activity.getString(R.string.Disconnected));
				activity.onDisconnected();
				MainActivity2.powerAnimation.setAnimation("power-button2.json");
				MainActivity2.powerAnimation.cancelAnimation();
				MainActivity2.powerAnimation.setFrame(44);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		try {
			if (PromoHelper.isVpnNetworkActive(this.activity)) {
				// onFinish runs early so a detected connection is reported at once; cancel then
				// stops further ticks and the scheduled finish.
				onFinish();
				cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
