/*
 * Turns an incoming broadcast into a status bar notification. onReceive packs a generated message
 * id and the intent's extras into a JSON object. generateNotification then reads the message text
 * and target URL from that object, builds a notification that opens the URL when tapped, vibrates
 * and posts it.
 */
package com.lorranix.android.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorranix.android.lib.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    public static final String BADGE_COUNT = "notificationcount";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            try {
                JSONObject push = new JSONObject();
                // The cast keeps the low 32 bits of the time and the mask keeps 28 of them. The id
                // is therefore non-negative and at most 268435455, and it serves as both the
                // notification id and the PendingIntent request code.
                push.put("messageid", ((int) System.currentTimeMillis()) & 0xFFFFFFF);
                Log.i("NotificationService", "Message id:" + push.getInt("messageid"));
                if (bundle != null) {
                    // Extras are added after the id, so an extra named messageid replaces the
                    // generated one.
                    for (String key : bundle.keySet()) {
                        push.put(key, bundle.getString(key));
                    }
                }
                generateNotification(context, push, true);
            } catch (JSONException e) {
                // A missing message or notification_url key makes getString throw, so no
                // notification is shown and only a stack trace is printed.
                e.printStackTrace();
            }
        }
    }

    private static void generateNotification(Context context, JSONObject push, boolean notify) throws JSONException {
        if (push != null && push.length() > 0) {
            int icon = R.drawable.icon;
            String title = context.getString(R.string.app_name);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(icon)
                            .setContentTitle(title)
                            .setContentText(push.getString("message"));
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(push.getString("notification_url")));

            PendingIntent contentIntent = PendingIntent.getActivity(context, push.getInt("messageid"), notificationIntent, 0);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setAutoCancel(true);
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // onReceive always passes true, so a 500 ms vibration goes with each notification.
            if(notify){
                vibrator.vibrate(500);
            } else {
                vibrator.cancel();
            }

            mNotificationManager.notify(push.getInt("messageid"), mBuilder.build());
        }
    }
}
