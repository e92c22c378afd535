package app.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.utils.MyApplication;

import java.util.Locale;

public final  class RemoteConfigListener implements OnCompleteListener<Boolean> {
    public RemoteConfigListener(FirebaseRemoteConfig config) {
        this.config = config;
    }

    public final FirebaseRemoteConfig config ;

    @Override
    public final void onComplete(@NonNull Task<Boolean> task) {
        if (task.isSuccessful()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);

            try {
                String val = config.getString("main");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("mainStr", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("main" + Locale.getDefault().getLanguage());
                if (!val.trim().equals("")) {
                    prefs.edit().putString("mainStrkey", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("srv2");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("srv2", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("hash2");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("hash2", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("bke2");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("bke2", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("mer2");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("mer2", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("met2");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("met2", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("bke21");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("bke21", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("shn");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("shn", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("shn_v");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("shn_v", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("v2x");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("v2x", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("v2x_v");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("v2x_v", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("pls");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("pls", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("pls_v");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("pls_v", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("runV");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("runV", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("runV_v");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("runV_v", val).commit();
                }
            } catch (Exception e) {}

            try {
                String val = config.getString("krd");
                if (!val.trim().equals("")) {
                    prefs.edit().putString("krd", val).commit();
                }
            } catch (Exception e) {}
        }
    }
}
