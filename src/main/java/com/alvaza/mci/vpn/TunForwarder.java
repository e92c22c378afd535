/*
 * Reads outgoing packets from the tunnel input in chunks of up to 1400 bytes for as long as the
 * service reports it is connected, and forwards each to the server over the service's TCP or UDP
 * channel. On TCP each packet gets a text header: service.phString, then its length and a
 * per-packet secret from getSecret. On UDP it goes through service.confuse. Sent bytes are added
 * to service.totalTx. End of stream or any of the listed exceptions stops the loop.
 */
package com.alvaza.mci.vpn;

import com.alvaza.mci.vpn.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetConnectedException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

public final class TunForwarder implements Runnable {
    public final FileInputStream input;

    public final PrivateVpnService service;

    public TunForwarder(PrivateVpnService service, FileInputStream input) {
        this.service = service;
        this.input = input;
    }

    @Override
    public final void run() {
        // One buffer is reused for every read, so a forwarded packet is never longer than 1400
        // bytes.
        byte[] bytes = new byte[1400];
        while (service.isConnected) {
            try {
                int len = input.read(bytes, 0, 1400);
                // A read of -1 (end of stream) or 0 ends the forwarder rather than sending an
                // empty packet.
                if (len <= 0) {
                    break;
                }
                if (service.protocol == PrivateVpnService.Protocol.PROTOCOL_TCP) {
                    String sec = service.getSecret(Arrays.copyOfRange(bytes, 0, len));
                    String head = service.phString + String.format(Locale.ENGLISH,
                            "Content-Length: %d\r\n" + "Access-Control-Max-Age: %s\r\n\r\n", len, sec);
                    // For example, a 120-byte header with a 1400-byte payload gives 1520 bytes to
                    // send.
                    int sendCapacity = head.getBytes().length + len;
                    ByteBuffer temp = ByteBuffer.allocate(sendCapacity);
                    temp.put(head.getBytes());
                    temp.put(bytes, 0, len);
                    temp.flip();
                    // A channel write may send fewer bytes than remain, so this repeats, with a 1
                    // ms pause, until the counter reaches zero.
                    while (sendCapacity > 0) {
                        // String literals are interned, so this lock is shared with any code that
                        // synchronizes on "tcp_lock".
                        synchronized ("tcp_lock") {
                            sendCapacity -= service.tcpChannel.write(temp);
                        }
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    service.totalTx += head.length() + len;
                } else if (service.protocol == PrivateVpnService.Protocol.PROTOCOL_UDP) {
                    // Only the first len bytes are meant, and totalTx counts the length of the
                    // result, not of the raw packet.
                    byte[] res = service.confuse(bytes, len);
                    service.totalTx += res.length;
                    synchronized ("udp_lock") {
                        service.udpChannel.write(ByteBuffer.wrap(res));
                    }
                }
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                Logger.getInstance(service).log("OnWrtieC" + e.getClass().getSimpleName());
            } catch (ClosedSelectorException | IOException | NoSuchAlgorithmException | NotYetConnectedException e) {
                Logger.getInstance(service).log("OnWrtie2R" + e.getClass().getSimpleName());
                e.printStackTrace();
                break;
            }
        }
    }
}
