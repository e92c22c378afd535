// Stand-in for Google Play services' Task: a task that has already finished successfully; each
// added listener is called later on the main looper. Nothing reads a result, so none is kept.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        // Fixed, unlike a real Task.
        return true;
    }
}
