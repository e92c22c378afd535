// Stand-in for the OpenVPN library's dt.blinkt.openvpn.core.niossl.SSLSocketChannel: TLS over a
// java.nio SocketChannel through an SSLEngine, blocking or non-blocking as the channel is set.
// The handshake runs on the first read or write; a non-blocking call returns 0 while it waits.
package dt.blinkt.openvpn.core.niossl;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

public class SSLSocketChannel {
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
    private final SocketChannel channel;
    private final SSLEngine engine;
    // All three buffers are kept in fill mode: position() is the number of bytes held.
    private ByteBuffer netIn, netOut, appIn;
    private boolean started;

    /** The engine's delegated tasks run on the calling thread; an executor or logger is not used. */
    public SSLSocketChannel(SocketChannel channel, SSLEngine engine, Executor taskExecutor, Logger logger) {
        this.channel = channel;
        this.engine = engine;
        netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
    }

    public SocketChannel getWrappedSocketChannel() {
        return channel;
    }

    /** Decrypted bytes put into dst; 0 if none are ready yet (non-blocking), -1 at the end. */
    public synchronized int read(ByteBuffer dst) throws IOException {
        if (!handshake()) {
            return 0;
        }
        int total = 0;
        while (true) {
            if (appIn.position() > 0) {
                appIn.flip();
                int n = Math.min(appIn.remaining(), dst.remaining());
                int limit = appIn.limit();
                appIn.limit(appIn.position() + n);
                dst.put(appIn);
                appIn.limit(limit);
                appIn.compact();
                total += n;
                if (!dst.hasRemaining()) {
                    return total;
                }
            }
            SSLEngineResult r = unwrap();
            if (r.getStatus() == Status.CLOSED) {
                return total > 0 ? total : -1;
            } else if (r.getStatus() == Status.BUFFER_UNDERFLOW) {
                // Records already buffered are all unwrapped; the socket is read only when empty-handed.
                if (total > 0) {
                    return total;
                }
                int n = fill();
                if (n <= 0) {
                    return n;
                }
            } else if (!handshake()) { // post-handshake messages (session tickets, key updates)
                return total;
            }
        }
    }

    /** Encrypts and sends src; returns the bytes taken, 0 while a non-blocking handshake waits. */
    public synchronized int write(ByteBuffer src) throws IOException {
        if (!handshake()) {
            return 0;
        }
        int n = 0;
        while (src.hasRemaining()) {
            SSLEngineResult r = wrap(src);
            if (r.getStatus() == Status.CLOSED) {
                throw new ClosedChannelException();
            }
            n += r.bytesConsumed();
            send();
        }
        return n;
    }

    /** Sends close_notify (best effort) and closes the socket. */
    public synchronized void close() throws IOException {
        try {
            engine.closeOutbound();
            wrap(EMPTY);
            send();
        } catch (IOException e) {
            // close_notify is best effort
        } finally {
            channel.close();
        }
    }

    /** Drives the handshake as far as it goes; true once it is done. */
    private boolean handshake() throws IOException {
        if (!started) {
            started = true;
            engine.beginHandshake();
        }
        while (true) {
            switch (engine.getHandshakeStatus()) {
                case NOT_HANDSHAKING:
                case FINISHED:
                    return true;
                case NEED_TASK:
                    for (Runnable task; (task = engine.getDelegatedTask()) != null; ) {
                        task.run();
                    }
                    break;
                case NEED_WRAP:
                    if (wrap(EMPTY).getStatus() == Status.CLOSED) {
                        throw new SSLException("TLS closed during the handshake");
                    }
                    send();
                    break;
                default: // NEED_UNWRAP
                    SSLEngineResult r = unwrap();
                    if (r.getStatus() == Status.CLOSED) {
                        throw new SSLException("TLS closed during the handshake");
                    } else if (r.getStatus() == Status.BUFFER_UNDERFLOW) {
                        int n = fill();
                        if (n < 0) {
                            throw new EOFException("connection closed during the TLS handshake");
                        } else if (n == 0) {
                            return false;
                        }
                    }
            }
        }
    }

    private SSLEngineResult wrap(ByteBuffer src) throws SSLException {
        SSLEngineResult r;
        while ((r = engine.wrap(src, netOut)).getStatus() == Status.BUFFER_OVERFLOW) {
            netOut = enlarge(netOut, engine.getSession().getPacketBufferSize());
        }
        return r;
    }

    private SSLEngineResult unwrap() throws SSLException {
        netIn.flip();
        try {
            SSLEngineResult r;
            while ((r = engine.unwrap(netIn, appIn)).getStatus() == Status.BUFFER_OVERFLOW) {
                appIn = enlarge(appIn, engine.getSession().getApplicationBufferSize());
            }
            return r;
        } finally {
            netIn.compact();
        }
    }

    /** Reads more TLS bytes: -1 at the end of the stream, 0 if a non-blocking socket has none. */
    private int fill() throws IOException {
        if (!netIn.hasRemaining()) {
            netIn = enlarge(netIn, engine.getSession().getPacketBufferSize());
        }
        return channel.read(netIn);
    }

    /** Writes out all of netOut, waiting on a non-blocking socket until it is taken. */
    private void send() throws IOException {
        netOut.flip();
        while (netOut.hasRemaining()) {
            if (channel.write(netOut) == 0) {
                Thread.yield();
            }
        }
        netOut.clear();
    }

    private static ByteBuffer enlarge(ByteBuffer buffer, int extra) {
        ByteBuffer bigger = ByteBuffer.allocate(buffer.position() + extra);
        buffer.flip();
        return bigger.put(buffer);
    }
}
