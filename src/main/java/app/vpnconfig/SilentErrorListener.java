package app.vpnconfig;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A failed request moves on to the next config URL, as a bad response does; the chain ends once
 * decryptNextUrl has no URL left to give.
 */
public final class SilentErrorListener implements Response.ErrorListener {
    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        String url = VpnManager.instance.decryptNextUrl();
        if (url != null) VpnManager.instance.requestConfig(url);
    }
}
