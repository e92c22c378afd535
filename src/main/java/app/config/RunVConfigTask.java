package app.config;

import android.content.Context;

/** PlsConfigTask for the package whose links are at the URL stored under "runV". */
public final class RunVConfigTask extends PlsConfigTask {
    public RunVConfigTask(Context context) {
        super(context, "runV");
    }
}
