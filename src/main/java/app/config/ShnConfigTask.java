package app.config;

import android.content.Context;

/** PlsConfigTask for the package whose links are at the URL stored under "shn". */
public final class ShnConfigTask extends PlsConfigTask {
    public ShnConfigTask(Context context) {
        super(context, "shn");
    }
}
