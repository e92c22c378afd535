/*
 * Sleeps two seconds on whichever thread runs it, then sets the activity's notifyOnConnect flag to
 * true. An interrupted sleep still sets the flag.
 */
package app.ui;

import com.valtavo.MainActivity2;

public final class StartupDelayRunnable implements Runnable {

    public final MainActivity2 activity;

    @Override
    public final void run() {
        try {
            Thread.sleep(2000);
        } catch (Exception e) {

        }
        activity.notifyOnConnect = true;
    }

    public StartupDelayRunnable(final MainActivity2 activity) {
       this.activity = activity;
    }

}
