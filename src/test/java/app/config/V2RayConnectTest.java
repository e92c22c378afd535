package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.alvaza.vpn.R;
import com.sun.net.httpserver.HttpServer;
import com.utils.MyApplication;
import com.v2ray.ang.service.V2RayVpnService;
import com.v2ray.ang.util.MmkvManager;
import com.valtavo.MainActivity2;
import com.valtavo.MainScreen;
import com.valtavo.MidActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class V2RayConnectTest {
    private HttpServer http;
    /**
     * Volatile because tests change body and code on the test thread while the HTTP server's
     * thread reads them.
     */
    private volatile String body = "";
    private volatile int code = 200;
    private Application app;
    private SharedPreferences prefs;
    private ServerSocket listening;

    @Before
    public void setUp() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // LA_url is where the server list is fetched from, so each test's body decides the list.
        prefs.edit().putBoolean("isHighFiltered", true).putBoolean("hasShowGuide", true).putInt("selected", 0)
                .putString("LA_url", url("/list")).commit();
        // These values are static and would otherwise carry over from an earlier test.
        MyApplication.entries = null;
        AdConfigDefaults.adReady = false;
        MmkvManager.INSTANCE.removeAllServer();
    }

    @After
    public void tearDown() throws Exception {
        http.stop(0);
        if (listening != null) listening.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /**
     * Each port is bound and closed right away, so connecting to it is refused.
     */
    private static List<Integer> closedPorts() throws Exception {
        List<Integer> ports = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                ports.add(s.getLocalPort());
            }
        }
        return ports;
    }

    private void serve(List<Integer> ports) {
        StringBuilder sb = new StringBuilder("{\"servers\":[");
        for (int p : ports) {
            // The prefix {"servers":[ is 12 characters, so length > 12 holds from the second entry
            // on. Only later entries get a leading comma.
            sb.append(sb.length() > 12 ? "," : "").append("{\"config\":\"vless://id@127.0.0.1:").append(p)
                    .append("?security=none#s\",\"ip\":\"127.0.0.1\"}");
        }
        body = sb.append("],\"fake_addresses\":[]}").toString();
    }

    /**
     * Presses the power button and runs the main looper until the run ends; returns the ports
     * tried, in order. With listenLast, the third distinct port listens as soon as it is tried.
     */
    private List<Integer> press(boolean listenLast) throws Exception {
        MainScreen.open();
        // Drops services started while the screen opened, so each service seen later is one
        // connect attempt.
        shadowOf(app).clearStartedServices();
        MainActivity2.powerAnimation.performClick();
        Intent permission = shadowOf(MyApplication.mainActivity).getNextStartedActivity();
        // Answers the VPN permission request as granted, if one was made.
        if (permission != null) shadowOf(MyApplication.mainActivity).receiveResult(permission, Activity.RESULT_OK, null);
        List<Integer> tried = new ArrayList<>();
        String connected = app.getString(R.string.Connected), failed = app.getString(R.string.disconnect2);
        // A 60 s real-clock bound. The loop normally ends on the Connected or disconnect2 status.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (shadowOf(app).getNextStartedService() != null) {
                // The selected server at the moment a service starts is the one being tried.
                int port = MmkvManager.INSTANCE.getSelectedServer().port;
                // The third distinct port starts listening only when it is about to be tried, so
                // the first two are sure to be refused.
                if (listenLast && new HashSet<>(tried).size() == 2 && !tried.contains(port)) {
                    listening = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
                }
                tried.add(port);
            }
            String status = MainActivity2.statusText.getText().toString();
            if (status.equals(connected) || status.equals(failed)) break;
            Thread.sleep(30); // ConnectAnimationRunnable reads the real clock: over 1 s between tries
        }
        return tried;
    }

    @Test
    public void settlesOnTheListeningServerThenStops() throws Exception {
        prefs.edit().putInt("protocolType", 0).commit();
        List<Integer> ports = closedPorts();
        serve(ports);
        List<Integer> tried = press(true);
        // Three tries: two refused, then the one that started listening, in any order.
        assertEquals(3, tried.size());
        assertEquals(new HashSet<>(ports), new HashSet<>(tried));
        assertEquals(listening.getLocalPort(), MmkvManager.INSTANCE.getSelectedServer().port);
        assertEquals("Connected", MainActivity2.statusText.getText().toString());
        // The successful run turns this setting off. The failed run in the next test leaves it on.
        assertFalse(prefs.getBoolean("pref_fragment_enabled", true));
        Intent mid = shadowOf(MyApplication.mainActivity).getNextStartedActivity();
        assertEquals(MidActivity.class.getName(), mid.getComponent().getClassName());

        MidActivity m = Robolectric.buildActivity(MidActivity.class, mid).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(View.GONE, m.searchLayout.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, m.searchLayout.getVisibility());
        assertEquals(app.getString(R.string.found_server), m.foundText.getText().toString());

        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, V2RayVpnService.class);
        // Lists the V2Ray service as running, so the second press stops it instead of connecting
        // again.
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        MainActivity2.powerAnimation.performClick();
        assertEquals(V2RayVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Disconnected", MainActivity2.statusText.getText().toString());
    }

    @Test
    public void allServersClosedEndsOnDisconnect2() throws Exception {
        prefs.edit().putInt("protocolType", 3).commit();
        List<Integer> ports = closedPorts();
        serve(ports);
        List<Integer> tried = press(false);
        assertEquals(3, tried.size());
        assertEquals(new HashSet<>(ports), new HashSet<>(tried));
        assertEquals(app.getString(R.string.disconnect2), MainActivity2.statusText.getText().toString());
        assertTrue(prefs.getBoolean("pref_fragment_enabled", false));
        // A failed run stops the power animation and opens no MidActivity.
        assertFalse(MainActivity2.powerAnimation.isAnimating());
        assertNull(shadowOf(MyApplication.mainActivity).getNextStartedActivity());
    }

    @Test
    public void emptyServerListTriesNothing() throws Exception {
        prefs.edit().putInt("protocolType", 0).commit();
        body = "{\"servers\":[],\"fake_addresses\":[]}";
        assertTrue(press(false).isEmpty());
        assertEquals(app.getString(R.string.disconnect2), MainActivity2.statusText.getText().toString());
        assertNull(MmkvManager.INSTANCE.getSelectedServer());
    }

    @Test
    public void midActivityStopsSearchingOnceAdIsReady() {
        MidActivity m = Robolectric.buildActivity(MidActivity.class).setup().get();
        // Once an ad is ready, the found view shows within a second instead of after the full
        // count.
        AdConfigDefaults.adReady = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, m.searchLayout.getVisibility());
        assertEquals(app.getString(R.string.found_server), m.foundText.getText().toString());
    }

    @Test
    public void package6LoadsPlsSubscriptionAndShufflesLinksWithFlags() {
        List<String> links = Arrays.asList("vless://a@127.0.0.1:1#de-1", "vless://b@127.0.0.1:2#fr-2",
                "trojan://c@127.0.0.1:3#nl-3", "vless://d@127.0.0.1:4#us-4", "vless://e@127.0.0.1:5#uk-5");
        // The subscription body is the links joined by newlines, then Base64-encoded.
        body = java.util.Base64.getEncoder().encodeToString(String.join("\n", links).getBytes(StandardCharsets.UTF_8));
        prefs.edit().putInt("selected", 6).putString("pls", url("/pls")).commit();
        // Called directly, so the fetch finishes before the asserts run.
        new ServerFetcher(app).doInBackground("");
        assertEquals(5, prefs.getInt("config_count", 0));
        List<String> stored = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            String link = prefs.getString("link" + i, "");
            stored.add(link);
            String flag = link.substring(link.indexOf('#') + 1, link.indexOf('#') + 3);
            // The flag is the two letters after '#', with uk stored as gb.
            assertEquals(flag.equals("uk") ? "gb" : flag, prefs.getString("flag" + i, ""));
        }
        assertEquals(new HashSet<>(links), new HashSet<>(stored));
        // The links are shuffled, so only the set of indices 0 to 4 is fixed.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<Object>(MyApplication.entries));

        // On a 503 the count drops to 0, but link0 from the last good fetch is kept.
        code = 503;
        body = "Service Unavailable";
        new ServerFetcher(app).doInBackground("");
        assertEquals(0, prefs.getInt("config_count", -1));
        assertEquals(stored.get(0), prefs.getString("link0", ""));
    }

    @Test
    public void oneServerPackageConnects() throws Exception {
        listening = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The body here is a plain link, not Base64, and it still gives one server that connects.
        body = "vless://id@127.0.0.1:" + listening.getLocalPort() + "?security=none#de-1";
        prefs.edit().putInt("protocolType", 0).putInt("selected", 6).putString("pls", url("/pls")).commit();
        assertEquals(Collections.singletonList(listening.getLocalPort()), press(false));
        assertEquals("Connected", MainActivity2.statusText.getText().toString());
    }
}
