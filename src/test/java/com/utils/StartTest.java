package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;
import com.valtavo.MainActivity2;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private HttpServer server;
    private SharedPreferences prefs;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list", ex -> {
            byte[] body = "{\"servers\":[{\"config\":\"vless://a@127.0.0.1:1#one\",\"ip\":\"127.0.0.1\"},{\"config\":\"vless://b@127.0.0.1:2#two\",\"ip\":\"127.0.0.1\"}]}"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        prefs.edit().putString("LA_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/list").commit();
        MyApplication.holdSplash = false;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the launcher activity and advances time until it starts the main screen, or null. */
    static Intent launch(MyApplication app) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(name).asSubclass(android.app.Activity.class), main).setup();
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    private void remoteConfig(String main) {
        Map<String, Object> values = new HashMap<>();
        values.put("main", main);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void applicationStartsWithItsDatabase() {
        assertEquals(app, MyApplication.instance);
        assertNotNull(MyApplication.database);
    }

    @Test
    public void splashLoadsRemoteSettingsAndOpensMainScreen() throws Exception {
        String adContent = "{\"V_\":\"7\",\"myBanner\":[{\"id\":\"1\",\"pn\":\"org.example.promo\","
                + "\"imgUrl\":\"http://127.0.0.1:1/b.png\",\"pn_\":\"g\",\"pn_check\":\"0\"}]}";
        remoteConfig(b64("{\"AId\":\"app-1\",\"AType\":\"2\",\"ad_content\":\"" + b64(adContent) + "\"}"));
        Intent next = launch(app);
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals("app-1", prefs.getString("AId", ""));
        assertEquals(2, prefs.getInt("AType", 4));
        assertEquals("7", prefs.getString("V_", ""));
        try (Cursor c = MyApplication.database.rawQuery("SELECT id, pn FROM myBanner", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("org.example.promo", c.getString(1));
        }
        assertEquals(2, prefs.getInt("config_count", 0));
        assertEquals("vless://a@127.0.0.1:1#one", prefs.getString("link0", ""));
        assertEquals("vless://b@127.0.0.1:2#two", prefs.getString("link1", ""));
        assertFalse(MyApplication.isHighFiltered());
    }

    @Test
    public void emptyRemoteConfigKeepsDefaultsAndStillGoesOn() throws Exception {
        remoteConfig("");
        Intent next = launch(app);
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs.contains("mainStr"));
        assertFalse(prefs.contains("AId"));
        assertEquals(4, prefs.getInt("AType", 4));
        try (Cursor c = MyApplication.database.rawQuery("SELECT id FROM myBanner", null)) {
            assertEquals(0, c.getCount());
        }
    }
}
