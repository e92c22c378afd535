package com.alvaza.mci.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import com.alvaza.mci.vpn.util.ServerConfig;
import com.alvaza.mci.vpn.util.Utils;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.valtavo.MainActivity2;
import com.valtavo.MainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class PrivateVpnServiceTest {
    /**
     * Served in the list as cf_string and ph_string. The service stores both in preferences.
     */
    private static final String CF = "GET /a HTTP/1.1\r\nHost: x\r\n";
    private static final String PH = "POST /b HTTP/1.1\r\nHost: x\r\n";
    /**
     * 20 bytes, so every tunnel frame here carries Content-Length: 20.
     */
    private static final byte[] PACKET = "0123456789abcdefghij".getBytes();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Application ctx;
    private HttpServer list;
    private ServerSocket vpn;
    private PrivateVpnService service;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Drops the cached config so each test reads its own server list.
        ServerConfig.instance = null;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        vpn = new ServerSocket(0, 5, lo);
        // Bound and closed, so DE refuses and the service has to move on to US.
        ServerSocket closed = new ServerSocket(0, 5, lo);
        closed.close();
        byte[] json = new Gson().toJson(Map.of("allow_range", 0, "open_ping", 0, "cf_string", CF, "ph_string", PH,
                "server_list", List.of(Map.of("ip", "127.0.0.1", "port", closed.getLocalPort(), "country", "DE"),
                        Map.of("ip", "127.0.0.1", "port", vpn.getLocalPort(), "country", "US")))).getBytes();
        list = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        list.createContext("/", ex -> {
            ex.sendResponseHeaders(200, json.length);
            ex.getResponseBody().write(json);
            ex.close();
        });
        list.start();
        int listPort = list.getAddress().getPort();
        // The direct list host and the gh_list URL both point at this one server.
        Utils.serialize(ctx, "request_uris", new ArrayList<>(List.of(new ServerConfig.RequestURI("http", "127.0.0.1:" + listPort))));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putStringSet("server_config.gh_list", Set.of("http://127.0.0.1:" + listPort + "/gh")).commit();
        // A FIFO as the tun file: whatever the service writes to it comes back when the service
        // reads it. mkfifo must succeed on the host, or setUp fails.
        ShadowVpnBuilder.tun = new File(ctx.getCacheDir(), "tun");
        ShadowVpnBuilder.address = null;
        assertEquals(0, new ProcessBuilder("mkfifo", ShadowVpnBuilder.tun.getPath()).start().waitFor());
    }

    @After
    public void tearDown() throws Exception {
        // Command 2 stops the service. Left running, its threads would reach the next test's
        // sockets.
        if (service != null) service.onStartCommand(command(2), 0, 2);
        list.stop(0);
        vpn.close();
    }

    private Intent command(int cmd) {
        return new Intent(ctx, PrivateVpnService.class).putExtra("SERVICE_COMMAND", cmd)
                .putExtra("COUNTRY_SELECTED_NAME", "Fast Server");
    }

    private void start() {
        service = Robolectric.buildService(PrivateVpnService.class, command(1)).create().startCommand(0, 1).get();
    }

    private static String head(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads one byte at a time up to the blank line, so nothing after the head is consumed.
        // The body is read separately.
        while (!b.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            // EOF means the service closed the connection.
            if (c < 0) return "EOF";
            b.write(c);
        }
        return b.toString();
    }

    private void serve(String reply, boolean relay) {
        new Thread(() -> {
            try (Socket s = vpn.accept()) {
                s.setSoTimeout(15000);
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                // Events come in order: the handshake head; with relay, the second head and then
                // the uplink frame head plus body; last, the closing head or EOF.
                events.put(head(in));
                // With a null reply nothing is sent, and the service is left waiting for its
                // handshake.
                if (reply != null) out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length() + "\r\n\r\n" + reply).getBytes());
                if (relay) {
                    events.put(head(in));
                    // One downlink frame carrying PACKET.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + PACKET.length + "\r\n\r\n").getBytes());
                    out.write(PACKET);
                    events.put(head(in) + new String(in.readNBytes(PACKET.length)));
                }
                events.put(head(in));
            } catch (Exception e) {
                events.add(e.toString());
            }
        }).start();
    }

    private List<String> log() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrivateVpnLog")) lines.add(item.msg);
        return lines;
    }

    private String next() throws InterruptedException {
        // Returns "timeout" instead of null, so a failed assert shows what happened.
        String e = events.poll(15, TimeUnit.SECONDS);
        return e == null ? "timeout" : e;
    }

    private static void await(IntSupplier status, int expected) throws InterruptedException {
        // Polls for up to 15 s of real time while running the main looper.
        for (long end = System.currentTimeMillis() + 15000; status.getAsInt() != expected && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(expected, status.getAsInt());
    }

    @Test
    public void connectsToTheAnsweringServerRelaysAndStops() throws Exception {
        // The reply holds the three comma-separated numbers the handshake needs. relay true also
        // plays one frame each way.
        serve("168296450,5555,8", true);
        start();
        // Status is 2 while connecting, 1 once connected and 0 after a stop.
        await(() -> ConnectStatus.getInstance().getStatus(), 2);
        // The handshake head ends with gzip and the relay connection's head with deflate.
        assertTrue(next().matches("(?s)GET /.*\r\nAccept-Encoding: gzip\r\n\r\n"));
        assertTrue(next().endsWith("Accept-Encoding: deflate\r\n\r\n"));
        await(() -> ConnectStatus.getInstance().getStatus(), 1);
        // The tunnel address is set from the handshake reply.
        assertEquals("10.8.0.2", ShadowVpnBuilder.address.getHostAddress());
        // The FIFO returns what the service wrote to it, so the downlink frame goes back up as a
        // POST of the same 20 bytes.
        assertTrue(next().matches("(?s)POST /.*\r\nContent-Length: 20\r\nAccess-Control-Max-Age: \\d{5}\r\n\r\n" + new String(PACKET)));
        assertEquals(CF, PreferenceManager.getDefaultSharedPreferences(ctx).getString(PrivateVpnService.CfString, ""));
        assertEquals(PH, PreferenceManager.getDefaultSharedPreferences(ctx).getString(PrivateVpnService.PhString, ""));
        List<String> log = log();
        // Both servers are tried, and only US connects.
        assertTrue(log.containsAll(List.of("start_connect,DE,127.0.0.1", "start_connect,US,127.0.0.1", "connect_success,0,US,127.0.0.1")));

        await(() -> shadowOf(service).getLastForegroundNotificationId(), 1);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        await(() -> shadowOf(nm).getNotification(1) == null ? 0 : 1, 1);
        // A further second on the looper lets the notification refresh with the byte counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String text = shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString();
        assertTrue(text, text.endsWith("(" + Formatter.formatShortFileSize(ctx, PrivateVpnService.getTotalRx()) + " / "
                + Formatter.formatShortFileSize(ctx, PrivateVpnService.getTotalTx()) + ")"));
        assertTrue(PrivateVpnService.getTotalRx() > 0 && PrivateVpnService.getTotalTx() > 0);

        // Stopping sets status 0 at once and closes the server connection, which the relay sees as
        // EOF.
        service.onStartCommand(command(2), 0, 2);
        service = null;
        assertEquals(0, ConnectStatus.getInstance().getStatus());
        assertEquals("EOF", next());
        assertTrue(log().contains("terminate_connect,US,127.0.0.1"));
    }

    /** The handshake reply comes in two reads, and the first tunnel frame comes in the same read as its end. */
    @Test
    public void handshakeReplyInPiecesWithAFrameBehindItConnectsAndRelaysEveryFrame() throws Exception {
        // frame is the head of a 20-byte downlink frame.
        String reply = "168296450,5555,8", frame = "HTTP/1.1 200 OK\r\nContent-Length: 20\r\n\r\n";
        new Thread(() -> {
            try (Socket s = vpn.accept()) {
                s.setSoTimeout(15000);
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                head(in);
                // The reply body is sent 300 ms after its head, so the service must join two
                // reads.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length() + "\r\n\r\n").getBytes());
                Thread.sleep(300);
                // The first frame follows the reply body in the same write.
                out.write((reply + frame + new String(PACKET)).getBytes());
                head(in);
                // A second 20-byte frame. Both must come back through the FIFO, in order.
                out.write((frame + "klmnopqrstuvwxyz!?#$").getBytes());
                StringBuilder sent = new StringBuilder();
                // Collects uplink bodies until both frames, 40 bytes in all, are in.
                while (sent.length() < 40) {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("Content-Length: (\\d+)").matcher(head(in));
                    if (!m.find()) break;
                    sent.append(new String(in.readNBytes(Integer.parseInt(m.group(1)))));
                }
                events.put(sent.toString());
                head(in);
            } catch (Exception e) {
                events.add(e.toString());
            }
        }).start();
        start();
        await(() -> ConnectStatus.getInstance().getStatus(), 1);
        assertEquals(new String(PACKET) + "klmnopqrstuvwxyz!?#$", next());
    }

    @Test
    public void replyWithoutTheThreeNumbersIsAProtocolError() throws Exception {
        // Stored beforehand, so the first request head starts with exactly CF.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(PrivateVpnService.CfString, CF).commit();
        // "ok" lacks the three numbers, so the service logs protocol_error, closes the connection
        // and sets no tunnel address.
        serve("ok", false);
        start();
        assertEquals(CF + "Accept-Encoding: gzip\r\n\r\n", next());
        assertEquals("EOF", next());
        List<String> log = log();
        assertTrue(log.contains("protocol_error,US,127.0.0.1"));
        assertTrue(log.contains("initialize_failed,US,127.0.0.1"));
        assertEquals(null, ShadowVpnBuilder.address);
        // The next connection is accepted but never answered, so the service stays connecting (2)
        // until it is stopped.
        serve(null, false);
        assertEquals(CF + "Accept-Encoding: gzip\r\n\r\n", next());
        assertEquals(2, ConnectStatus.getInstance().getStatus());
        service.onStartCommand(command(2), 0, 2);
        service = null;
        assertEquals(0, ConnectStatus.getInstance().getStatus());
        assertEquals("EOF", next());
        assertTrue(log().contains("stop_on_connecting,US,127.0.0.1"));
    }

    @Test
    public void powerButtonStartsTheServiceAndTheTimerSettlesTheScreen() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isHighFiltered", true).putInt("protocolType", 2).commit();
        // A null prepare result means permission is already granted, so the click starts the
        // service at once.
        ShadowVpnService.setPrepareResult(null);
        MainScreen.open();
        MainActivity2.powerAnimation.performClick();
        Intent started = shadowOf(ctx).getNextStartedService();
        assertEquals(PrivateVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("SERVICE_COMMAND", 0));
        assertEquals("Fast Server", started.getStringExtra("COUNTRY_SELECTED_NAME"));
        assertEquals("Connecting", MainActivity2.statusText.getText().toString());
        // With no VPN network up, 16 s on the looper make the timer settle the screen on
        // Disconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("Disconnected", MainActivity2.statusText.getText().toString());

        MainActivity2.powerAnimation.performClick();
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // Adds a connected network of VPN type, which the screen shows as Connected within 5 s.
        Network net = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(net, caps);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Connected", MainActivity2.statusText.getText().toString());
    }

    /**
     * One server on port 1. It only shows which list was used and is never connected to.
     */
    private static final String LIST = "{\"server_list\":[{\"ip\":\"127.0.0.1\",\"port\":1,\"country\":\"FR\"}]}";

    /** Points the host list at a new server: the direct host answers direct, the mirror answers mirror 0.5 s later. */
    private void hosts(String direct, String mirror) throws Exception {
        list.stop(0);
        list = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A cached pool, so the delayed gh answer does not hold up the direct host's answer.
        list.setExecutor(Executors.newCachedThreadPool());
        list.createContext("/", ex -> {
            boolean gh = ex.getRequestURI().getPath().equals("/gh");
            try {
                if (gh) Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            byte[] b = (gh ? mirror : direct).getBytes();
            // -1 sends no body at all, so an empty string comes back as an empty response. A
            // length of 0 would mean chunked.
            ex.sendResponseHeaders(200, b.length > 0 ? b.length : -1);
            ex.getResponseBody().write(b);
            ex.close();
        });
        list.start();
        String host = "127.0.0.1:" + list.getAddress().getPort();
        Utils.serialize(ctx, "request_uris", new ArrayList<>(List.of(new ServerConfig.RequestURI("http", host))));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putStringSet("server_config.gh_list", Set.of("http://" + host + "/gh")).commit();
    }

    /** Starts the service's own server list call on a thread: the countries of the servers it returns. */
    private static FutureTask<List<String>> countries() {
        FutureTask<List<String>> task = new FutureTask<>(() -> {
            List<String> c = new ArrayList<>();
            // Runs off the test thread, so a test can hold the lock while the call waits.
            for (ServerConfig.VpnServer s : ServerConfig.getInstance().getFastServers(9)) c.add(s.country);
            return c;
        });
        new Thread(task).start();
        return task;
    }

    @Test
    public void serverListWaitsForTheMirrorAndAnErrorPageKeepsTheLastGoodList() throws Exception {
        // The direct host answers empty, so the list has to come from the mirror 0.5 s later.
        hosts("", LIST);
        assertEquals(List.of("FR"), countries().get(10, TimeUnit.SECONDS));
        // Both hosts answer with an HTML page, and the list from before is kept.
        hosts("<html>", "<html>");
        assertEquals(List.of("FR"), countries().get(10, TimeUnit.SECONDS));
    }

    @Test
    public void serverListRepliesThatCameBeforeTheCallerWaitedCount() throws Exception {
        hosts(LIST, "");
        FutureTask<List<String>> task;
        // String literals with the same text are one shared object, so this holds the same monitor
        // as any code that locks on that literal.
        synchronized ("get_server_list_lock") { // both replies are in before the caller reaches its wait
            task = countries();
            // Two seconds let the direct reply arrive while the caller cannot yet reach its wait.
            Thread.sleep(2000);
        }
        assertEquals(List.of("FR"), task.get(10, TimeUnit.SECONDS));
    }
}
