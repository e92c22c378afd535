// Stand-in for the V2Ray library's MessageUtil: of the messages to the service only "stop" (4)
// has an effect here; the stand-in service takes no other commands.
package com.v2ray.ang.util;

import android.content.Context;

public final class MessageUtil {
    public static final MessageUtil INSTANCE = new MessageUtil();
    private static final int MSG_STATE_STOP = 4;

    public final void sendMsg2Service(Context context, int what, String content) {
        if (what == MSG_STATE_STOP) {
            Utils.INSTANCE.stopVService(context);
        }
    }
}
