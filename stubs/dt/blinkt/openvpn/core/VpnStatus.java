// Stand-in for the OpenVPN library's dt.blinkt.openvpn.core.VpnStatus: a list of state listeners
// that each reported state goes to; a listener added later first gets the last state.
package dt.blinkt.openvpn.core;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static String lastState, lastMessage;
    private static int lastResId;
    private static ConnectionStatus lastLevel;

    public static synchronized void addStateListener(StateListener listener) {
        // A listener added twice is kept twice here, unlike the OpenVPN library, which skips one
        // already added.
        listeners.add(listener);
        if (lastState != null) {
            listener.updateState(lastState, lastMessage, lastResId, lastLevel, null);
        }
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        lastState = state;
        lastMessage = msg;
        lastResId = resId;
        lastLevel = level;
        for (StateListener listener : listeners) {
            listener.updateState(state, msg, resId, level, null);
        }
    }
}
