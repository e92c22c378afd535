/*
 * Counts down 15 seconds in one-second ticks for the activity. When time runs out, or on a tick
 * after AdConfigDefaults.adReady becomes true, it switches the search animation, shows the search
 * layout and sets the found-server text.
 */
package app.ui;

import android.os.CountDownTimer;
import android.view.View;

import app.config.AdConfigDefaults;
import com.alvaza.vpn.R;
import com.valtavo.MidActivity;

public final class SearchCountdownTimer extends CountDownTimer {
    public final MidActivity activity;

    public SearchCountdownTimer(MidActivity midActivity) {
        super(15000, 1000);
        this.activity = midActivity;
    }

    @Override
    public final void onFinish() {
        this.activity.searchAnimation.setAnimation("search2.json");
        this.activity.searchAnimation.playAnimation();
        this.activity.searchLayout.setVisibility(View.VISIBLE);
        this.activity.foundText.setText(this.activity.getString(R.string.found_server));
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Finish early once the flag is set
        if (AdConfigDefaults.adReady) {
            onFinish();
            cancel();
        }
    }
}
