/*
 * Dialog button handler that asks, through ActivityCompat, for the POST_NOTIFICATIONS permission
 * on the given activity with request code 100; the answer reaches that activity's permission
 * result callback under that code.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.valtavo.MainActivity2;

public final class NotificationPermissionClick implements DialogInterface.OnClickListener {
    public final MainActivity2 activity;

    public NotificationPermissionClick(MainActivity2 mainActivity2) {
        this.activity = mainActivity2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 100);
    }
}
