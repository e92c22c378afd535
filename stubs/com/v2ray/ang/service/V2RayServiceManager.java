// Stand-in for the V2Ray library's V2RayServiceManager: starts the stand-in V2RayVpnService.
package com.v2ray.ang.service;

import android.content.Context;
import android.content.Intent;

public final class V2RayServiceManager {
    public static final V2RayServiceManager INSTANCE = new V2RayServiceManager();

    public final void startV2Ray(Context context) {
        context.startService(new Intent(context, V2RayVpnService.class));
    }
}
