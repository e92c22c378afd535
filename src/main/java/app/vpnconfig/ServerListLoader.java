/*
 * Copies the server list saved in the "pref" file into the default shared preferences as numbered
 * keys, decoding the config, tunnel and sh fields on the way. VpnManager.start posts it one second
 * later, so it reads whatever list an earlier successful config response stored. It forces the
 * manager's VPN type to xd_tunnel and sets ServerRefreshTask.cancelled when done, whether copying
 * succeeds or throws.
 */
package app.vpnconfig;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.ui.ServerRefreshTask;

import com.utils.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerListLoader implements Runnable {
    public final VpnManager manager;

    public ServerListLoader(VpnManager vpnManager) {
        this.manager = vpnManager;
    }

    @Override
    public final void run() {
        try {
            manager.vpnType = "xd_tunnel";
            // An empty default makes the JSONArray constructor throw, so with no saved list the
            // catch block runs and nothing is written.
            String serverList = VpnManager.prefs.prefs.getString("server_list", "");
            JSONArray jsonArray = new JSONArray(serverList);
            int i = 0;
            int count = 0;
            // Runs once per array entry, but each pass picks an entry at random, so one server can
            // be stored under several numbers and another not at all.
            while (i < jsonArray.length()) {
                int length = jsonArray.length();
                // each pass stores a randomly picked server
                JSONObject server = jsonArray.getJSONObject(VpnManager.prefs.random.nextInt(length));
                // encoded values are stored reversed, and decode to a reversed value
                String config = server.getString("config");
                String decodedConfig = new StringBuffer(ConfigDecoder.decode(new StringBuffer(config).reverse().toString())).reverse().toString();
                String ip = server.getString("ip");
                String tunnel = server.getString("xd_tunnel");
                String decodedTunnel = new StringBuffer(ConfigDecoder.decode(new StringBuffer(tunnel).reverse().toString())).reverse().toString();
                String sh = server.getString("xd_sh");
                String decodedSh = new StringBuffer(ConfigDecoder.decode(new StringBuffer(sh).reverse().toString())).reverse().toString();
                boolean enableTunnel = server.getBoolean("enable_xd_tunnel");
                boolean enableSh = server.getBoolean("enable_xd_sh");
                // Keys are numbered from 1, so a three-entry list writes config1 to config3.
                i++;
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                // Each value is committed on its own synchronous edit; if a later entry lacks a
                // field, the entries already written stay and config_count is not updated.
                defaultSharedPreferences.edit().putString("config" + i, decodedConfig).commit();
                defaultSharedPreferences.edit().putString("ip" + i, ip).commit();
                defaultSharedPreferences.edit().putString("xd_tunnel" + i, decodedTunnel).commit();
                defaultSharedPreferences.edit().putString("xd_sh" + i, decodedSh).commit();
                defaultSharedPreferences.edit().putBoolean("enable_xd_tunnel" + i, enableTunnel).commit();
                defaultSharedPreferences.edit().putBoolean("enable_xd_sh" + i, enableSh).commit();
                count = i;
            }
            // Stores one more than the highest index, so three servers give config_count 4 and an
            // empty array gives 1.
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putInt("config_count", count + 1).commit();
            ServerRefreshTask.cancelled = true;
        } catch (Exception e) {
            ServerRefreshTask.cancelled = true;
        }
    }
}
