package com.alvaza.mci.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

/** The VPN interface as far as the host allows: the address is kept, the interface is the file in tun. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * establish() opens this file read-write and does not create it, so it must name an existing
     * file before the builder's establish() runs.
     */
    public static File tun;
    public static InetAddress address;
    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(InetAddress a, int prefix) {
        // Only the last address added is kept; each call overwrites the one before.
        address = a;
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String a, int prefix) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String a) {
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
