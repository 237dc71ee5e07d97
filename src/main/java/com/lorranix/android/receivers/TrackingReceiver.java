/*
 * Handles the install referrer broadcast: it URL-decodes the referrer string, saves it in private
 * preferences and announces it through BrandingObserver. A broadcast with unreadable extras,
 * another action or an empty referrer is logged and dropped.
 */
package com.lorranix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;

public class TrackingReceiver extends BroadcastReceiver {

    public static final String REFERAL_PARAM = "REFERRER";

    private static final String TAG = "TrackingReceiver";

    private static final String PREFS_FILE_NAME = "saprefs";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Received referral URL Event");
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Touch the extras so a malformed parcel fails here
                extras.containsKey(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return;
        }

        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            Log.i(TAG, "This is not the Right intent. exiting");
            return;
        }

        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.length() == 0) {
            Log.i(TAG, "Referrer is null. exiting");
            return;
        }
        Log.i(TAG, "Referrer:" + referrer);
        try {
            // For example, "utm_source%3Dapp" becomes "utm_source=app". If decoding fails, the
            // encoded string is stored unchanged.
            referrer = URLDecoder.decode(referrer, "UTF-8");
            Log.i(TAG, "Decoded referrer:" + referrer);
        } catch (UnsupportedEncodingException e) {

        } catch (UnsupportedCharsetException e) {

        } catch (IllegalArgumentException e) {
            // A stray "%" can't be decoded; the referrer is kept as it came.
        }
        storeReferralParams(context, referrer);
    }


    /**
     * Can also be called directly to store a referrer. The value is saved under the REFERRER key
     * in the saprefs file.
     */
    public static void storeReferralParams(Context context, String referrerString) {

        SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor storageEditor = storage.edit();
        storageEditor.putString(REFERAL_PARAM, referrerString);
        // Observers are notified synchronously before commit runs, so an observer that reads the
        // preferences during the notification still sees the earlier value.
        BrandingObserver.getInstance().updateValue(referrerString);
        // commit writes the change on the calling thread before returning.
        storageEditor.commit();
        Log.i(TAG, REFERAL_PARAM + ":" + referrerString + " Stored...");
    }


}
