package app.config;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;

import com.alvaza.mci.vpn.PrivateVpnService;
import com.utils.MyApplication;
import com.v2ray.ang.service.V2RayVpnService;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/** Checks on the device and its VPN state, and the store links that promotions open. */
public final class PromoHelper {

    /** True while a VPN network is up or one of this app's VPN services runs. */
    public static boolean isVpnRunning(Context context) {
        // Any one suffices: a VPN network of any app counts, as does one of these services running
        // without such a network.
        return isVpnNetworkActive(context)
                || findRunningService(context, V2RayVpnService.class) != null
                || findRunningService(context, de.blinkt.openvpn.core.OpenVPNService.class) != null
                || findRunningService(context, dt.blinkt.openvpn.core.OpenVPNService.class) != null
                || findRunningService(context, PrivateVpnService.class) != null;
    }

    public static boolean isVpnNetworkActive(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Every network of the system is listed, so another app's VPN also makes this true.
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** The running service of that class, or null when it does not run. */
    public static ActivityManager.RunningServiceInfo findRunningService(Context context, Class<?> service) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
                // Matched by full class name, so the two OpenVPNService classes of different
                // packages are told apart.
                if (service.getName().equals(info.service.getClassName())) return info;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * True when the package cannot be looked up, including one hidden by package visibility rules.
     */
    public static boolean isAppMissing(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static String readAsset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read never returns 0 for a non-empty buffer, so the loop ends only at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Opens a link, or the store page of a package name. store names the store app to open it
     * in ("g" or empty: whatever handles the link); with check "1" only when that app is there.
     */
    public static void openStoreLink(Context context, String target, String store, String check) {
        String link = target.contains(":") ? target : "market://details?id=" + target;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With the package set, a store app that is missing makes the start fail, which the catch
        // below handles.
        if (opensInStore(context, store, check)) intent.setPackage(store);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            if (link.startsWith("market://")) {
                // A failure of this start is not caught and reaches the caller.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("market://", "https://play.google.com/store/apps/")))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /** Whether the link goes to the named store app rather than to whatever handles it. */
    private static boolean opensInStore(Context context, String store, String check) {
        // With check "1" a missing store app falls back to whatever handles the link.
        return !store.equals("") && !store.equals("g") && !(check.equals("1") && isAppMissing(context, store));
    }

    /** A notification with the payload's title and content that opens the package's store page. */
    public static void showNotification(Context context, String payload, String pn, String store, String check) throws Exception {
        // An invalid payload throws before anything is shown; a missing title falls back to pn.
        JSONObject json = new JSONObject(payload);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again changes nothing but its name, so this runs on
            // every call.
            nm.createNotificationChannel(new NotificationChannel("promo", "Promotions", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pn));
        if (opensInStore(context, store, check)) open.setPackage(store);
        android.app.Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new android.app.Notification.Builder(context, "promo") : new android.app.Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(json.optString("title", pn))
                .setContentText(json.optString("content", ""))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, pn.hashCode(), open, PendingIntent.FLAG_IMMUTABLE));
        // The same id per package, so a second promotion of that pn replaces the first.
        nm.notify(pn.hashCode(), builder.build());
    }

    /** A dialog with the payload's title and content whose OK button opens the store page. */
    public static void showDialog(Context context, String payload, String pn, String store, String check) throws Exception {
        JSONObject json = new JSONObject(payload);
        // A dialog needs an activity window; any other context is replaced by the current
        // activity.
        Context shown = context instanceof Activity ? context : MyApplication.instance.currentActivity;
        new AlertDialog.Builder(shown)
                .setTitle(json.optString("title", pn))
                .setMessage(json.optString("content", ""))
                .setPositiveButton(json.optString("btnOK", "OK"), (dialog, which) -> openStoreLink(shown, pn, store, check))
                .setNegativeButton(json.optString("btnCancel", "Cancel"), null)
                .show();
    }

    /** The query that tells the server list which app, version and language asks. */
    public static String buildRequestQuery() {
        // e.g. "?pn=com.example.app&v=12&lang=en"; the language is sent unencoded.
        Context context = MyApplication.instance;
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {}
        try {
            return "?pn=" + URLEncoder.encode(context.getPackageName(), "UTF-8") + "&v=" + version
                    + "&lang=" + Locale.getDefault().getLanguage();
        } catch (Exception e) {
            return "";
        }
    }
}
