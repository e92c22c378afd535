package com.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.config.PromoHelper;

public class MyJavascriptInterfaceImpl implements MyJavascriptInterface{
    private Context context;

    /**
     * Instantiate the interface and set the context
     */
    public MyJavascriptInterfaceImpl(Context c) {
        this.context = c;
    }

    @Override
    @JavascriptInterface
    public void onClick(String pn, String pn_, String pn_check) {
        // Callable from page JavaScript; pn is the promoted package (or a link to open).
        PromoHelper.openStoreLink(context, pn, pn_, pn_check);
    }
}
