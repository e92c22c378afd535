package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.config.AdConfigDefaults;

import com.google.firebase.messaging.RemoteMessage;
import com.valtavo.MainActivity2;
import com.valtavo.MainScreen;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushBannerTest.PageTitleWebView.class)
public class PushBannerTest {
    /** A WebView whose title is the one in the page it was given, as an engine reports it. */
    @Implements(WebView.class)
    public static class PageTitleWebView extends ShadowWebView {
        @Implementation
        protected String getTitle() {
            // When the page has no title element the pattern does not match and the whole page
            // comes back.
            return getLastLoadDataWithBaseURL().data.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
        }
    }

    private Application app;
    private MyFcmService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MyFcmService.class).create().get();
        Robolectric.buildActivity(Activity.class).setup();
        // nativeAd is static, so it is cleared here to keep one test's ad from reaching the next.
        AdConfigDefaults.nativeAd = null;
    }

    private Intent push(String json) {
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("my_fcm_array", json)));
        // Runs what the message posted to the main looper, so the started activity, notification
        // or dialog is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String payload(String inApp, String oldAd, String type, String pn) {
        // With pn null the payload has no pn, pn_, pn_check, title or content keys. The title is
        // "Try " plus pn, which the dialog test compares against.
        return "{\"InApp\":\"" + inApp + "\",\"oldAd\":\"" + oldAd + "\",\"type\":\"" + type + "\"" + (pn == null ? "" : ",\"pn\":\"" + pn
                + "\",\"pn_\":\"g\",\"pn_check\":\"0\",\"title\":\"Try " + pn + "\",\"content\":\"c\"") + "}";
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void pushOpensStoreNotifiesOrAsksByType() {
        // Type "0" opens the store, "1" posts a notification and "2" shows a dialog whose positive
        // button opens the store.
        assertEquals("market://details?id=org.example.a", push(payload("0", "0", "0", "org.example.a")).getDataString());
        assertNull(push(payload("0", "0", "1", "org.example.b")));
        assertEquals(1, notifications());
        assertNull(push(payload("0", "0", "2", "org.example.c")));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Try org.example.c", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=org.example.c", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushSkipsSeenInstalledInAppAndNamelessPayloads() {
        push(payload("0", "0", "0", "org.example.a"));
        // A repeated push for the same package still opens the store. Only oldAd "1", a missing
        // pn, InApp "1" or an installed package stop it below.
        assertEquals("org.example.a", push(payload("0", "0", "0", "org.example.a")).getData().getQueryParameter("id"));
        assertNull(push(payload("0", "1", "0", "org.example.a")));
        assertNull(push(payload("0", "0", "0", null)));
        assertNull(push(payload("1", "0", "0", "org.example.d")));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.e";
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertNull(push(payload("0", "0", "0", "org.example.e")));
        // None of the skipped pushes posted a notification either.
        assertEquals(0, notifications());
    }

    @Test
    public void mainScreenShowsStoredBannerAfterCountdownAndClickOpensStore() {
        MyApplication.database.execSQL("INSERT INTO myBanner VALUES(?,?,?,?,?);",
                new Object[] {"1", "org.example.promo", "http://127.0.0.1:1/b.png", "g", "0"});
        MainActivity2 a = MainScreen.open();
        // Sixteen seconds passes the 15000 ms countdown that MainScreen.open() starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        MyAdView banner = (MyAdView) a.adContainer.getChildAt(0);
        ShadowWebView page = shadowOf(banner);
        // The banner stays hidden until its page reports finished, which the test triggers by
        // hand.
        assertEquals(View.GONE, banner.getVisibility());
        page.getWebViewClient().onPageFinished(banner, page.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // BannerId holds the id of the banner row shown, here 1 from the insert.
        assertEquals(1, androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("BannerId", 0));
        // &#39; is the HTML-escaped quote around the package name in the page's click handler.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Android.onClick(&#39;org.example.promo&#39;"));
        ((MyJavascriptInterface) page.getJavascriptInterface("Android")).onClick("org.example.promo", "g", "0");
        assertEquals("market://details?id=org.example.promo", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
