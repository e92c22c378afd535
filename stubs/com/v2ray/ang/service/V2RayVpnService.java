// Stand-in for the V2Ray library's V2RayVpnService: the proxy core is not rebuilt, so this
// VpnService only stays started until it is stopped; it builds no tunnel.
package com.v2ray.ang.service;

import android.content.Intent;
import android.net.VpnService;

public class V2RayVpnService extends VpnService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
