// Stand-in for the V2Ray library's Utils: stops the stand-in V2RayVpnService.
package com.v2ray.ang.util;

import android.content.Context;
import android.content.Intent;

import com.v2ray.ang.service.V2RayVpnService;

public final class Utils {
    public static final Utils INSTANCE = new Utils();

    public final void stopVService(Context context) {
        context.stopService(new Intent(context, V2RayVpnService.class));
    }
}
