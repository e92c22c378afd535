/*
 * Cancelling the dialog sets the static flag that ServerRefreshTask's background loop checks once
 * per second.
 */
package app.ui;

import android.content.DialogInterface;

public final class RefreshCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        ServerRefreshTask.cancelled = true;
    }
}
