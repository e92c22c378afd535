package app.config;

import android.content.Context;

/** PlsConfigTask for the package whose links are at the URL stored under "v2x". */
public final class AltConfigTask extends PlsConfigTask {
    public AltConfigTask(Context context) {
        // Only the key differs; it fills the same link + i slots as the other loaders.
        super(context, "v2x");
    }
}
