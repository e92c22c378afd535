package com.valtavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.config.AdConfigDefaults;

import com.alvaza.vpn.R;
import com.v2ray.ang.service.V2RayVpnService;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test builds MainActivity2 through MainScreen.open() after writing the default preferences
 * it needs; commit() is used so the writes land before the screen reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private static final String NOTIFY = "Notification is required to make the vpn stable.Please allow the permission.";
    private static final String UPDATE = "A new version is available.";
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.alvaza.vpn";

    /**
     * Robolectric gives every test a fresh Application and preferences but keeps static fields, so
     * the static state the screen touches is cleared here.
     */
    @Before
    public void reset() throws Exception {
        // Tests start with no stored interstitial.
        AdConfigDefaults.interstitialAd = null;
        // Both VpnStatus classes hold a static listener list and a last state; otherwise listeners
        // from an earlier test's screen would still receive updates.
        for (Class<?> c : new Class<?>[] {de.blinkt.openvpn.core.VpnStatus.class, dt.blinkt.openvpn.core.VpnStatus.class}) {
            ((List<?>) field(c, "listeners").get(null)).clear();
            field(c, "lastState").set(null, null);
        }
        // Cleared so no AppRate instance from an earlier test carries over into the launch count
        // checks.
        field(AppRate.class, "singleton").set(null, null);
        // Granted by default so the notification dialog stays hidden; only the permission test
        // denies it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * getDeclaredField finds only fields declared on c itself, and throws NoSuchFieldException if
     * the name is gone.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void highFiltered(int type) {
        prefs.edit().putBoolean("isHighFiltered", true).putInt("protocolType", type).commit();
    }

    /**
     * Replaces the whole running-service list, so only V2RayVpnService appears to run.
     */
    private void v2rayRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, V2RayVpnService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /**
     * getNextStoppedService consumes one stop per call and gives null when none is left, so each
     * check matches exactly one stop.
     */
    private void assertV2rayStopped() {
        assertEquals(V2RayVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * statusText is static, so it holds whichever screen set it last.
     */
    private static String status() {
        return MainActivity2.statusText.getText().toString();
    }

    private static int visibility(MainActivity2 a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Idles first because dialogs may be shown by posted tasks. Returns the first still-showing
     * dialog that has a TextView whose full text equals text, or null.
     */
    private static Dialog shown(String text) {
        idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && has(d.getWindow().getDecorView(), text)) return d;
        }
        return null;
    }

    /**
     * Depth-first over the view tree. The match is exact, not a substring.
     */
    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Idles after the click so the button's posted work has run before the asserts.
     */
    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /**
     * Returns null when the item starts nothing; each call consumes one started intent.
     */
    private Intent menu(MainActivity2 a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void normalModeShowsSelectedCountryAndRowOpensChooser() {
        prefs.edit().putInt("selected", 1).putString("flag1", "us").commit();
        MainActivity2 a = MainScreen.open();
        assertEquals("Disconnected", status());
        assertEquals(View.GONE, visibility(a, R.id.Spinner1));
        assertEquals(View.GONE, visibility(a, R.id.ImageViewLoc));
        // Selected index 1 with flag1 "us" shows the us drawable and "United States".
        assertEquals(R.drawable.us, shadowOf(((ImageView) a.findViewById(R.id.iv_flag)).getDrawable()).getCreatedFromResId());
        assertEquals("United States", ((TextView) a.findViewById(R.id.tv_country_name)).getText().toString());
        a.findViewById(R.id.ll_Choose_country).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Request code 400 is what onActivityResult is later called with.
        assertEquals(400, r.requestCode);
        assertEquals(CountryActivity.class.getName(), r.intent.getComponent().getClassName());
    }

    @Test
    public void highFilteredFirstRunShowsBothGuidesOnce() {
        highFiltered(1);
        MainActivity2 a = MainScreen.open();
        // With protocolType 1 the spinner lists 5 entries and selects position 1.
        assertEquals(5, a.countrySpinner.getAdapter().getCount());
        assertEquals(1, a.countrySpinner.getSelectedItemPosition());
        assertEquals(View.VISIBLE, visibility(a, R.id.Spinner1));
        assertEquals(View.VISIBLE, visibility(a, R.id.ImageViewLoc));
        assertEquals(View.GONE, visibility(a, R.id.iv_flag));
        // The Servers guide appears only after the Protocols guide is dismissed.
        shown("Protocols").dismiss();
        assertNotNull(shown("Servers"));
        prefs.edit().putInt("protocolType", 2).commit();
        // The second screen shares the first one's preferences, so neither guide shows again;
        // protocol 2 also hides the location button.
        MainActivity2 b = MainScreen.open();
        assertEquals(View.GONE, visibility(b, R.id.ImageViewLoc));
        assertNull(shown("Protocols"));
    }

    @Test
    public void forcedUpdateCannotBeCancelledAndShowAgainSilencesIt() {
        prefs.edit().putString("V_", "5").putInt("V_force", 1).putInt("V_again", 1).commit();
        MainScreen.open();
        AlertDialog d = (AlertDialog) shown(UPDATE);
        // V_force 1 makes the dialog non-cancelable and hides the negative button.
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The neutral button writes showupdate false.
        click(d, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prefs.getBoolean("showupdate", true));
        MainScreen.open();
        assertNull(shown(UPDATE));
        // Once showupdate is false, a new version string with V_again 0 stays silent too.
        prefs.edit().putString("V_", "v9").putInt("V_again", 0).commit();
        MainScreen.open();
        assertNull(shown(UPDATE));
    }

    @Test
    public void updateButtonOpensStoreLinkAndClosesScreen() {
        prefs.edit().putString("V_", "p_market://details?id=com.other.app").commit();
        MainActivity2 a = MainScreen.open();
        AlertDialog d = (AlertDialog) shown(UPDATE);
        assertTrue(shadowOf(d).isCancelable());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.other.app", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void notificationDialogAsksForPermissionAndTenthLaunchAsksForRating() {
        // The launch count starts at 8. The first open counts 9 and shows no rating prompt; the
        // second counts 10 and shows it.
        app.getSharedPreferences("android_rate_pref_file", 0).edit().putInt("android_rate_launch_times", 8).commit();
        MainScreen.open();
        assertNull(shown(NOTIFY));
        assertNull(shown("Rate this app"));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity2 a = MainScreen.open();
        assertNotNull(shown("Rate this app"));
        click((AlertDialog) shown(NOTIFY), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // The notification permission is requested with code 100.
        assertEquals(100, r.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, r.requestedPermissions);
    }

    @Test
    public void protocolChangeAfterStartupDelayStopsVpnAndReloads() throws Exception {
        highFiltered(1);
        v2rayRunning();
        prefs.edit().putBoolean("hasShowGuide", true).putInt("config_count", 3).putInt("selected", 2).putInt("selectedRandom", 7).commit();
        MainActivity2 a = MainScreen.open();
        idle();
        // Spinner changes count only once connecting is true. It is set off the main looper, so
        // this waits up to 5 s of real time without idling.
        for (long end = System.currentTimeMillis() + 5000; !a.connecting && System.currentTimeMillis() < end; ) Thread.sleep(50);
        a.countrySpinner.setSelection(2);
        idle();
        assertV2rayStopped();
        // Idles between sleeps because the reload ends on the main looper.
        for (long end = System.currentTimeMillis() + 5000; visibility(a, R.id.ImageViewLoc) != View.GONE && System.currentTimeMillis() < end; idle()) Thread.sleep(50);
        assertEquals(View.GONE, visibility(a, R.id.ImageViewLoc));
        assertEquals(2, prefs.getInt("protocolType", 0));
        // Switching protocol drops the stored server count and choice and writes selectedRandom 0;
        // the default 7 shows the value was written.
        assertFalse(prefs.contains("config_count") || prefs.contains("selected"));
        assertEquals(0, prefs.getInt("selectedRandom", 7));
        // A late CONNECTED from VpnStatus must not bring the status back after the stop.
        de.blinkt.openvpn.core.VpnStatus.updateStateString("CONNECTED", "", R.string.Connected, de.blinkt.openvpn.core.ConnectionStatus.LEVEL_CONNECTED);
        idle();
        assertEquals("Disconnected", status());
    }

    @Test
    public void menuItemsStartTheirIntents() {
        MainActivity2 a = MainScreen.open();
        Intent rate = menu(a, R.id.menu_rate);
        assertEquals("market://details?id=com.alvaza.vpn", rate.getDataString());
        assertEquals("com.android.vending", rate.getPackage());
        assertEquals("Hey check out this app at: " + STORE, menu(a, R.id.menu_share).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://search?q=pub:Sample Studio", menu(a, R.id.menu_more).getDataString());
        assertEquals("tg://resolve?domain=sample_channel", menu(a, R.id.menu_tel).getDataString());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        assertNotNull(shown("Sample Studio"));
        assertNotNull(shown("Alvaza VPN version 1.0"));
    }

    @Test
    public void menuFallsBackToWebPagesWithoutTheApps() {
        MainActivity2 a = MainScreen.open();
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // With activity checks on, startActivity throws when nothing resolves. Only http and https
        // have a handler here, so the market and tg links fail and the web fallbacks are started.
        shadowOf(app).checkActivities(true);
        // The rate fallback uses http; the others use https.
        assertEquals("http://play.google.com/store/apps/details?id=com.alvaza.vpn", menu(a, R.id.menu_rate).getDataString());
        assertEquals("https://play.google.com/store/search?q=pub:Sample Studio", menu(a, R.id.menu_more).getDataString());
        assertEquals("https://t.me/sample_channel", menu(a, R.id.menu_tel).getDataString());
    }

    @Test
    public void shareSheetRowsShareChannelAndStoreLink() {
        MainActivity2 a = MainScreen.open();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share1));
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.linear_tel).performClick();
        assertEquals("https://t.me/example_channel", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from a row dismisses the sheet.
        assertFalse(sheet.isShowing());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share1));
        ShadowDialog.getLatestDialog().findViewById(R.id.linear_PlayStoreLink).performClick();
        assertEquals("Hey check out this app at: " + STORE, shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void powerButtonStopsRunningVpn() {
        highFiltered(1);
        prefs.edit().putBoolean("hasShowGuide", true).commit();
        v2rayRunning();
        MainScreen.open();
        assertEquals("Connected", status());
        MainActivity2.powerAnimation.performClick();
        assertEquals("Disconnected", status());
        assertV2rayStopped();
    }

    @Test
    public void locationButtonStopsAndOpensChooserAndChangedResultRefreshes() {
        highFiltered(1);
        prefs.edit().putBoolean("hasShowGuide", true).putInt("selected", 0).putString("flag1", "us").commit();
        v2rayRunning();
        MainActivity2 a = MainScreen.open();
        a.findViewById(R.id.ImageViewLoc).performClick();
        idle();
        assertEquals("Disconnected", status());
        assertV2rayStopped();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(400, r.requestCode);
        assertEquals(CountryActivity.class.getName(), r.intent.getComponent().getClassName());
        // selected is still 0, so this result stops nothing.
        a.onActivityResult(400, 0, null);
        assertNull(shadowOf(app).getNextStoppedService());
        // A changed selection makes the same result refresh the country and stop the VPN.
        prefs.edit().putInt("selected", 1).commit();
        a.onActivityResult(400, 0, null);
        assertEquals("United States", ((TextView) a.findViewById(R.id.tv_country_name)).getText().toString());
        assertV2rayStopped();
    }

    @Test
    public void stopRunsWhenLoadedInterstitialFailsToShow() {
        highFiltered(1);
        prefs.edit().putBoolean("hasShowGuide", true).commit();
        v2rayRunning();
        MainScreen.open();
        // show() calls the callback set through setFullScreenContentCallback, so the screen must
        // set it before showing, or this throws NullPointerException.
        new app.ads.InterstitialLoadCallback().onAdLoaded(new com.google.android.gms.ads.interstitial.InterstitialAd() {
            com.google.android.gms.ads.FullScreenContentCallback callback;

            @Override
            public void setFullScreenContentCallback(com.google.android.gms.ads.FullScreenContentCallback c) {
                callback = c;
            }

            @Override
            public void show(android.app.Activity activity) {
                callback.onAdFailedToShowFullScreenContent(new com.google.android.gms.ads.AdError());
            }
        });
        // Even when the ad fails to show, the click must stop the VPN and clear the stored ad.
        MainActivity2.powerAnimation.performClick();
        assertEquals("Disconnected", status());
        assertV2rayStopped();
        assertNull(AdConfigDefaults.interstitialAd);
    }
}
