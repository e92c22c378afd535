package com.alvaza.mci.vpn.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.format.Formatter;

import com.alvaza.mci.vpn.PrivateVpnService;
import com.alvaza.vpn.R;

/** The foreground notification of PrivateVpnService, showing the traffic figures of NetSpeed. */
public class FrontNotification {
    /**
     * One id for every update, so each notify replaces the notification instead of adding one.
     */
    private static final int NotifyId = 1;
    private static final String ChannelId = "private_vpn";
    private static final FrontNotification instance = new FrontNotification();

    public static int getNotifyId() {
        return NotifyId;
    }

    public static FrontNotification getInstance() {
        return instance;
    }

    public Notification getNotification(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance shows it without sound; creating the channel again changes nothing
            // but its name.
            manager.createNotificationChannel(new NotificationChannel(ChannelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, ChannelId);
        } else {
            builder = new Notification.Builder(context);
        }
        NetSpeed speed = NetSpeed.getInstance();
        // e.g. "↓ 1.2 kB/s  ↑ 300 B/s  (5.0 MB / 1.1 MB)": the NetSpeed rates, then the received
        // and sent totals.
        String text = String.format("↓ %s/s  ↑ %s/s  (%s / %s)",
                Formatter.formatShortFileSize(context, speed.getRxSpeed()),
                Formatter.formatShortFileSize(context, speed.getTxSpeed()),
                Formatter.formatShortFileSize(context, PrivateVpnService.getTotalRx()),
                Formatter.formatShortFileSize(context, PrivateVpnService.getTotalTx()));
        return builder.setSmallIcon(R.drawable.mci)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** Takes the current traffic figures and shows them in the notification. */
    public void updateNotification(Context context) {
        // The rates cover the time since the last call, so how often this runs sets the averaging
        // window.
        NetSpeed.getInstance().update();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NotifyId, getNotification(context));
    }
}
