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
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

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
        // Stops the tunnel first and then drains the main looper, so the state updates it posts
        // are handled while the listener is still registered.
        OpenVPNThread.stop();
        shadowOf(Looper.getMainLooper()).idle();
        if (a != null) VpnStatus.removeStateListener(a.vpnStatusListener);
        // These trust store properties are JVM-wide. They are cleared so later tests in the same
        // JVM do not pick up this run's keys.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    /** TLS key of the loopback server: one for 127.0.0.1, one for another host name (both trusted). */
    private static SSLContext ours, otherName, serving;
    /** "closed" when the relay ends a TLS session that answered once. */
    private static final BlockingQueue<String> sessions = new LinkedBlockingQueue<>();

    /**
     * A loopback TLS server with fresh self-signed keys, trusted through the JVM's trust store settings: it answers
     * "pong:" + the first read, or resets the connection on "reset".
     */
    private static ServerSocket tlsServer() throws Exception {
        File dir = Files.createTempDirectory("stunnel").toFile();
        File ks = new File(dir, "ks.p12"), ts = new File(dir, "ts.p12");
        for (String san : new String[]{"ip:127.0.0.1", "dns:other.example"}) {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", san, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + san.substring(san.indexOf(':') + 1),
                    "-ext", "SAN=" + san, "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
            // If keytool fails, the key store lacks the alias that context() later loads.
            assertEquals(0, p.waitFor());
        }
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            key.load(in, PW);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null) makes an empty store. It gets only the certificates, so both keys are trusted
        // and neither is a key entry here.
        trust.load(null, PW);
        for (String alias : Collections.list(key.aliases())) trust.setCertificateEntry(alias, key.getCertificate(alias));
        try (FileOutputStream out = new FileOutputStream(ts)) {
            trust.store(out, PW);
        }
        // The relay's TLS client can trust these self-signed keys only through these JVM
        // properties.
        System.setProperty("javax.net.ssl.trustStore", ts.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // New sessions read serving when they start, so the test can switch it to otherName and
        // back between sessions.
        ours = serving = context(key, "ip:127.0.0.1");
        otherName = context(key, "dns:other.example");
        // Port 0 picks a free port. The test's config points the relay's remote at this port.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket plain = server.accept();
                    new Thread(() -> {
                        // Wraps the accepted plain socket as the TLS server side. autoClose true
                        // closes plain together with s.
                        try (Socket s = serving.getSocketFactory().createSocket(plain, null, plain.getPort(), true)) {
                            ((SSLSocket) s).setUseClientMode(false);
                            byte[] buf = new byte[256];
                            int n = s.getInputStream().read(buf);
                            // If the client closes before sending, n is -1 and the String
                            // constructor throws. The catch then ends that session.
                            if (new String(buf, 0, n).equals("reset")) {
                                // Linger 0 makes close send a TCP reset instead of a normal FIN.
                                plain.setSoLinger(true, 0);
                                plain.close();
                                return;
                            }
                            s.getOutputStream().write(("pong:" + new String(buf, 0, n)).getBytes());
                            // Waits for the client's end of the session. "closed" is added only
                            // for a clean end of stream after an answer was sent.
                            if (s.getInputStream().read() < 0) sessions.add("closed");
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        }).start();
        return server;
    }

    private static SSLContext context(KeyStore all, String alias) throws Exception {
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, PW);
        one.setKeyEntry(alias, all.getKey(alias, PW), PW, all.getCertificateChain(alias));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(one, PW);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    @Test
    public void stunnelRelaysLocalPortOverTlsAndShowsStates() throws Exception {
        ServerSocket server = tlsServer();
        // Entry 0 is selected, and hoast0 is its config: the remote is the loopback TLS server.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit().putBoolean("isHighFiltered", true)
                .putInt("protocolType", 4).putBoolean("hasShowGuide", true).putInt("selected", 0)
                .putString("hoast0", "client\nremote 127.0.0.1 " + server.getLocalPort() + "\nproto udp\n").commit();
        a = MainScreen.open();
        power(a);
        await("Connected");

        // The relay is checked only after the VPN service has stopped, and it still answers on its
        // local port.
        stopRunning(a, OpenVPNService.class);
        await("Disconnected");

        assertEquals("pong:ping", relay("ping"));
        // the relay ends the TLS session when the local client closes
        assertEquals("closed", sessions.poll(5, TimeUnit.SECONDS));

        // a second local client while one is relayed is closed, and the first one still gets its answer
        try (Socket first = open(); Socket second = open()) {
            // -1 means the relay closed the second client without sending anything.
            assertEquals(-1, second.getInputStream().read());
            first.getOutputStream().write("one".getBytes());
            assertEquals("pong:one", answer(first));
        }
        // a reset on the server side closes the local client
        try (Socket s = open()) {
            s.getOutputStream().write("reset".getBytes());
            // Empty means the server's reset reached the local client as end of stream, with
            // nothing read.
            assertEquals("", answer(s));
        }
        // a trusted certificate for another host name gets no data through
        serving = otherName;
        try (Socket s = open()) {
            s.getOutputStream().write("ping".getBytes());
            assertEquals(" (open)", answer(s));
        }
        serving = ours;
        // Back on the matching key, the relay answers again, so the failed handshake did not stop
        // it.
        assertEquals("pong:ping", relay("ping"));

        server.close();
        // With the server closed, the status shows Connecting first and then falls back to
        // Disconnected.
        power(a);
        assertEquals("Connecting", MainActivity2.statusText.getText().toString());
        await("Disconnected");
    }

    /** TunnelSSL rebinds its local port after each session, so a first try may meet it closed. */
    private static String relay(String text) throws Exception {
        // Up to 21 attempts 250 ms apart, each on top of the 300 ms wait in open().
        for (int attempt = 0; ; attempt++) {
            try (Socket s = open()) {
                s.getOutputStream().write(text.getBytes());
                byte[] buf = new byte[64];
                int n = 0;
                // "pong:" adds 5 characters, so "ping" needs 9 bytes back. Short reads loop, and
                // an early close is retried.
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

    /** Waits first, so that a session that just ended has let the relay rebind its port. */
    private static Socket open() throws Exception {
        // Every open pays these 300 ms, even when the port is already up.
        Thread.sleep(300);
        for (int attempt = 0; ; attempt++) {
            try {
                // The relay's fixed local port. The config sets only the upstream remote.
                Socket s = new Socket("127.0.0.1", 9050);
                // Bounds every read, so answer() can tell an open but silent relay from a closed
                // one.
                s.setSoTimeout(5000);
                return s;
            } catch (java.net.ConnectException e) {
                // Only refused connections are retried. Any other error fails at once.
                if (attempt == 20) throw e;
                Thread.sleep(250);
            }
        }
    }

    /** What comes back before the relay closes the local client, with " (open)" if it is still open after 5 s. */
    private static String answer(Socket s) throws Exception {
        StringBuilder got = new StringBuilder();
        try {
            // Stops at 8 characters, enough for "pong:one". A closed stream ends it sooner.
            for (int c; got.length() < 8 && (c = s.getInputStream().read()) >= 0; ) got.append((char) c);
        } catch (java.net.SocketTimeoutException e) {
            got.append(" (open)");
        }
        return got.toString();
    }
}
