// Stand-in for the OpenVPN library's dt.blinkt.openvpn.OpenVpnApi: the engine is not rebuilt;
// startVpn hands the config to an OpenVPNThread that tries the config's server for real.
package dt.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;

import dt.blinkt.openvpn.core.OpenVPNThread;

public class OpenVpnApi {
    /** Returns at once; states reach VpnStatus listeners from a background thread. The profile
     *  name and the credentials are not used (no OpenVPN authentication takes place). */
    public static void startVpn(Context context, String config, String name, String user, String pass)
            throws RemoteException {
        new Thread(new OpenVPNThread(context, config), "OpenVPNThread").start();
    }
}
