// Stand-in for the V2Ray library's AngConfigManager: imports share links (one a line) into the
// stand-in server store, taking each server's host and port from its link.
package com.v2ray.ang.util;

import android.util.Base64;

import org.json.JSONObject;

public final class AngConfigManager {
    public static final AngConfigManager INSTANCE = new AngConfigManager();

    /** Stores every share link of text as a server and selects the first; returns the count. */
    public final int importBatchConfig(String text, String subId, boolean append) {
        // subId is not kept, unlike the library, which tags imported servers with it.
        if (!append) {
            MmkvManager.INSTANCE.removeAllServer();
        }
        int count = 0;
        for (String line : text.split("\\r?\\n")) {
            String link = line.trim();
            int sep = link.indexOf("://");
            if (sep <= 0) {
                continue;
            }
            String host = null;
            int port = -1;
            String rest = link.substring(sep + 3);
            try {
                if (link.substring(0, sep).equalsIgnoreCase("vmess")) {
                    // vmess://<Base64 JSON> with the address in "add" and "port"
                    JSONObject json = new JSONObject(new String(Base64.decode(rest, Base64.DEFAULT), "UTF-8"));
                    host = json.getString("add");
                    port = Integer.parseInt(json.get("port").toString().trim());
                } else {
                    // scheme://user@host:port/?params#name
                    rest = rest.split("[#?/]", 2)[0];
                    rest = rest.substring(rest.lastIndexOf('@') + 1);
                    int colon = rest.lastIndexOf(':');
                    host = rest.substring(0, colon).replace("[", "").replace("]", "");
                    port = Integer.parseInt(rest.substring(colon + 1));
                }
            } catch (Exception e) {
                // no address could be read: the server is kept without one
            }
            MmkvManager.Server server = MmkvManager.INSTANCE.addServer(link, host, port);
            if (count++ == 0) {
                MmkvManager.INSTANCE.selectServer(server);
            }
        }
        return count;
    }
}
