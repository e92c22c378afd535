package app.config;

import android.os.AsyncTask;

import com.utils.MyApplication;
import com.valtavo.MainActivity2;

import dt.blinkt.openvpn.OpenVpnApi;
import dt.blinkt.openvpn.core.TunnelSSL;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Protocol type 4: TunnelSSL relays local port 9050 over TLS to the server that the selected
 * entry's config names, and the dt.blinkt OpenVPN then connects through that local end.
 */
public final class StunnelStartTask extends AsyncTask<String, Integer, String> {
    public final MainActivity2 activity;

    public StunnelStartTask(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final String doInBackground(String... params) {
        try {
            int selected = MyApplication.getSelected();
            String config = activity.prefs.getString("hoast" + selected, "").trim();
            // Takes the first "remote host port" line; a config without one starts nothing.
            Matcher remote = Pattern.compile("(?m)^remote\\s+(\\S+)\\s+(\\d+)").matcher(config);
            if (!remote.find()) return "";
            // The tunnel thread is not kept, so nothing here stops it; a port too large for an int
            // throws before it starts.
            new Thread(new TunnelSSL(remote.group(1), Integer.parseInt(remote.group(2)))).start();
            // gives the tunnel time to bind its local port
            Thread.sleep(1000);
            String local = config.replace(remote.group(0), "remote " + InetAddress.getLocalHost().getHostAddress() + " 9050")
                    .replace("proto udp", "proto tcp");
            OpenVpnApi.startVpn(activity, local, activity.prefs.getString("flag" + selected, ""),
                    activity.prefs.getString("user" + selected, ""), activity.prefs.getString("pass" + selected, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always empty; failures show only in the log.
        return "";
    }
}
