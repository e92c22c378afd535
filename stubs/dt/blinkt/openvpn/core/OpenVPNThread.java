// Stand-in for the OpenVPN library's dt.blinkt.openvpn.core.OpenVPNThread: no tunnel is built.
// It reads the config's "remote host [port]" and "proto udp|tcp" lines and tries that server for
// real (TCP connect, or an OpenVPN hard-reset packet over UDP that the server must answer),
// reporting CONNECTING, then CONNECTED or NOPROCESS, through VpnStatus.
package dt.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ThreadLocalRandom;

public class OpenVPNThread implements Runnable {
    private static OpenVPNThread current;
    private static volatile Context context;
    private final String config;
    private volatile Closeable link;

    /** With a context, the new thread becomes the current connection, replacing any before it. */
    public OpenVPNThread(Context ctx, String config) {
        this.config = config;
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            synchronized (OpenVPNThread.class) {
                close(current);
                current = this;
            }
        }
    }

    @Override
    public void run() {
        String host = null, port = "1194";
        boolean tcp = false;
        for (String line : (config == null ? "" : config).split("\n")) {
            String[] t = line.trim().split("\\s+");
            // Only the first remote is tried and its optional proto field is ignored; OpenVPN
            // falls back to later remotes.
            if (t[0].equals("remote") && t.length > 1 && host == null) {
                host = t[1];
                port = t.length > 2 ? t[2] : port;
            } else if (t[0].equals("proto") && t.length > 1) {
                tcp = t[1].startsWith("tcp");
            }
        }
        report("CONNECTING", host + ":" + port, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        try {
            InetSocketAddress address = new InetSocketAddress(host, Integer.parseInt(port));
            if (tcp) {
                Socket socket = new Socket();
                link = socket;
                socket.connect(address, 3000);
            } else {
                DatagramSocket socket = new DatagramSocket();
                link = socket;
                socket.setSoTimeout(3000);
                socket.connect(address);
                // P_CONTROL_HARD_RESET_CLIENT_V2 (opcode 7, key 0), random session id, no acks, packet id 0
                byte[] reset = new byte[14];
                ThreadLocalRandom.current().nextBytes(reset);
                reset[0] = 0x38;
                reset[9] = reset[10] = reset[11] = reset[12] = reset[13] = 0;
                socket.send(new DatagramPacket(reset, reset.length));
                socket.receive(new DatagramPacket(new byte[2048], 2048));
            }
            synchronized (OpenVPNThread.class) {
                if (current != this) {
                    throw new IOException("stopped");
                }
                context.startService(new Intent(context, OpenVPNService.class));
                report("CONNECTED", host + ":" + port, ConnectionStatus.LEVEL_CONNECTED);
            }
            if (!tcp) {
                return; // UDP stays up until stop()
            }
            byte[] buf = new byte[4096];
            while (((Socket) link).getInputStream().read(buf) >= 0) {
                // TCP stays up until the server or stop() closes the socket
            }
        } catch (Exception e) {
            // a missing remote line, a failed connection or a stop: the connection has ended
        }
        synchronized (OpenVPNThread.class) {
            if (current == this) {
                stop();
            } else {
                close(this);
            }
        }
    }

    /** Ends the current connection, stops the service and reports NOPROCESS. */
    public static synchronized void stop() {
        close(current);
        current = null;
        if (context != null) {
            context.stopService(new Intent(context, OpenVPNService.class));
        }
        report("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private static void close(OpenVPNThread thread) {
        try {
            if (thread != null && thread.link != null) {
                thread.link.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** The app's own texts for the states stand in for the library's state strings. */
    private static void report(String state, String msg, ConnectionStatus level) {
        String name = state.equals("CONNECTED") ? "Connected" : state.equals("CONNECTING") ? "Connecting" : "Disconnected";
        int resId = context == null ? 0 : context.getResources().getIdentifier(name, "string", context.getPackageName());
        VpnStatus.updateStateString(state, msg, resId != 0 ? resId : android.R.string.unknownName, level);
    }
}
