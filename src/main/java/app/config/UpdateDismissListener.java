package app.config;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final  class UpdateDismissListener implements android.content.DialogInterface.OnClickListener{
    public final SharedPreferences preferences;

    public UpdateDismissListener(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        preferences.edit().putBoolean("showupdate", false).commit();

    }}
