package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches normal mode's OpenVPN server list from the address the remote settings carry ("srv2"),
 * sent with the same headers as VpnConnectTask. The reply is a JSON array with one object a
 * server; server i is stored as hoast (its config text, or a "_@token3_" host), user, pass, flag
 * and city + i, which startOpenVpn, CountryActivity and the main screen read.
 */
public final class ServerListLoader {
    public final Context context;

    public ServerListLoader(Context context) {
        this.context = context;
    }

    /** Returns how many servers it stored; a failed fetch stores none, as the other fetchers do. */
    public final int fetchServerList() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Each preference value is Base64; the literal default applies only when the key is unset.
            String srv = new String(Base64.decode(prefs.getString("srv2", "aHR0cHM6Ly9iYWJ1ZGxpdGUuY29t"), Base64.DEFAULT));
            String hash = new String(Base64.decode(prefs.getString("hash2", "d0ZVSWlLTzRGY1BydE1qU2pPTUxodmtBR18vbjRhSUE2SFZRZlp0Nmx6UDlXMENsMFRpaC9fVlBOLmxhdC0vLWNvbS52cG4ubGF0LS8tMjEzMTg4NjExMi0vLTMuOC4zLjkuOC0vLTc2ODc"), Base64.DEFAULT));
            String auth = new String(Base64.decode(prefs.getString("mer2", "QmVhcmVyIGV5SmhiR2NpT2lKSVI8VXEBeHjbBU3HZNIECQQYk1CBKoXHUU6mlBc0NWnpoQsts2oDN1SzScnCqjtqq2bazYbbXzFDEuxrTyUlP8xyMHHBuMgsLPsWopBiU5DPtp5NMOtNGXwkRS0EYOOKJYFNLJy3TvMSSD4hyxTJH5teGLrRKOruw7pLixyuRTyuJM0SLcUQM9iuIiFFjH3lYpIOYGIbGdGHAlZiDYOBOY43FtveyL23BqUSli4HPDyGy96JHgEJPML2SmFEPH9YuKLCFBOONBrOZg6KwlUIPFGhEwLxFRKsFqeEuvq4LnmHYE0oLjCQjDhpTBiHf9cpf0aKUFDmJakOlL1ELYvYYWS7JMJTIS5CXRwGLALCRHPMZv9XFiPSYRVYUqtpBXOhOBXRAKOHH3TsViXVA2fAOE6FKDTEAW2lDCSIinV7RmsUHGTQEQCCnAx9QvjuMRMfMU03XvOpK2L7nqftLTpeQmZ8lTCiDDrCv0a1OfRMp503thx7FXh"), Base64.DEFAULT));
            // The headers take the decoded values as they are; OkHttp rejects one that contains a
            // newline, and the catch then returns 0.
            Request request = new Request.Builder().url(srv.trim()).addHeader("vpn-lat", hash)
                    .addHeader("Authorization", auth).addHeader("User-Agent", "okhttp/3.12.1").build();
            // Only the connect wait is shortened; reads keep OkHttp's default timeout.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                return 0;
            }
            // The body must be a JSON array; an object or plain text throws and returns 0.
            JSONArray servers = new JSONArray(response.body().string());
            // One commit after the whole list is read, so a bad entry leaves nothing stored.
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                // config and flag are required: a server without either throws before the commit,
                // so nothing is stored. user, pass and city default to empty.
                editor.putString("hoast" + i, server.getString("config")).putString("user" + i, server.optString("user"))
                        .putString("pass" + i, server.optString("pass")).putString("flag" + i, server.getString("flag"))
                        .putString("city" + i, server.optString("city"));
            }
            // Slots past the new length keep the values of a longer earlier list; the returned
            // count tells how many are current.
            editor.commit();
            // An empty array commits nothing and returns 0, the same as a failure.
            return servers.length();
        } catch (Exception e) {
            return 0;
        }
    }
}
