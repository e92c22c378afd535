package app.vpnconfig;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Drops network errors, so a failed request neither retries nor reports.
 */
public final class SilentErrorListener implements Response.ErrorListener {
    @Override
    public final void onErrorResponse(VolleyError volleyError) {}
}
