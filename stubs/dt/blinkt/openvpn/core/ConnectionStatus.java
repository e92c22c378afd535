// Stand-in for the OpenVPN library's dt.blinkt.openvpn.core.ConnectionStatus: the levels this
// stand-in reports.
package dt.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NOTCONNECTED
}
