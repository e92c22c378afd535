package com.valtavo;

import android.widget.ListView;

import com.utils.MyApplication;

/**
 * Scrolls the list to the selected index from MyApplication. Any exception from the scroll is
 * caught and ignored.
 */
public final class ScrollRunnable implements Runnable {
    public final ListView listView;

    public ScrollRunnable(ListView listView) {
        this.listView = listView;
    }

    @Override
    public void run() {
        try {
            listView.smoothScrollToPosition(MyApplication.instance.getSelected());
        } catch (Exception e) {
        }
    }
}
