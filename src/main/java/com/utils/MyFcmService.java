/*
 * Handles push messages carrying a JSON payload that names a package to promote. If that app is
 * missing and the message is allowed, it opens the store page or shows a notification or dialog,
 * depending on type. Each package acted on is appended to a stored list, so later payloads flagged
 * oldAd skip packages already handled.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.config.PromoHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFcmService extends FirebaseMessagingService {
    /**
     * Because this is false, processPayload skips every payload whose InApp field is 1.
     */
    public static final Boolean inAppEnabled = false;
    public static void processPayload(Context context, String payload) {
        String pn = "";
        String pn_ = "";
        String pn_check = "1";
        Boolean inApp = false;
        Boolean oldAd = false;
        String type = "0";
        try {
            // Fields are read in order and parsing stops at the first missing one, so later fields
            // keep their defaults; a payload without oldAd keeps pn empty and nothing is done.
            JSONObject jsonObject = new JSONObject(payload);
            inApp = jsonObject.getString("InApp").equals("1");
            oldAd = jsonObject.getString("oldAd").equals("1");
            type = jsonObject.getString("type");
            pn = jsonObject.getString("pn");
            pn_ = jsonObject.getString("pn_");
            pn_check = jsonObject.getString("pn_check");
        } catch (Exception ignored){}
        // In-app messages are only handled when in-app handling is enabled
        boolean allowed = inApp ? inAppEnabled : true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Seen package names are stored each followed by ";", so a name matches only in full.
        String oldAds = sp.getString("OldAds", "");
        boolean newAd = true;
        // Only payloads flagged oldAd consult the history; others are acted on even if the package
        // was handled before.
        if (oldAd) {
            // With OldAds "a.b;c.d;" and pn "c.d", ";a.b;c.d;" contains ";c.d;", so the ad is not
            // new; the leading ";" stops pn "b" from matching "a.b".
            if ((";" + oldAds).contains(";" + pn + ";")) newAd = false;
        }
        try {
            // An empty pn skips both the action and the recording.
            if (!pn.equals("") && PromoHelper.isAppMissing(context, pn) && allowed && newAd) {
                if (type.equals("0")) PromoHelper.openStoreLink(context, pn, pn_, pn_check);
                else if (type.equals("1")) PromoHelper.showNotification(context, payload, pn, pn_, pn_check);
                else if (type.equals("2")) PromoHelper.showDialog(context, payload, pn, pn_, pn_check);
                // The package is recorded whenever the checks pass, even for a type other than 0,
                // 1 or 2.
                oldAds += pn + ";";
                sp.edit().putString("OldAds", oldAds).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Only the my_fcm_array data entry is processed; if it is missing, the exception is
            // ignored and the superclass call still runs.
            processPayload(this, message.getData().get("my_fcm_array").toString());
        } catch (Exception ignored){}
        super.onMessageReceived(message);
    }
}
