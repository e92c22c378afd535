package com.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import app.config.BannerWebClient;

import java.util.Random;

/**
 * The in-house banner: a page built from one myBanner row (its image, and a click that calls
 * MyJavascriptInterfaceImpl for its package). BannerWebClient shows it once the page is up.
 * RandomBanner 1 picks a row at random, else the rows take turns by BannerId.
 */
public class MyAdView extends WebView {

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public MyAdView(Context context) {
        super(context);
        setVisibility(View.GONE);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BannerWebClient(this));
        addJavascriptInterface(new MyJavascriptInterfaceImpl(context), "Android");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try (Cursor c = MyApplication.database.rawQuery("SELECT pn, imgUrl, pn_, pn_check FROM myBanner", null)) {
            // With no rows no page loads, and the view stays hidden.
            if (c.getCount() == 0) return;
            // e.g. BannerId 7 with 3 rows picks row 1; BannerId is not advanced here.
            int row = prefs.getInt("RandomBanner", 0) == 1 ? new Random().nextInt(c.getCount()) : prefs.getInt("BannerId", 0) % c.getCount();
            c.moveToPosition(row);
            // Columns 0, 2 and 3 are pn, pn_ and pn_check, in the order onClick takes them; js
            // keeps each inside its single quotes.
            String click = "Android.onClick('" + js(c.getString(0)) + "','" + js(c.getString(2)) + "','" + js(c.getString(3)) + "')";
            // HTML-encoded because the call sits inside a double-quoted attribute.
            String html = "<html><head><title>MyTITLE</title></head><body style=\"margin:0\" onclick=\"" + TextUtils.htmlEncode(click)
                    + "\"><img src=\"" + TextUtils.htmlEncode(c.getString(1)) + "\" style=\"width:100%\"/></body></html>";
            loadDataWithBaseURL(c.getString(1), html, "text/html", "UTF-8", null);
        }
    }

    private static String js(String s) {
        // Backslashes first, so the ones added before quotes are not doubled again.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }
}
