/*
 * Blocks its thread for two seconds and then sets the activity's connecting flag; an interrupted
 * sleep just ends the wait early.
 */
package app.ui;

import com.valtavo.MainActivity2;

public final class StartupDelayTask implements Runnable {
    public final MainActivity2 activity;

    public StartupDelayTask(MainActivity2 mainActivity2) {
        this.activity = mainActivity2;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(2000);
        } catch (Exception e) {
        }
        this.activity.connecting = true;
    }
}
