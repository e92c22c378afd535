/*
 * Fetches an OpenVPN config and starts the tunnel; it makes a blocking HTTP call, so it must run
 * off the main thread. rawConfig holds a URL and a slot index joined by the "_@token2_" marker.
 * The URL is requested with two headers taken from Base64 preference values, and the response body
 * is saved into that slot through VpnConfigStore. The link read from the activity's preferences
 * under "link" plus the index is then passed to OpenVpnApi.startVpn, with the country name and the
 * credentials. Errors other than the request itself are logged and end the attempt.
 */
package app.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.config.VpnConfigStore;

import com.utils.MyApplication;
import com.valtavo.MainActivity2;

import de.blinkt.openvpn.OpenVpnApi;

import java.io.IOException;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class VpnConnectTask implements Runnable {
	public final MainActivity2 activity;
	public final String rawConfig;
	public final String countryCode;
	public final String userName;
	public final String password;

	public VpnConnectTask(MainActivity2 activity, String rawConfig, String countryCode, String userName, String password) {
		this.activity = activity;
		this.rawConfig = rawConfig;
		this.countryCode = countryCode;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public void run() {
		try {
			// If the marker is missing, indexOf returns -1 and substring throws, ending the run in
			// the outer catch.
			int separatorIndex = rawConfig.indexOf("_@token2_");
			String url = rawConfig.substring(0, separatorIndex);
			// The offset 9 is the marker's length, so "host/path_@token2_7" gives url "host/path"
			// and configIndex "7".
			String configIndex = rawConfig.substring(rawConfig.indexOf("_@token2_") + 9);

			String hash;
			String auth;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

			byte[] decodedSrv = Base64.decode(prefs.getString("srv2", "aHR0cHM6Ly9iYWJ1ZGxpdGUuY29t"), Base64.DEFAULT);
			new String(decodedSrv);

			byte[] decodedHash = Base64.decode(prefs.getString("hash2", "d0ZVSWlLTzRGY1BydE1qU2pPTUxodmtBR18vbjRhSUE2SFZRZlp0Nmx6UDlXMENsMFRpaC9fVlBOLmxhdC0vLWNvbS52cG4ubGF0LS8tMjEzMTg4NjExMi0vLTMuOC4zLjkuOC0vLTc2ODc"), Base64.DEFAULT);
			// Each value is stored Base64-encoded in preferences, with a built-in fallback when
			// the key is absent; malformed input makes Base64.decode throw, which ends the run.
			hash = new String(decodedHash);

			byte[] decodedBke2 = Base64.decode(prefs.getString("bke2", "NGQxZGFkNDI3ZGE5ZGIyNmExZDc2YTIwNWQ3NmZlYjQ"), Base64.DEFAULT);
			new String(decodedBke2);

			byte[] decodedAuthHeader = Base64.decode(prefs.getString("mer2", "QmVhcmVyIGV5SmhiR2NpT2lKSVO3KXOKfAcvLF2FVDLSTJGLi4GRIaXVXQ9vySc2UPtclEvnr4nQY4CbSsvCkzuuu8oirKbvKaLXTmflDiUaX4ylYHEDcRhqSVkEofOhI3GQkw2VAAtILWtuWK5TDUIDPZNKIWu1PpBHWL9fnqHWB0nxYOzQTSfnb2lQlnpeNKfuWK6ZZoAQW5zrFvOGeO2tBgRDDGCePaBZLyFmVNCMLP94EvxnaY86CaARyx3FDWyRr04SZvSUMKE2PwLSEJ2GoERUZSGULElGBw6GgyKKCDSlZtJuFZQqMhiSdcv8QwaHHI8mIzDUsQiwHLlAp3arb1xCEKBzRzbVuD9SSKqRQQM3FVSAZE1WVSmAITUTZBRABk9QEnJXUYJZSuwyBEBeJTHEAUMPG1MvRqCJT1tSBU9FMIZTFH5pQNTWrvJ4HnlOUZIPPFXQjLu7PcpgKAVqBM16NxItE5R1bmjxSIpzLzK2oRBvGYuHb6v6AhLNw182nbd0AMh"), Base64.DEFAULT);
			auth = new String(decodedAuthHeader);

			byte[] decodedMet = Base64.decode(prefs.getString("met2", "QUVT"), Base64.DEFAULT);
			new String(decodedMet);

			byte[] decodedBke21 = Base64.decode(prefs.getString("bke21", "NWZlNjg5MmEwNTJjYjY1YmQzZWEwMDU1ODQ0MWJkYmU"), Base64.DEFAULT);
			new String(decodedBke21);

			OkHttpClient client = new OkHttpClient();
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(url);
			requestBuilder.addHeader("vpn-lat", hash);
			requestBuilder.addHeader("Authorization", auth);
			requestBuilder.addHeader("User-Agent", "okhttp/3.12.1");
			Request request = requestBuilder.build();

			Response response;
			try {
				// A network failure leaves response null; reading its body below then fails
				// silently, so an empty config is saved and the connection is still attempted.
				response = client.newCall(request).execute();
			} catch (IOException e) {
				e.printStackTrace();
				response = null;
			}

			String responseBody = "";
			try {
				responseBody = response.body().string();
			} catch (Exception ignored) {}

			// configIndex must be numeric; otherwise parseInt throws and nothing is saved or
			// started.
			new VpnConfigStore(activity).saveServerConfig(
					Integer.parseInt(configIndex),
					responseBody
			);

			String vpnLink = activity.prefs.getString("link" + configIndex, "");
			OpenVpnApi.startVpn(
					MyApplication.mainActivity,
					vpnLink,
					new Locale("", this.countryCode).getDisplayCountry().trim(),
					this.userName,
					this.password
			);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
