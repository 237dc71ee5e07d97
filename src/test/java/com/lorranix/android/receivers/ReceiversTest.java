/*
 * Sends broadcasts to the app's own package under Robolectric and idles the main looper so the
 * receivers run before the asserts. The install-referrer receiver stores the URL-decoded referrer
 * in the saprefs preferences under REFERRER and passes the same string to BrandingObserver's
 * observers. The push receiver posts one notification, and tapping it views the URL that was sent.
 */
package com.lorranix.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installReferrerIsStoredDecodedAndObserversAreTold() {
        List<Object> told = new ArrayList<>();
        // Records every value passed to the observers, in order.
        Observer observer = (o, data) -> told.add(data);
        BrandingObserver.getInstance().addObserver(observer);
        // The observer is removed in finally, so it doesn't stay on the getInstance object for
        // later tests, even when a step throws.
        try {
            Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                    .setPackage(app.getPackageName())
                    .putExtra("referrer", "textcode%3DAB12%26bcode%3D77");
            app.sendBroadcast(intent);
            // Broadcasts are delivered on the main looper, so idling it runs the queued receiver
            // now.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BrandingObserver.getInstance().deleteObserver(observer);
        }
        String stored = app.getSharedPreferences("saprefs", Context.MODE_PRIVATE).getString("REFERRER", null);
        assertEquals("textcode=AB12&bcode=77", stored);
        // Observers are told once, with the decoded string rather than the raw extra.
        assertEquals(List.of("textcode=AB12&bcode=77"), told);
        // A stray "%" can't be decoded: the referrer is stored as it came.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "textcode=AB12&src=50%"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("textcode=AB12&src=50%", app.getSharedPreferences("saprefs", Context.MODE_PRIVATE).getString("REFERRER", null));
    }

    @Test
    public void pushMessagePostsNotificationThatOpensItsUrl() {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .putExtra("message", "Price reduced on 12 Oak St")
                .putExtra("notification_url", "http://127.0.0.1/listing/12");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, so the receiver posts once per message.
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        ShadowNotification shadow = shadowOf(notification);
        assertEquals("Sample Agent", shadow.getContentTitle().toString());
        assertEquals("Price reduced on 12 Oak St", shadow.getContentText().toString());
        // getSavedIntent is the intent that the content PendingIntent was created with.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/listing/12", opened.getDataString());
        assertNotNull(notification.getSmallIcon());
    }
}
