/*
 * Relays one local TCP client to a remote server through a TLS channel. run binds a non-blocking
 * listener on the local host's port 9050 and waits on a selector. On the first accept it connects
 * to the remote host, wraps that socket in an SSLSocketChannel with a TLSv1.2 client engine, and
 * registers both channels for reads. Each read key's MyInetSocketAddress attachment routes the
 * bytes: channel id -1 is the server side and 1 is the local client. Both directions pass through
 * the shared transfer_buf and server_buf. A closed or failing session sends run back to its outer
 * loop, which rebuilds the listener and selector for the next client.
 */
package dt.blinkt.openvpn.core;

import dt.blinkt.openvpn.core.niossl.SSLSocketChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Listens locally on port 9050 and relays the accepted connection to the
 * remote server over a TLS channel.
 */
public class TunnelSSL implements Runnable {
    public  static final String MyPREFERENCES = "MyPrefs" ;
    /**
     * Size of transfer_buf, which caps one relayed chunk at 32768 bytes; server_buf is eight times
     * larger, so copying a full transfer_buf into it cannot overflow.
     */
    static final int BUFSIZE = 32768;
    /**
     * Length of the per-slot arrays bc, sc and rb; run only ever fills slot 1, through
     * set_channel.
     */
    static final int CHANNELSIZE = 48;

    /**
     * Static, so it is shared by every instance; it gates nearly all log output, including that of
     * printRelayedData.
     */
    static boolean verbose = true;
    private long lastTotalTransfer;
    InetAddress local = null;
    InetAddress remote = null;
    int remote_port = 0;
    String mapping_file = null;

