package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.ui.OpenVpnConnectTest;

import com.alvaza.vpn.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;
import com.valtavo.CountryActivity;
import com.valtavo.MainActivity2;
import com.valtavo.MainScreen;

import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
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
    private ServerSocket listener;
    private volatile String headers;
    private SharedPreferences prefs;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // This port is taken and released at once, so the Berlin entry points at a port where
        // nothing listens, while listener accepts on the Dallas entry's port.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        closed.close();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ovpn", ex -> {
            // Both headers are recorded joined by "|"; a missing header shows as "null".
            headers = ex.getRequestHeaders().getFirst("vpn-lat") + "|" + ex.getRequestHeaders().getFirst("Authorization");
            // Berlin is index 0 and Dallas index 1. The index also suffixes user and pass, as in
            // u1 and p1.
            byte[] body = ("[" + serverJson("de", "Berlin", closed.getLocalPort(), 0) + "," + serverJson("us", "Dallas", listener.getLocalPort(), 1) + "]")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // URL, hash and token are stored Base64-encoded. The later assertion "h-1|Bearer t" shows
        // hash2 feeds vpn-lat and mer2 feeds Authorization. commit() writes them before launch
        // reads them.
        prefs.edit().putString("srv2", b64("http://127.0.0.1:" + server.getAddress().getPort() + "/ovpn"))
                .putString("hash2", b64("h-1")).putString("mer2", b64("Bearer t")).commit();
        MyApplication.holdSplash = false;
    }

    @After
    public void tearDown() throws Exception {
        // Stops any connection the power-button test started, then lets the main looper run what
        // that posts before the listener is removed.
        OpenVPNThread.stop();
        shadowOf(Looper.getMainLooper()).idle();
        if (MyApplication.mainActivity != null) VpnStatus.removeStateListener(MyApplication.mainActivity.openVpnStateListener);
        server.stop(0);
        listener.close();
    }

    private static String config(int port) {
        // serverJson escapes these newlines for JSON. The stored config is compared against this
        // unescaped text.
        return "client\nremote 127.0.0.1 " + port + "\nproto tcp\n";
    }

    private static String serverJson(String flag, String city, int port, int i) {
        return "{\"config\":\"" + config(port).replace("\n", "\\n") + "\",\"user\":\"u" + i + "\",\"pass\":\"p" + i
                + "\",\"flag\":\"" + flag + "\",\"city\":\"" + city + "\"}";
    }

    /** Starts the launcher activity and advances time until it starts the main screen, or null. */
    public static Intent launch(MyApplication app) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(name).asSubclass(android.app.Activity.class), main).setup();
        // This is a wall-clock limit of 30 s. Each pass advances the looper clock by 1 s, and the
        // 20 ms sleep gives background threads time to post.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity removes what it returns, so the caller gets the first
            // activity started.
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    private void remoteConfig(String main) {
        Map<String, Object> values = new HashMap<>();
        values.put("main", main);
        // Defaults stand in for fetched values. "main" is the only key set.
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
        // main is Base64 of a JSON whose ad_content is itself Base64 of another JSON. Both layers
        // must be decoded for AId, AType, V_ and the banner row to be stored.
        remoteConfig(b64("{\"AId\":\"app-1\",\"AType\":\"2\",\"ad_content\":\"" + b64(adContent) + "\"}"));
        Intent next = launch(app);
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals("app-1", prefs.getString("AId", ""));
        // The default 4 tells "not stored" apart from the stored 2.
        assertEquals(2, prefs.getInt("AType", 4));
        assertEquals("7", prefs.getString("V_", ""));
        try (Cursor c = MyApplication.database.rawQuery("SELECT id, pn FROM myBanner", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("org.example.promo", c.getString(1));
        }
        assertFalse(MyApplication.isHighFiltered());
    }

    @Test
    public void normalModeStartFillsTheListThatCountryListAndPowerButtonRead() throws Exception {
        remoteConfig("");
        launch(app);
        assertEquals("h-1|Bearer t", headers);
        // There is one entry per server. The Dallas keys end in 1, matching its index.
        assertEquals(2, prefs.getInt("config_count", 0));
        assertEquals(config(listener.getLocalPort()), prefs.getString("hoast1", ""));
        assertEquals("u1|p1|us|Dallas", prefs.getString("user1", "") + "|" + prefs.getString("pass1", "") + "|"
                + prefs.getString("flag1", "") + "|" + prefs.getString("city1", ""));

        CountryActivity country = Robolectric.buildActivity(CountryActivity.class).setup().get();
        ListView list = country.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // Adapter order follows the server list: Berlin at 0, Dallas at 1.
        View berlin = list.getAdapter().getView(0, null, list), dallas = list.getAdapter().getView(1, null, list);
        assertEquals("Germany - berlin", ((TextView) berlin.findViewById(R.id.textView_spinner)).getText().toString());
        assertEquals("United States - dallas", ((TextView) dallas.findViewById(R.id.textView_spinner)).getText().toString());
        // Choosing Dallas points the power button at the port that listener accepts on, so the
        // connect can reach "Connected".
        list.performItemClick(dallas, 1, 1);

        OpenVpnConnectTest.power(MainScreen.open());
        OpenVpnConnectTest.await("Connected");
    }

    @Test
    public void emptyRemoteConfigKeepsDefaultsAndStillGoesOn() throws Exception {
        remoteConfig("");
        Intent next = launch(app);
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs.contains("mainStr"));
        assertFalse(prefs.contains("AId"));
        // An empty main leaves AType unset, so it reads back as the default 4.
        assertEquals(4, prefs.getInt("AType", 4));
        try (Cursor c = MyApplication.database.rawQuery("SELECT id FROM myBanner", null)) {
            assertEquals(0, c.getCount());
        }
    }
}
