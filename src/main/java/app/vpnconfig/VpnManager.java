/*
 * Fetches the app's remote configuration and starts the VPN. start publishes the manager and its
 * AppPrefs through static fields and requests config from the first decrypted endpoint. It then
 * picks a protocol from global flags already saved and schedules ServerListLoader one second
 * later. requestConfig posts a form and copies the JSON reply into preferences; a non-success
 * reply, a parse error or a network error asks decryptNextUrl for the next endpoint, which cycles
 * through encryptedUrls until six have been handed out. connect then starts the tunnel service, or
 * OpenVPN with the stored config when no tunnel branch returns.
 */
package app.vpnconfig;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.utils.MyApplication;
import com.utils.vpnd.vpnd_TUNNEL;

import de.blinkt.openvpn.OpenVpnApi;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class VpnManager {
    /**
     * Set by start; SilentErrorListener and ServerListLoader reach the manager and its preferences
     * only through these statics, so start must run first.
     */
    public static VpnManager instance;
    public static AppPrefs prefs;
    /**
     * Base64 ciphertexts that decryptNextUrl turns into request URLs with StringDecryptor; their
     * order is the order in which endpoints are tried.
     */
    public String[] encryptedUrls = {"neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g==", "neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g=="
            , "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg=="
            , "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg=="
            , "neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g=="
            , "neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g=="
            , "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg=="
            , "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg=="
            , "VWPHI/DY/Uz2bSTJRgWE0KhqpjrSN18dCm7SWVuWhU3+Pd26nHU7jRbbrXQ+4HpIs8J3mt6mGY0o5mkwB6HAYR1t+nhmRFTbw0oruFgZ2Ag="};
    /**
     * Default protocol; start, ServerListLoader and connect overwrite it.
     */
    public String vpnType = "xd_sh";
    /**
     * Position of the next entry in encryptedUrls, wrapping to 0 after the last.
     */
    public int urlIndex = 0;
    /**
     * Counts decryptNextUrl calls that passed the limit check; nothing here resets it, so at most
     * six URLs come out per manager.
     */
    public int retryCount = 0;

    /**
     * Posts a form request. On success it copies the response fields into
     * prefs. A bad result, a parse error or a failed request retries with the next URL.
     */
    public final void requestConfig(String url) {
        // A new queue is built and started for every attempt, including each retry.
        RequestQueue newRequestQueue = Volley.newRequestQueue(MyApplication.appContext);
        newRequestQueue.add(new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public final void onResponse(Object response) {

                String body = (String) response;
                try {
                    JSONObject result = new JSONObject(body);
                    // Any other result value moves on to the next URL, the same as a parse error.
                    if (result.getString("result").equals("success")) {
                        // Each apply goes through the shared editor, so it also flushes the puts
                        // queued before it.
                        prefs.editor.putString("server_list", result.getJSONArray("server_list").toString()).apply();
                        // Only the first entry of admob_list is read.
                        JSONObject admobConfig = result.getJSONArray("admob_list").getJSONObject(0);
                        prefs.editor.putString("AppUnitId", admobConfig.getString("AppUnitId")).apply();
                        prefs.editor.putString("InterstitialUnitId", admobConfig.getString("InterstitialUnitId")).apply();
                        prefs.editor.putString("NativeUnitId", admobConfig.getString("NativeUnitId")).apply();
                        prefs.editor.putBoolean("global_enable_xd_tunnel", result.getBoolean("global_enable_xd_tunnel")).apply();
                        prefs.editor.putBoolean("global_enable_xd_sh", result.getBoolean("global_enable_xd_sh")).apply();
                        // VpnType is written only while it is still unset, so a protocol saved
                        // earlier keeps priority over the server's default_protocol.
                        if (prefs.prefs.getString("VpnType", "").equals("")) {
                            prefs.editor.putString("VpnType", result.getString("default_protocol")).apply();
                        }
                        prefs.editor.putBoolean("mXDBlockIPV4", result.getBoolean("mXDBlockIPV4")).apply();
                        prefs.editor.putBoolean("mXDBlockIPV6", result.getBoolean("mXDBlockIPV6")).apply();
                        prefs.editor.putBoolean("CheckPing", result.getBoolean("CheckPing")).apply();
                        prefs.editor.putBoolean("CheckPing_SH", result.getBoolean("CheckPing_SH")).apply();
                        prefs.editor.putBoolean("ShowRate_WhenVpnEnabled", result.getBoolean("ShowRate_WhenVpnEnabled")).apply();
                        prefs.editor.putString("lang_content", result.getJSONObject("lang_content").toString()).apply();
                        prefs.editor.putString("lang_list", String.valueOf(result.getJSONArray("lang_list"))).apply();
                        // On the first successful response Language_chosen becomes true; the value
                        // read on the next line is discarded, but a missing field there still
                        // throws and sends the request to the next URL.
                        if (!prefs.prefs.getBoolean("Language_chosen", false)) {
                            prefs.editor.putBoolean("Language_chosen", true).apply();
                            result.getBoolean("ShowLangList_WhenOpenAppFirstTime");
                        }
                        prefs.editor.putBoolean("ShowIn_Connecting_AdmobInterstitial", admobConfig.getBoolean("ShowIn_Connecting_AdmobInterstitial")).apply();
                        prefs.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", admobConfig.getBoolean("ShowIn_OpenApp_AdmobInterstitial")).apply();
                        prefs.editor.putBoolean("Enable_AdmobOpenApp", admobConfig.getBoolean("Enable_AdmobOpenApp")).apply();
                        prefs.editor.putString("AppOpenUnitId", admobConfig.getString("AppOpenUnitId")).apply();
                        prefs.editor.putBoolean("show_custom_ads", result.getBoolean("show_custom_ads")).apply();
                        prefs.editor.putString("CustomAds_full_url", result.getString("CustomAds_full_url")).apply();
                        prefs.editor.putString("CustomAds_full_img", result.getString("CustomAds_full_img")).apply();
                        prefs.editor.putString("CustomAds_full_id", result.getString("CustomAds_full_id")).apply();
                        prefs.editor.putString("notification", result.getString("notification")).apply();
                        prefs.editor.putBoolean("ShowAds_WhenVpnDisabled", result.getBoolean("ShowAds_WhenVpnDisabled")).apply();
                        prefs.editor.putBoolean("show_custom_ads_native", result.getBoolean("show_custom_ads_native")).apply();
                        prefs.editor.putString("CustomAds_native_img", result.getString("CustomAds_native_img")).apply();
                        prefs.editor.putString("share_content", result.getString("share_content")).apply();
                        prefs.editor.putString("share_url", result.getString("share_url")).apply();
                        prefs.editor.putString("support_url", result.getString("support_url")).apply();
                        // The literal "empty" means no message; otherwise last_open_message
                        // changes only when the text differs from the stored one.
                        if (!result.getString("open_message").equals("empty")) {
                            if (!prefs.prefs.getString("last_open_message", "").equals(result.getString("open_message"))) {
                                prefs.editor.putString("last_open_message", result.getString("open_message")).apply();
                            }
                        }
                    } else {
                        requestConfig(decryptNextUrl());
                    }
                } catch (Exception e) {
                    // A missing or mistyped field throws part way through; fields stored before it
                    // remain, and the next URL is requested.
                    requestConfig(decryptNextUrl());
                }
            }
        }, new SilentErrorListener()) {
            @Override
            public final Map<String, String> getParams() {
                // Sent as the network field in the form "type:extraInfo", or the literal "null"
                // when there is no active network, because getActiveNetworkInfo then returns null
                // and the dereference throws.
                String networkDetails;
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    networkDetails = activeNetworkInfo.getType() + ":" + activeNetworkInfo.getExtraInfo();
                } catch (Exception e) {
                    networkDetails = "null";
                }
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("command", "initialize");
                hashMap.put("lang", prefs.prefs.getString("lang", "en"));
                hashMap.put("package", new String(Base64.decode("ZnJlZS54ZC52cG4", Base64.DEFAULT)));
                hashMap.put("version", String.valueOf(7));
                hashMap.put("network", networkDetails);
                // The device's ANDROID_ID is sent as the username.
                hashMap.put("username", Settings.Secure.getString(MyApplication.mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
                return hashMap;
            }

            @Override
            public final Map<String, String> getHeaders() {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("Content-Type", "application/x-www-form-urlencoded");
                return hashMap;
            }
        });
        newRequestQueue.start();
    }

    public final String decryptNextUrl() {
        // After six URLs have been handed out it returns null, which ends the retry chain in
        // SilentErrorListener.
        if (this.retryCount >= 6) {
            return null;
        }
        this.retryCount++;
        // A fresh decryptor with a 16-byte IV is built on each call.
        StringDecryptor decryptor = StringDecryptor.create(new byte[16]);
        String encryptedUrl = this.encryptedUrls[this.urlIndex];
        // create returns null when SHA1PRNG is missing; this throws NullPointerException outside
        // the try, so that case reaches the caller.
        Objects.requireNonNull(decryptor);
        String url = null;
        try {
            url = decryptor.decrypt(encryptedUrl);
        } catch (Exception e) {
            // A decryption failure returns null but still uses up a retry and advances the index.
            e.printStackTrace();
        }
        // Wraps round, so with nine entries index 8 is followed by 0.
        this.urlIndex = this.urlIndex < this.encryptedUrls.length - 1 ? this.urlIndex + 1 : 0;
        return url;
    }

    public final void start() {
        instance = this;
        prefs = new AppPrefs(MyApplication.appContext);
        // The request is asynchronous, so the checks below read flags stored by an earlier run's
        // response, or false when none exist yet.
        requestConfig(decryptNextUrl());
        // Only tunnel enabled picks xd_tunnel, only sh enabled picks xd_sh, and neither picks
        // openvpn; with both enabled vpnType keeps its current value and VpnType is left as
        // stored.
        if (!prefs.prefs.getBoolean("global_enable_xd_sh", false) && prefs.prefs.getBoolean("global_enable_xd_tunnel", false)) {
            this.vpnType = "xd_tunnel";
            prefs.editor.putString("VpnType", "xd_tunnel").apply();
        }
        if (prefs.prefs.getBoolean("global_enable_xd_sh", false) && !prefs.prefs.getBoolean("global_enable_xd_tunnel", false)) {
            this.vpnType = "xd_sh";
            prefs.editor.putString("VpnType", "xd_sh").apply();
        }
        if (!prefs.prefs.getBoolean("global_enable_xd_sh", false) && !prefs.prefs.getBoolean("global_enable_xd_tunnel", false)) {
            this.vpnType = "openvpn";
            prefs.editor.putString("VpnType", "openvpn").apply();
        }
        if (prefs.prefs.getBoolean("global_enable_xd_sh", false)) {
            prefs.prefs.getBoolean("global_enable_xd_tunnel", false);
        }
        // Handler() binds to the calling thread's looper, so start must run on a thread that has
        // one.
        new Handler().postDelayed(new ServerListLoader(this), 1000L);
    }

    public final void connect() {
        // These lines fix the type to xd_tunnel and synchronously commit both global flags as
        // true, so the xd_tunnel branch below is the one that starts the service.
        this.vpnType = "xd_tunnel";
        prefs.editor.putBoolean("global_enable_xd_sh", true).commit();
        prefs.editor.putBoolean("global_enable_xd_tunnel", true).commit();
        if (this.vpnType.equals("xd_sh")) {
            if (prefs.prefs.getBoolean("global_enable_xd_sh", true)) {
                Intent intent = new Intent(MyApplication.mainActivity, vpnd_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_sh");
                MyApplication.mainActivity.startService(intent);
                return;
            }
        } else if (this.vpnType.equals("xd_tunnel") && prefs.prefs.getBoolean("global_enable_xd_tunnel", true)) {
            Intent intent = new Intent(MyApplication.mainActivity, vpnd_TUNNEL.class);
            intent.putExtra("action", "start");
            intent.putExtra("type", "xd_tunnel");
            MyApplication.mainActivity.startService(intent);
            return;
        }
        // Reached only when the branch for the chosen type did not return.
        startOpenVpn();
    }

    public final void startOpenVpn() {
        // Reads the single config key from the "pref" file, not the numbered keys ServerListLoader
        // writes to the default preferences; OpenVpnApi gets the country code us and empty
        // credentials, and a RemoteException is caught and ignored.
        String config = prefs.prefs.getString("config", "");
        try {
            OpenVpnApi.startVpn(MyApplication.mainActivity, config, "us", "", "");
        } catch (RemoteException e) {
        }
    }
}
