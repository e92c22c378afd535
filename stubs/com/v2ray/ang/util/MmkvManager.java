// Stand-in for the V2Ray library's MmkvManager: a process-wide in-memory server store with one
// selected (current) server, instead of the library's persistent storage.
package com.v2ray.ang.util;

import java.util.ArrayList;
import java.util.List;

public final class MmkvManager {
    public static final MmkvManager INSTANCE = new MmkvManager();

    /** One stored server: its config text (share link or JSON) and the address taken from it. */
    public static final class Server {
        public final String config;
        public final String host;
        public final int port;

        public Server(String config, String host, int port) {
            this.config = config;
            this.host = host;
            this.port = port;
        }
    }

    private final List<Server> servers = new ArrayList<>();
    private Server selected;

    public final synchronized void removeAllServer() {
        servers.clear();
        selected = null;
    }

    public final synchronized Server addServer(String config, String host, int port) {
        Server server = new Server(config, host, port);
        servers.add(server);
        return server;
    }

    public final synchronized List<Server> getServers() {
        return new ArrayList<>(servers);
    }

    public final synchronized void selectServer(Server server) {
        selected = server;
    }

    public final synchronized Server getSelectedServer() {
        return selected;
    }
}
