package com.valtavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.alvaza.vpn.R;
import com.sun.net.httpserver.HttpServer;
import com.utils.MyApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A loopback HttpServer on a free port (port 0) answers every request, and each test points the
 * app's URL preferences at it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {
    private HttpServer server;
    private ProxySelector savedSelector;
    private SharedPreferences prefs;
    /**
     * The number of entries /servers returns. It is read on the server's handler thread and
     * changed by the test, hence volatile.
     */
    private volatile int served = 3;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            StringBuilder json = new StringBuilder("{\"servers\":[");
            for (int i = 0; i < served; i++) json.append(i == 0 ? "" : ",").append("{\"config\":\"vless://a@127.0.0.1:1#x\",\"ip\":\"1.1.1.1\"}");
            // Any other path gets 404 with no body; length -1 tells HttpServer there is none.
            byte[] body = ex.getRequestURI().getPath().equals("/servers") ? json.append("]}").toString().getBytes() : new byte[0];
            ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The JVM-wide ProxySelector sends every connection through the local server as an HTTP
        // proxy. Requests for any host arrive here, and only the path decides the answer. tearDown
        // restores the old selector.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        savedSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        prefs.edit().clear().putString("LA_url", base + "/servers").putString("pls", base).putString("v2x", base)
                .putString("shn", base).putString("runV", base).commit();
        // A static field, cleared so no screen from an earlier test is referenced.
        MyApplication.mainActivity = null;
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(savedSelector);
        server.stop(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedCountryComesBackToMainScreen() {
        prefs.edit().putInt("config_count", 3).putString("flag0", "us").putString("city0", "Dallas")
                .putString("flag1", "de").putString("flag2", "zz").commit();
        MainActivity2 main = MainScreen.open();
        main.findViewById(R.id.ll_Choose_country).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        CountryActivity country = Robolectric.buildActivity(CountryActivity.class, request).setup().get();
        ListView list = country.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        View us = adapter.getView(0, null, list), de = adapter.getView(1, null, list), zz = adapter.getView(2, null, list);
        // The city is appended in lower case. "zz" has no known flag, so its row has no drawable.
        assertEquals("United States - dallas", text(us, R.id.textView_spinner));
        assertEquals("Germany", text(de, R.id.textView_spinner));
        assertNotNull(((ImageView) us.findViewById(R.id.imageView_flag)).getDrawable());
        assertNull(((ImageView) zz.findViewById(R.id.imageView_flag)).getDrawable());

        list.performItemClick(zz, 2, 2);
        assertTrue(country.isFinishing());
        // The pick is applied only when the main screen receives the result, even RESULT_CANCELED.
        assertFalse(main.disconnected);
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(new Locale("", "zz").getDisplayCountry(), text(main.findViewById(android.R.id.content), R.id.tv_country_name));
        assertNull(((ImageView) main.findViewById(R.id.iv_flag)).getDrawable());
        assertTrue(main.disconnected);
    }

    @Test
    public void refreshMeasuresPings() throws Exception {
        ServerSocket open = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Bound then closed, so this port refuses connections.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        closed.close();
        prefs.edit().putBoolean("isHighFiltered", true).putInt("protocolType", 0)
                .putString("link1", "vless://id@127.0.0.1:" + open.getLocalPort() + "?type=tcp#a")
                .putString("link2", "vless://id@127.0.0.1:" + closed.getLocalPort() + "?type=tcp#b").commit();
        MainScreen.open();
        CountryActivity country = Robolectric.buildActivity(CountryActivity.class).setup().get();
        ListView list = country.findViewById(R.id.listView);
        ListAdapter before = list.getAdapter();
        // Before the refresh the list has packageCount rows.
        assertEquals(MyApplication.instance.packageCount, before.getCount());

        shadowOf(country).clickMenuItem(R.id.action_refresh);
        // Pings run off the main looper. This waits up to 15 s for the adapter to be replaced,
        // idling so the swap can run.
        long deadline = System.currentTimeMillis() + 15000;
        while (list.getAdapter() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The open port must stay listening until the pings are done.
        open.close();
        long ping = prefs.getLong("ping1", -2);
        assertTrue(ping >= 0 && ping < 1500);
        // An unreachable server stores ping -1.
        assertEquals(-1, prefs.getLong("ping2", -2));
        View row = list.getAdapter().getView(1, null, list);
        // Position 1 shows ping1 as "<n> ms".
        assertEquals(ping + " ms", text(row, R.id.textViewPing));
        assertEquals(View.VISIBLE, row.findViewById(R.id.signal_view).getVisibility());

        shadowOf(country).clickMenuItem(R.id.action_cancel);
        assertTrue(country.isFinishing());
    }

    /**
     * Opening the activity fetches /servers, which serves 3 entries, so config_count goes from 2
     * to 3.
     */
    private void checkPackages(Class<? extends Activity> type, int refetched, int count) {
        prefs.edit().putInt("config_count", 2).putInt("selected", MyApplication.instance.packageCount).putInt("selected2", 2).commit();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        ExpandableListView view = activity.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        assertEquals(8, adapter.getGroupCount());
        assertEquals("Package 2", adapter.getGroup(1));
        assertTrue(view.isGroupExpanded(0));
        assertEquals(3, adapter.getChildrenCount(1));
        assertEquals("Auto2", adapter.getChild(1, 0));
        assertEquals("Server 2", adapter.getChild(1, 2));
        assertEquals(3, prefs.getInt("config_count", 0));

        // The next fetch serves refetched entries: GlobalActivity stores 61 as 60, and
        // PackageListActivity stores 4 as 4.
        served = refetched;
        // Clicking group 1 selects package index 1 and resets selected2 to 0.
        view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        assertEquals(1, MyApplication.getSelected());
        assertEquals(0, prefs.getInt("selected2", -1));
        assertEquals(count, prefs.getInt("config_count", 0));

        // Picking child 2 stores selected2 2 and closes the list.
        adapter.getChildView(1, 2, false, null, view).findViewById(R.id.listFlagRow).performClick();
        assertEquals(2, prefs.getInt("selected2", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void globalListsPackagesAndStoresChoice() {
        checkPackages(GlobalActivity.class, 61, 60);
    }

    @Test
    public void packageListListsPackagesAndStoresChoice() {
        checkPackages(PackageListActivity.class, 4, 4);
    }

    @Test
    public void packageRowsShowServerNameAndPing() {
        // Child 2's ping comes from selected_ping2; the Auto row shows "Auto search" instead.
        prefs.edit().putInt("config_count", 2).putLong("selected_ping2", 300).commit();
        Activity activity = Robolectric.buildActivity(GlobalActivity.class).setup().get();
        ExpandableListView view = activity.findViewById(R.id.expandableListView);
        View auto = view.getExpandableListAdapter().getChildView(0, 0, false, null, view);
        View row = view.getExpandableListAdapter().getChildView(0, 2, false, null, view);
        assertEquals("Auto1", text(auto, R.id.expandedListItems));
        assertEquals("Auto search", text(auto, R.id.expandedListPing));
        assertEquals("Server 2", text(row, R.id.expandedListItems));
        assertEquals("300 ms", text(row, R.id.expandedListPing));
    }
}
