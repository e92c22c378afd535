package com.alvaza.mci.vpn;

/**
 * The private protocol's transport as PrivateVpnService reads it: 1 is UDP, anything else TCP.
 * This version offers no choice for it, so it stays on the default path (TCP).
 */
public class MainActivity {
    /**
     * Any value but 1 selects TCP, so 0 keeps TCP.
     */
    public static int protocol = 0;
}
