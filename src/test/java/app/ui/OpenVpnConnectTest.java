package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Looper;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import app.vpnconfig.StringDecryptor;

import com.sun.net.httpserver.HttpServer;
import com.utils.MyApplication;
import com.utils.StartTest;
import com.valtavo.MainActivity2;
import com.valtavo.MainScreen;
import com.valtavo.MidActivity;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnConnectTest {
    private SharedPreferences prefs;
    private ServerSocket tcp;
    private DatagramSocket udp;
    private HttpServer http;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private MainActivity2 a;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
        prefs.edit().putBoolean("hasShowGuide", true).commit();
        // Static, so it is reset here in case another test left it set.
        MyApplication.isBackground = false;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // the port of the placeholder server that assets/d ships
        tcp = new ServerSocket(1194, 50, lo);
        udp = new DatagramSocket(1194, lo);
        new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    // Echoes every datagram back to its sender, so UDP traffic to 1194 gets
                    // answers.
                    udp.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        }).start();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", ex -> {
            // Records three headers per request. A missing header shows up as null.
            requests.add(ex.getRequestHeaders().getFirst("vpn-lat") + "|" + ex.getRequestHeaders().getFirst("Authorization")
                    + "|" + ex.getRequestHeaders().getFirst("User-Agent"));
            // Every path answers with the same TCP config pointing at the local listener.
            byte[] body = config(tcp.getLocalPort(), "tcp").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
    }

    @After
    public void tearDown() throws Exception {
        OpenVPNThread.stop();
        idle();
        // Listeners registered in VpnStatus outlive the test. Left in place, this activity would
        // see later tests' state changes.
        if (a != null) VpnStatus.removeStateListener(a.openVpnStateListener);
        http.stop(0);
        tcp.close();
        udp.close();
    }

    private static String config(int port, String proto) {
        return "client\nremote 127.0.0.1 " + port + "\nproto " + proto + "\n";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void entry(int i, int type, String host) {
        prefs.edit().putInt("type" + i, type).putString("hoast" + i, host).putString("flag" + i, "us")
                .putString("user" + i, "u").putString("pass" + i, "p").commit();
    }

    private void open(boolean highFiltered) {
        prefs.edit().putBoolean("isHighFiltered", highFiltered).putInt("protocolType", 1).commit();
        a = MainScreen.open();
    }

    public static void power(MainActivity2 a) {
        MainActivity2.powerAnimation.performClick();
        // Grants the VPN permission with request code 1, but only when prepare says it is still
        // needed.
        if (VpnService.prepare(a) != null) a.onActivityResult(1, Activity.RESULT_OK, null);
        idle();
    }

    private void dialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    public static void await(String status) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s of real time while driving the main looper, since the connection
        // reports back from other threads.
        while (!status.equals(MainActivity2.statusText.getText().toString()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(status, MainActivity2.statusText.getText().toString());
    }

    /** As the system would list the stand-in's running service, so stopAllVpn finds it. */
    public static void stopRunning(MainActivity2 a, Class<?> service) {
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(a, service);
        shadowOf(am).setServices(Collections.singletonList(info));
        // Cleared right after, so later code does not see a service listed as running.
        a.stopAllVpn();
        shadowOf(am).setServices(Collections.emptyList());
    }

    @Test
    public void highFilteredStartFillsTypeOneFromAssetAndDialogStartsItOverUdpOrTcp() throws Exception {
        prefs.edit().putBoolean("isHighFiltered", true).putInt("protocolType", 1).commit();
        MyApplication.holdSplash = false;
        StartTest.launch(MyApplication.instance);
        assertEquals(1, prefs.getInt("config_count", 0));
        assertEquals("us|placeholder|1", prefs.getString("flag0", "") + "|" + prefs.getString("city0", "") + "|" + prefs.getInt("type0", 0));
        assertTrue(prefs.getString("hoast0", "").contains("proto udp\nremote 127.0.0.1 1194\n"));
        prefs.edit().putInt("selected", 0).commit();
        open(true);
        power(a);
        dialog(AlertDialog.BUTTON_POSITIVE);
        await("Connected");
        assertFalse(MainActivity2.powerAnimation.isAnimating());
        stopRunning(a, OpenVPNService.class);
        await("Disconnected");

        // With the UDP echo closed, the negative choice still connects, through the TCP listener.
        udp.close();
        power(a);
        dialog(AlertDialog.BUTTON_NEGATIVE);
        await("Connected");
        stopRunning(a, OpenVPNService.class);
        await("Disconnected");
    }

    @Test
    public void tokenEntryFetchesConfigWithHeadersStoresAndStartsIt() throws Exception {
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/cfg";
        prefs.edit().putString("hash2", Base64.encodeToString("h-1".getBytes(), Base64.NO_WRAP))
                .putString("mer2", Base64.encodeToString("Bearer t".getBytes(), Base64.NO_WRAP)).commit();
        entry(0, 0, url);
        open(true);
        power(a);
        dialog(AlertDialog.BUTTON_POSITIVE);
        // Without the token suffix, no request is made and the status stays Connecting.
        Thread.sleep(500);
        idle();
        assertTrue(requests.isEmpty());
        assertEquals("Connecting", MainActivity2.statusText.getText().toString());

        // With _@token2_5 the entry fetches its config, and the test expects it stored as link5.
        entry(0, 0, url + "_@token2_5");
        power(a);
        dialog(AlertDialog.BUTTON_POSITIVE);
        await("Connected");
        // hash2 and mer2 are stored Base64-encoded and sent decoded as vpn-lat and Authorization.
        assertEquals(Collections.singletonList("h-1|Bearer t|okhttp/3.12.1"), requests);
        assertEquals(config(tcp.getLocalPort(), "tcp"), prefs.getString("link5", ""));
    }

    @Test
    public void normalModeStartsSelectedHostOpensMidActivityAndStops() throws Exception {
        // Bound and closed to get a refusing port. Entry 0 uses it but is not selected until the
        // end.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        closed.close();
        entry(0, 1, config(closed.getLocalPort(), "tcp"));
        entry(1, 1, config(tcp.getLocalPort(), "tcp"));
        prefs.edit().putInt("selected", 1).commit();
        open(false);
        power(a);
        await("Connected");
        assertFalse(MainActivity2.powerAnimation.isAnimating());
        while (shadowOf(a).getNextStartedActivity() != null) ;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MidActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.stopAllVpn();
        await("Disconnected");

        // Entry 0's port refuses connections, so this press ends Disconnected.
        prefs.edit().putInt("selected", 0).commit();
        power(a);
        await("Disconnected");
    }

    @Test
    public void normalModeToken3HostGoesThroughConfigCrypto() throws Exception {
        entry(0, 1, "_@token3_" + encrypt(config(tcp.getLocalPort(), "tcp")));
        open(false);
        power(a);
        await("Connected");
    }

    /** Encrypts with StringDecryptor's placeholder settings, as a protected config would be made. */
    private static String encrypt(String text) throws Exception {
        // The default settings with a 16-byte zero IV.
        StringDecryptor.CipherParams p = StringDecryptor.CipherParams.withDefaults(new byte[16]);
        MessageDigest d = MessageDigest.getInstance(p.digestAlgorithm);
        // The key is derived from the digest of the configured password, Base64-encoded without
        // padding.
        String pw = Base64.encodeToString(d.digest(p.password.getBytes(p.charset)), Base64.NO_PADDING);
        byte[] key = SecretKeyFactory.getInstance(p.kdfAlgorithm).generateSecret(new PBEKeySpec(pw.toCharArray(),
                p.salt.getBytes(p.charset), p.iterations, p.keyLength)).getEncoded();
        Cipher c = Cipher.getInstance(p.transformation);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, p.keyAlgorithm), new IvParameterSpec(p.ivBytes));
        // NO_WRAP keeps the ciphertext on one line after the _@token3_ prefix.
        return Base64.encodeToString(c.doFinal(text.getBytes()), Base64.NO_WRAP);
    }
}
