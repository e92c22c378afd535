package com.alvaza.mci.vpn;

/**
 * The private protocol's connection state as PrivateVpnService reports it: 0 disconnected,
 * 1 connected (with the server's address), 2 connecting.
 */
public class ConnectStatus {
    private static final ConnectStatus instance = new ConnectStatus();
    private volatile int status;
    private volatile String ip;
    private volatile int port;

    public static ConnectStatus getInstance() {
        return instance;
    }

    public int getStatus() {
        return status;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public void setStatus(int status) {
        setStatus(status, null, 0);
    }

    public void setStatus(int status, String ip, int port) {
        this.ip = ip;
        this.port = port;
        this.status = status;
    }
}
