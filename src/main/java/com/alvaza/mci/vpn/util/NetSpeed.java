package com.alvaza.mci.vpn.util;

import android.os.SystemClock;

import com.alvaza.mci.vpn.PrivateVpnService;

/** Traffic rates of PrivateVpnService, worked out from its byte totals between two updates. */
public class NetSpeed {
    private static final NetSpeed instance = new NetSpeed();
    private long lastTx, lastRx, lastTime;
    private long txSpeed, rxSpeed;

    public static NetSpeed getInstance() {
        return instance;
    }

    /**
     * Sets the baseline to zero bytes at now, so the first update counts everything the totals
     * hold as new. Without a reset, lastTime is 0 and the first interval runs from boot.
     */
    public synchronized void reset() {
        lastTx = lastRx = txSpeed = rxSpeed = 0;
        lastTime = SystemClock.elapsedRealtime();
    }

    /** Takes the current totals and sets the bytes per second since the last update. */
    public synchronized void update() {
        long now = SystemClock.elapsedRealtime();
        long tx = PrivateVpnService.getTotalTx();
        long rx = PrivateVpnService.getTotalRx();
        // At least 1 ms, so two updates in the same millisecond do not divide by zero.
        long elapsed = Math.max(now - lastTime, 1);
        // e.g. 500000 more bytes over 2000 ms gives 250000 bytes a second; a total that fell gives
        // 0, not a negative rate.
        txSpeed = Math.max(tx - lastTx, 0) * 1000 / elapsed;
        rxSpeed = Math.max(rx - lastRx, 0) * 1000 / elapsed;
        lastTx = tx;
        lastRx = rx;
        lastTime = now;
    }

    public synchronized long getTxSpeed() {
        return txSpeed;
    }

    public synchronized long getRxSpeed() {
        return rxSpeed;
    }
}
