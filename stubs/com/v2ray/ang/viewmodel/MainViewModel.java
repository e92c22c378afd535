// Stand-in for the V2Ray library's MainViewModel: the server cache over the stand-in store,
// custom JSON configs, and a real TCP connect test to the current server. The result goes to
// updateTestResultAction and, as the delay (or -1), to the app's ConnectAnimationRunnable.
package com.v2ray.ang.viewmodel;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.utils.MyApplication;
import com.v2ray.ang.util.MmkvManager;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.ui.ConnectAnimationRunnable;

public class MainViewModel {
    public final Application application;
    private final List<MmkvManager.Server> serversCache = new ArrayList<>();
    private final MutableLiveData<String> updateTestResultAction = new MutableLiveData<>();

    public MainViewModel(Application application) {
        this.application = application;
    }

    public final List<MmkvManager.Server> getServersCache() {
        return serversCache;
    }

    public final MutableLiveData<String> getUpdateTestResultAction() {
        return updateTestResultAction;
    }

    public final void reloadServerList() {
        serversCache.clear();
        serversCache.addAll(MmkvManager.INSTANCE.getServers());
    }

    /** Stores a custom JSON config, with the address of its first outbound, and selects it. */
    public final void appendCustomConfigServer(String json) {
        String host = null;
        int port = -1;
        try {
            JSONObject settings = new JSONObject(json).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings");
            JSONObject target = settings.has("vnext")
                    ? settings.getJSONArray("vnext").getJSONObject(0)
                    : settings.getJSONArray("servers").getJSONObject(0);
            host = target.getString("address");
            port = target.getInt("port");
        } catch (Exception e) {
            // no address could be read: the server is kept without one
        }
        MmkvManager.INSTANCE.selectServer(MmkvManager.INSTANCE.addServer(json, host, port));
    }

    /** No-op: the stand-in service sends no broadcasts to listen for. */
    public final void startListenBroadcast() {
    }

    /** Times a TCP connect (3 s timeout) to the current server on a background thread. */
    public final void testCurrentServerRealPing() {
        final MmkvManager.Server server = MmkvManager.INSTANCE.getSelectedServer();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long delay = -1;
                // A plain TCP connect, unlike the library's test through the proxy core.
                if (server != null && server.host != null && server.port > 0) {
                    long start = System.currentTimeMillis();
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(server.host, server.port), 3000);
                        delay = System.currentTimeMillis() - start;
                    } catch (Exception e) {
                        delay = -1;
                    }
                }
                updateTestResultAction.postValue(delay >= 0
                        ? String.format("Success: Connection took %dms", delay)
                        : "Fail to detect internet connection");
                final long result = delay;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The library never calls into the app; this hands the delay on to its
                        // animation.
                        new ConnectAnimationRunnable(MyApplication.mainActivity, result).run();
                    }
                });
            }
        }).start();
    }
}
