package app.config;

import static org.junit.Assert.assertEquals;
import static app.ui.OpenVpnConnectTest.await;
import static app.ui.OpenVpnConnectTest.power;
import static app.ui.OpenVpnConnectTest.stopRunning;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.utils.MyApplication;
import com.valtavo.MainActivity2;
import com.valtavo.MainScreen;

import dt.blinkt.openvpn.core.OpenVPNService;
import dt.blinkt.openvpn.core.OpenVPNThread;
import dt.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StunnelTest {
    private static final char[] PW = "changeit".toCharArray();
    private MainActivity2 a;

    @After
    public void tearDown() {
        OpenVPNThread.stop();
        shadowOf(Looper.getMainLooper()).idle();
        if (a != null) VpnStatus.removeStateListener(a.vpnStatusListener);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    /** A loopback TLS server with a fresh self-signed key, trusted through the JVM's trust store settings. */
    private static ServerSocket tlsServer() throws Exception {
        File dir = Files.createTempDirectory("stunnel").toFile();
        File ks = new File(dir, "ks.p12"), ts = new File(dir, "ts.p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            key.load(in, PW);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, PW);
        trust.setCertificateEntry("s", key.getCertificate("s"));
        try (FileOutputStream out = new FileOutputStream(ts)) {
            trust.store(out, PW);
        }
        System.setProperty("javax.net.ssl.trustStore", ts.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key, PW);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try {
                            byte[] buf = new byte[256];
                            int n = s.getInputStream().read(buf);
                            s.getOutputStream().write(("pong:" + new String(buf, 0, n)).getBytes());
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        }).start();
        return server;
    }

    @Test
    public void stunnelRelaysLocalPortOverTlsAndShowsStates() throws Exception {
        ServerSocket server = tlsServer();
        PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit().putBoolean("isHighFiltered", true)
                .putInt("protocolType", 4).putBoolean("hasShowGuide", true).putInt("selected", 0)
                .putString("hoast0", "client\nremote 127.0.0.1 " + server.getLocalPort() + "\nproto udp\n").commit();
        a = MainScreen.open();
        power(a);
        await("Connected");

        stopRunning(a, OpenVPNService.class);
        await("Disconnected");

        assertEquals("pong:ping", relay("ping"));

        server.close();
        power(a);
        assertEquals("Connecting", MainActivity2.statusText.getText().toString());
        await("Disconnected");
    }

    /** TunnelSSL rebinds its local port after each session, so a first try may meet it closed. */
    private static String relay(String text) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try (Socket s = new Socket("127.0.0.1", 9050)) {
                s.setSoTimeout(5000);
                s.getOutputStream().write(text.getBytes());
                byte[] buf = new byte[64];
                int n = 0;
                while (n < text.length() + 5) {
                    int r = s.getInputStream().read(buf, n, buf.length - n);
                    if (r < 0) throw new java.io.EOFException();
                    n += r;
                }
                return new String(buf, 0, n);
            } catch (java.io.IOException e) {
                if (attempt == 20) throw e;
                Thread.sleep(250);
            }
        }
    }
}
