package com.utils;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.valtavo.MainActivity2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program through its launcher activity and prints the screens it reaches:
 * mvn -o -q test -Dtest=Launch. HTTP goes to a loopback proxy that answers 503.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, which the selector below reads back through
        // getAddress().
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
        proxy.start();
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Every URI goes to the loopback proxy, whatever its scheme or host, so no request
                // leaves the machine and each one gets 503.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getAddress()));
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        try {
            MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            System.out.println("started: " + app.getPackageManager().resolveActivity(main, 0).activityInfo.name + " (launcher)");
            Intent next = StartTest.launch(app);
            System.out.println("started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
            // The launcher started nothing before the deadline, so there is no main screen to
            // build.
            if (next == null) return;
            try {
                Robolectric.buildActivity(MainActivity2.class, next).setup();
                System.out.println("MainActivity2 created");
            } catch (Throwable e) {
                System.out.println("MainActivity2 stops at its package-name check: " + e);
            }
        } finally {
            // The default selector is process-wide, so it is put back even when the run throws.
            ProxySelector.setDefault(old);
            proxy.stop(0);
        }
    }
}