    int channelIndex = 0;
    boolean bc[] = new boolean[CHANNELSIZE];
    SocketChannel sc[] = new SocketChannel[CHANNELSIZE];
    ByteBuffer rb[] = new ByteBuffer[CHANNELSIZE];
    int local_state[], remote_state[];
    boolean encryption_enabled = false;
    /**
     * The plain TCP connection to the remote server; run reads and writes it only through
     * sslSocketChannel, which wraps it.
     */
    SocketChannel server_socket = null;
    SSLSocketChannel sslSocketChannel = null;
    /**
     * Shared by both relay directions in run, which is safe only because a single thread drives
     * the selector and handles one key at a time.
     */
    ByteBuffer transfer_buf = ByteBuffer.allocate(BUFSIZE);
    ByteBuffer write_buf = ByteBuffer.allocate(BUFSIZE * 2);
    ByteBuffer server_buf = ByteBuffer.allocate(BUFSIZE * 8);
    boolean pause = false;
    boolean isTrusted = false;
    // Checks certificates against the platform's default trust store, and the host name that the engine names.
    final TrustManager[] trustAllCerts = new TrustManager[]{
            new X509ExtendedTrustManager() {
                // Falls back to an empty issuer list when the platform trust manager cannot be
                // obtained, rather than propagating the failure.
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    try {
                        return defaultTrustManager().getAcceptedIssuers();
                    } catch (CertificateException e) {
                        return new X509Certificate[0];
                    }
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrustManager().checkClientTrusted(certs, authType);
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrustManager().checkServerTrusted(certs, authType);
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException {
                    defaultTrustManager().checkClientTrusted(certs, authType, socket);
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException {
                    defaultTrustManager().checkServerTrusted(certs, authType, socket);
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException {
                    defaultTrustManager().checkClientTrusted(certs, authType, engine);
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException {
                    defaultTrustManager().checkServerTrusted(certs, authType, engine);
                }
            }};

    /**
     * Builds a new factory on every call, so each certificate check re-reads the platform default
     * store (the well-known meaning of init with a null KeyStore) and uses its first
     * X509ExtendedTrustManager.
     */
    private static X509ExtendedTrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509ExtendedTrustManager) {
                    return (X509ExtendedTrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            // Any lookup failure is rethrown as a CertificateException, so the calling check
            // method fails and the TLS handshake is rejected rather than passing.
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509ExtendedTrustManager available");
    }
    String username;
    private Thread t;
    /**
     * Always returns the message, even when verbose is off; from "a", to "b" and length 10 give
     * "\n[PROXY] a to b (10 bytes)".
     */
    public static String printRelayedData(String from, String to, int length){
        String message =
                "\n[PROXY] "+from+
                        " to "+to+" ("+length+"" +
                        " bytes)";
        if(verbose){
            log("[Proxy].relay()", message);
        }
        return message;
    }

    public TunnelSSL(String _server, int _remoteport) {
        username= username;
        // Only the host name is stored here; run resolves it again at the start of each outer loop
        // pass.
        remote_host = _server;
        remote_port = _remoteport;
        totalTransfer = 0;
    }


    /**
     * Socket address tagged with a channel id and a state.
     */
    public class MyInetSocketAddress extends InetSocketAddress {
        /**
         * Stays -1 unless a constructor with a channel id is used; run treats -1 as the TLS server
         * side and 1 as the local client.
         */
        int channel_id = -1;
        int state = 0;

        public MyInetSocketAddress(int port) {
            super(port);
        }

        public MyInetSocketAddress(int port, int channelid) {
            super(port);
            channel_id = channelid;
        }

        public MyInetSocketAddress(String hostname, int port) {
            super(hostname, port);
        }

        public MyInetSocketAddress(String hostname, int port, int channelid) {
            super(hostname, port);
            channel_id = channelid;
        }

        public MyInetSocketAddress(InetAddress addr, int port) {
            super(addr, port);
        }

        public MyInetSocketAddress(InetAddress addr, int port, int channelid) {
            super(addr, port);
            channel_id = channelid;
        }

        public int channelId() {
            return channel_id;
        }

        public int getState() {
            return state;
        }

        public void setState(int t) {
            state = t;
        }

        /**
         * For example, a client address with channel id 1 ends in " [channel: 1]".
         */
        public String toString() {
            return super.toString() + " [channel: " + channelId() + "]";
        }
    }

    /**
     * Channel slot maintenance.
     */
    private void init_channel(int i) {
        // Gives the slot a fresh BUFSIZE read buffer; free_channel relies on this, because it
        // clears rb[i] and would fail on a slot that was never initialised.
        sc[i] = null;
        rb[i] = ByteBuffer.allocate(BUFSIZE);
        rb[i].clear();
        bc[i] = false;
    }

    /**
     * Close errors are ignored so the slot is always reset; the read buffer is kept and cleared
     * for reuse rather than reallocated.
     */
    private void free_channel(int i, int t) {
        try {
            sc[i].close();
        } catch (Exception e) {
        }

        sc[i] = null;
        rb[i].clear();
        bc[i] = false;
    }

    /**
     * run stores the accepted local client here, always in slot 1.
     */
    private void set_channel(int i, SocketChannel x) {
        sc[i] = x;
    }

    /** Ends the relayed session: the TLS channel to the server and the local client. */
    private void close_session(SocketChannel child_socket) throws IOException {
        // Needs sslSocketChannel to be set; in run it is created before either side is registered
        // for reads, so every read path that calls this has it.
        sslSocketChannel.close();
        if (child_socket != null) {
            child_socket.close();
        }
    }

    String remote_host;
    private long totalTransfer;


    public static void log(String msg) {
            System.out.println(msg);
    }

    /**
     * Prefixes the message with the bracketed method label, for example "[Proxy].relay()".
     */
    public static void log(String method, String msg) {

            System.out.println("[" + method + "]: " + msg);

    }

    public void run() {
        new Random();
        ServerSocketChannel client_socket = null;
        Selector sel = null;
        // Each pass resolves both addresses, rebinds the listener and opens a new selector;
        // continue outerLoop ends a session so that the next client starts with child_socket reset
        // to null.
        outerLoop:
        while (true) {
            Iterator i;
            SelectionKey k;
            Integer channel_id;
            MyInetSocketAddress remote_socket = null;

            try {
                local = InetAddress.getLocalHost();
                // getByName reports an unknown host by throwing, which the catch at the bottom of
                // this loop logs before the loop starts over.
                if ((remote = InetAddress.getByName(remote_host)) == null || local == null) {
                    continue;
                }

                log("[Proxy] [" + remote_host + "] started at " + new Date());
                MyInetSocketAddress local_socket = new MyInetSocketAddress(local, 9050);
                remote_socket = new MyInetSocketAddress(remote, remote_port);
                // The previous listener and selector must be closed first; otherwise port 9050
                // stays taken and the bind below fails, which returns from run for good.
                if (client_socket != null) {
                    sel.close();
                    client_socket.close();
                }
                client_socket = ServerSocketChannel.open();
                client_socket.configureBlocking(false);
                try {
                    // A failed bind, for example because another listener already holds port 9050,
                    // ends this thread instead of retrying.
                    client_socket.socket().bind(local_socket);
                } catch (Exception binx) {
                    log("[Proxy] already binded " + new Date());
                    return;
                }

                sel = Selector.open();

                SocketChannel child_socket;
                // The listener's attachment also has channel id -1, but an accept key is never
                // readable, so it never reaches the read routing below.
                client_socket.register(sel, SelectionKey.OP_ACCEPT, local_socket);

                if(verbose){
                    log("[Proxy] listening on port: " + client_socket.socket().getLocalPort());
                }

                child_socket = null;
                while (true) {
                    try {
                        sel.select();
                        i = sel.selectedKeys().iterator();

                        while (i.hasNext()) {
                            k = (SelectionKey) i.next();
                            // Keys cancelled by a closed channel are dropped without handling.
                            if (k.isValid() == false) {
                                i.remove();
                                continue;
                            }
                            if (k.isReadable()) {
                                // Every channel registered with this selector carries a
                                // MyInetSocketAddress, so the cast holds.
                                MyInetSocketAddress addr = ((MyInetSocketAddress) k.attachment());
                                try {
                                    channel_id = addr.channelId();
                                    int rc = -1;
                                    if (channel_id == -1) {
                                        // data coming back from the TLS server side
                                        try {
                                            transfer_buf.clear();
                                            // rc is the byte count placed in transfer_buf, or -1
                                            // at end of stream, which is handled below by closing
                                            // the session.
                                            rc = sslSocketChannel.read(transfer_buf);
                                            if(verbose){
                                                log("[Proxy] Server Read ("+Integer.toString(rc) + ")");
                                            }
                                            if (rc >= 0) {
                                                if (rc <= 0) {
                                                    if (verbose) {
                                                        log("[Proxy]", "server socket error ! " + toString(addr));
                                                    }
                                                }

                                                // Flipping makes the bytes just read readable; they
                                                // are copied into server_buf and written to the
                                                // client until drained, because a non-blocking write
                                                // may accept only part of them.
                                                transfer_buf.flip();
                                                server_buf.clear();
                                                server_buf.put(transfer_buf);
                                                server_buf.flip();
                                                while (server_buf.remaining() > 0) {
                                                    child_socket.write(server_buf);
                                                }
                                                server_buf.clear();
                                            } else {
                                                if (verbose) {
                                                    log("[Proxy]",
                                                            "Server Channel Fault!! "
                                                                    + toString(addr));
                                                }
                                                close_session(child_socket);
                                                continue outerLoop;
                                            }
                                        } catch (Exception e) {
                                            if (verbose) {
                                                log("[Proxy] Server Loop", "exception: " + e);
                                            }
                                            close_session(child_socket);
                                            continue outerLoop;
                                        }
                                        // The key is removed here because continue skips the
                                        // shared removal at the end of the loop body.
                                        i.remove();
                                        continue;
                                    }

                                    // data from the local client, forwarded to the TLS server
                                    transfer_buf.clear();
                                    try {
                                        do {
                                            try {
                                                if (child_socket != null) {
                                                    rc = child_socket.read(transfer_buf);
                                                }else{
                                                    log("[Proxy]","Client Socket Not Initialized");
                                                }
                                                if(verbose){
                                                    log("[Proxy] Client Read ("+Integer.toString(rc) + ")");
                                                }
                                            } catch (Exception ce) {
                                                log("[Proxy]", "Client Socket Not Initialized " + ce.toString());
                                            }
                                            if (rc < 0) {
                                                if (verbose) {
                                                    log("[Proxy]",
                                                            "Client Closed Channel ("
                                                                    + addr.channelId()
                                                                    + ") on "
                                                                    + toString(addr));
                                                }
                                                close_session(child_socket);
                                                continue outerLoop;
                                            }
                                        } while (rc > 0);
                                    } catch (Exception re) {
                                        if (verbose) {
                                            log("[Proxy]", "Read from channel " + toString(addr));
                                        }
                                    }

                                    // The client's bytes go through server_buf to
                                    // sslSocketChannel, with the write repeated until nothing
                                    // remains, as in the server direction.
                                    transfer_buf.flip();
                                    server_buf.clear();
                                    server_buf.put(transfer_buf);
                                    server_buf.flip();

                                    while (server_buf.remaining() > 0) {
                                        sslSocketChannel.write(server_buf);
                                    }
                                } catch (Exception se) {
                                    if (verbose) {
                                        log("[Proxy] extreme ", "Socket Error! " + toString(addr));
                                        log("[Proxy].loop()", "exception: " + se);
                                    }
                                }
                            } else {
                                if (k.isAcceptable ()) {
                                    // Only one relayed client at a time: the server connection is
                                    // made only when no client is attached yet.
                                    if (child_socket == null) {
                                        // SocketChannel.open with an address connects in blocking
                                        // mode, so the TCP connection to the server exists before
                                        // the channel turns non-blocking and before the local
                                        // client is accepted.
                                        server_socket = SocketChannel.open(remote_socket);
                                        server_socket.configureBlocking(false);
                                        final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                                        sslContext.init(null, trustAllCerts, null);
                                        // Passing the host and port to the engine, with the HTTPS
                                        // endpoint identification set below, makes the
                                        // engine-based trust checks verify the server
                                        // certificate's name against remote_host.
                                        final SSLEngine sslEngine = sslContext.createSSLEngine(remote_host, remote_port);
                                        sslEngine.setUseClientMode(true);
                                        final SSLParameters sslParameters = sslEngine.getSSLParameters();
                                        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                                        sslEngine.setSSLParameters(sslParameters);
                                        sslSocketChannel = new SSLSocketChannel(server_socket, sslEngine, null, null);
                                        // The attachment remote_socket has channel id -1, which
                                        // sends this channel's reads to the server branch above.
                                        sslSocketChannel.getWrappedSocketChannel().register(sel, SelectionKey.OP_READ,remote_socket);
                                        if (verbose) {
                                            log("[Proxy] remote: " + toString(server_socket));
                                        }
                                        try {
                                            ServerSocketChannel channel;
                                            channel = (ServerSocketChannel) k.channel();
                                            child_socket = channel.accept();
                                            // Channel id 1 marks this key as the local client for
                                            // the read routing.
                                            MyInetSocketAddress so =
                                                    new MyInetSocketAddress(
                                                            child_socket.socket().getInetAddress(),
                                                            child_socket.socket().getPort(), 1);
                                            child_socket.configureBlocking(false);
                                            child_socket.register(sel,SelectionKey.OP_READ,so);
                                            set_channel(1, child_socket);
                                            if (verbose) {
                                                log("[Proxy]", "Accepted Local Connection Channel(1) from "+ toString(child_socket));
                                            }
                                        } catch (Exception ce) {
                                            if (verbose) {
                                                log("[Proxy]", "Accept Local Error (not handled proper)! "
                                                        + ce.toString());
                                            }
                                        }
                                    } else {
                                        // one relayed client at a time: a further one is closed
                                        SocketChannel extra = ((ServerSocketChannel) k.channel()).accept();
                                        if (extra != null) {
                                            extra.close();
                                        }
                                    }
                                }
                            }
                            // The selector never clears its selected-key set itself; without this
                            // removal the same key would be handled again after the next select.
                            i.remove();
                        }
                    } catch (Exception channel_ex) {
                        // Leaving the inner loop makes the outer loop close this selector and
                        // listener and bind a new one.
                        if (verbose) {
                            log("[Proxy].outer loop() fatal", "exception: " + channel_ex);
                        }
                        break;
                    }
                }
            }
            catch (Exception e) {
                log("ssl: "+e.toString());
            }
        }
    }

    /**
     * Returns null for a null address. Otherwise it gives host:port, plus the channel id for a
     * MyInetSocketAddress, for example a port of 443 with id 1 gives the host name, ":443 [channel
     * id =1]".
     */
    public String toString(InetSocketAddress x) {
        StringBuilder sb = new StringBuilder();
        if (x == null) {
            return null;
        }
        // getHostName may do a reverse name lookup, so logging can block while a name is resolved.
        sb.append(x.getAddress().getHostName());
        sb.append(':');
        sb.append(x.getPort());
        if (x instanceof MyInetSocketAddress) {
            sb.append(" [channel id =");
            sb.append(((MyInetSocketAddress)x).channelId());
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * Returns the peer of the channel as host:port, or null if there is none.
     */
    public String toString(SocketChannel x) {
        StringBuilder sb = new StringBuilder();
        if (x == null) {
            return null;
        }
        Socket y = x.socket();
        // Both null checks return null, which string concatenation in the log calls prints as
        // "null".
        if (y == null) {
            return null;
        }
        // This is the peer's address, not the local one, so a client on port 51234 yields its host
        // name, a colon and 51234.
        sb.append(y.getInetAddress().getHostName());
        sb.append(':');
        sb.append(y.getPort());
        return sb.toString();
    }

}
