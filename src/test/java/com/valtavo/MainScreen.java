package com.valtavo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.config.AdConfigDefaults;
import app.config.CancelListener;
import app.config.MarketLaunchListener;
import app.config.PromoHelper;
import app.config.UpdateDismissListener;
import app.ui.AdCountDownTimer;
import app.ui.ImageListAdapter;
import app.ui.PermissionRequestListener;
import app.ui.ProtocolSelectListener;
import app.ui.StartupDelayTask;

import com.alvaza.vpn.R;
import com.utils.MyApplication;

import hotchemi.android.rate.AppRate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the main screen behind its package-name check: the activity is built without create(),
 * then the steps that onCreate runs after the check run in the same order.
 */
public final class MainScreen {
    public static MainActivity2 open() {
        // create() is never called, so onCreate and its package-name check never run. The steps
        // below take its place in the same order.
        ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class);
        MainActivity2 a = controller.get();
        // Other tests read the activity back through this static; StartTest removes its state
        // listener by way of it.
        MyApplication.mainActivity = a;
        // The content view must come before any findViewById, or every lookup below returns null.
        a.setContentView(R.layout.activity_main2);
        a.prefs = PreferenceManager.getDefaultSharedPreferences(a);
        a.adContainer = a.findViewById(R.id.FrameLayoutAd);
        MainActivity2.powerAnimation = a.findViewById(R.id.lottie);
        MainActivity2.statusText = a.findViewById(R.id.TextView4);
        // While the VPN runs, a click shows the disconnected state. Otherwise the click asks for
        // VPN consent when prepare returns an intent, or connects at once when consent is already
        // granted.
        MainActivity2.powerAnimation.setOnClickListener(v -> {
            if (PromoHelper.isVpnRunning(a)) {
                MainActivity2.powerAnimation.setAnimation("power-button2.json");
                MainActivity2.setStatus(a.getString(R.string.Disconnected));
                AdConfigDefaults.showAd(200);
                MainActivity2.powerAnimation.cancelAnimation();
                MainActivity2.powerAnimation.setFrame(44);
            } else {
                MainActivity2.setStatus("");
                MainActivity2.powerAnimation.setAnimation("power-button.json");
                MainActivity2.powerAnimation.setFrame(44);
                Intent prepare = VpnService.prepare(a);
                if (prepare != null) a.startActivityForResult(prepare, 1);
                else a.connectVpn();
                MainActivity2.powerAnimation.playAnimation();
            }
        });
        // This is a 15000 ms countdown; PushBannerTest idles 16 s to get past it.
        new AdCountDownTimer(a, 15000).start();
        AppRate.with(a).setInstallDays(0).setLaunchTimes(10).setRemindInterval(4).setShowLaterButton(true).monitor();
        AppRate.showRateDialogIfMeetsConditions(a);
        boolean running = PromoHelper.isVpnRunning(a);
        MainActivity2.powerAnimation.setAnimation(running ? "power-button.json" : "power-button2.json");
        MainActivity2.powerAnimation.setFrame(44);
        MainActivity2.setStatus(a.getString(running ? R.string.Connected : R.string.Disconnected));
        showUpdateDialog(a);
        // 0 is PackageManager.PERMISSION_GRANTED, so the prompt shows only on API 33 and up while
        // notifications are not allowed.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS) != 0) {
            new AlertDialog.Builder(a).setTitle(a.getString(R.string.app_name) + " version " + versionName(a))
                    .setMessage("Notification is required to make the vpn stable.Please allow the permission.")
                    .setCancelable(true).setPositiveButton("OK", new PermissionRequestListener(a)).create().show();
        }
        a.connecting = false;
        new Thread(new StartupDelayTask(a)).start();
        a.countrySpinner = a.findViewById(R.id.Spinner1);
        a.countrySpinner.setAdapter(new ImageListAdapter(a.getApplicationContext(), a.flagIcons, a.countryNames, a.protocolNames));
        // The protocol type is used as the spinner position, so it must be below the adapter's
        // count.
        a.countrySpinner.setSelection(MyApplication.getProtocolType());
        a.countrySpinner.setOnItemSelectedListener(new ProtocolSelectListener(a));
        a.updateLayout();
        return a;
    }

    private static String versionName(MainActivity2 a) {
        try {
            return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // When the package info cannot be read, the dialog title shows "1.0".
            return "1.0";
        }
    }

    private static void showUpdateDialog(MainActivity2 a) {
        SharedPreferences pref = a.prefs;
        String v = pref.getString("V_", "0").trim();
        int force = pref.getInt("V_force", 0);
        int again = pref.getInt("V_again", 0);
        int version = 0;
        try {
            // This stays 0 when the package info cannot be read, so any numeric V_ above 0 then
            // counts as an update.
            version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        boolean hasUpdate;
        try {
            // A V_ starting with "p_" always counts. Otherwise it must parse as an int above
            // versionCode, such as "7" against 5. An empty or non-numeric value, or the default
            // "0", never counts.
            hasUpdate = v.startsWith("p_") || Integer.parseInt(v) > version;
        } catch (Exception e) {
            hasUpdate = false;
        }
        // When again is 1 the dialog shows only while showupdate is true. Any other value shows it
        // every time.
        if (hasUpdate && (again != 1 || pref.getBoolean("showupdate", true))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(a).setTitle(a.getString(R.string.strUpdate))
                    .setMessage(a.getString(R.string.strNewUpdate)).setCancelable(force == 0);
            if (force == 0) builder.setNegativeButton(a.getString(R.string.strCancel), new CancelListener());
            if (again == 1) builder.setNeutralButton(a.getString(R.string.strShowAgain), new UpdateDismissListener(pref));
            builder.setPositiveButton(a.getString(R.string.strUpdate),
                    new MarketLaunchListener(a, v, pref.getString("V_pn_", "g").trim(), pref.getString("V_pn_check", "0")));
            builder.create().show();
        }
    }
}
