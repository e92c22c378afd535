package com.alvaza.mci.vpn.util;

import android.content.Context;
import android.util.Log;

/** The connection log: each line goes to logcat. */
public class Logger {
    private static final String TAG = "PrivateVpnLog";
    private static Logger instance;

    /**
     * The context is not used; one logger serves every caller.
     */
    public static synchronized Logger getInstance(Context context) {
        if (instance == null)
            instance = new Logger();
        return instance;
    }

    public synchronized void log(String line) {
        // Debug level under PrivateVpnLog; nothing is kept in the app.
        Log.d(TAG, line);
    }
}
