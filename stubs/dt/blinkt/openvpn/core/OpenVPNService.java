// Stand-in for the OpenVPN library's dt.blinkt.openvpn.core.OpenVPNService: no tunnel; it is
// started while OpenVPNThread's connection is up and stopped when it ends, so it shows as running.
package dt.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OpenVPNService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
