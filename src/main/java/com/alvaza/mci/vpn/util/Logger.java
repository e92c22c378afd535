package com.alvaza.mci.vpn.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** The connection log: each line goes to logcat and is kept in memory for readers. */
public class Logger {
    private static final String TAG = "PrivateVpnLog";
    private static Logger instance;
    private final List<String> lines = new ArrayList<>();

    public static synchronized Logger getInstance(Context context) {
        if (instance == null)
            instance = new Logger();
        return instance;
    }

    public synchronized void log(String line) {
        Log.d(TAG, line);
        lines.add(line);
    }

    public synchronized List<String> getLines() {
        return new ArrayList<>(lines);
    }
}
