/*
 * A dismissal listener for the splash app-open ad that does nothing when called.
 */
package com.utils;

public final class SplashFinishCallback implements MyApplication.AdDismissListener {
    @Override
    public final void onDismissed() {
    }
}
