package com.alvaza.mci.vpn;

/**
 * The private protocol's connection state as PrivateVpnService reports it: 0 disconnected,
 * 1 connected, 2 connecting.
 */
public class ConnectStatus {
    private static final ConnectStatus instance = new ConnectStatus();
    /**
     * volatile, so a read on any thread sees the latest status set.
     */
    private volatile int status;

    public static ConnectStatus getInstance() {
        return instance;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The server's address that comes with status 1 is not kept: nothing reads it. */
    public void setStatus(int status, String ip, int port) {
        this.status = status;
    }
}
