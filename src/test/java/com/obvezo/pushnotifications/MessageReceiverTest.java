/*
 * Checks with Robolectric how PushNotifications.MessageReceiver turns a broadcast shaped like a
 * GCM delivery into a notification. It checks the notification's title and text, the activity and
 * extras that its tap opens, and that a repeated id is replaced. It also checks that a send error
 * shows nothing. Each delivery registers a receiver, sends an ordered broadcast for post 3 and
 * idles the main looper before the asserts.
 */
package com.obvezo.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void deliver(String messageType) {
        deliver(messageType, "New opening hours");
    }

    private void deliver(String messageType, String title) {
        // A new receiver per call, so a second delivery in one test reaches every receiver
        // registered so far.
        app.registerReceiver(new PushNotifications.MessageReceiver(), PushNotifications.getIntentFilter(app));
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("id", "3")
                .putExtra("title", title)
                .putExtra("message_type", messageType);
        app.sendOrderedBroadcast(message, null);
        // Broadcasts are dispatched on the main looper; without idling, no notification would
        // exist yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushBecomesNotificationOpeningReceiverClass() {
        deliver("gcm");

        // Looked up under id 3, the post id carried by the message.
        Notification notification = shadowOf(notifications()).getNotification(3);
        assertEquals("Push example", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New opening hours", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.obvezo.pushnotifications.example.MainActivity", opens.getComponent().getClassName());
        assertEquals("3", opens.getStringExtra("id"));
    }

    @Test
    public void repeatedIdOpensNewestMessage() {
        deliver("gcm");
        deliver("gcm", "Closed on Monday");

        Notification notification = shadowOf(notifications()).getNotification(3);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // Both messages use id 3, so the second notification replaces the first and its pending
        // intent carries the newer extras.
        assertEquals("Closed on Monday", opens.getStringExtra("title"));
    }

    @Test
    public void sendErrorShowsNothing() {
        deliver("send_error");

        // The stub GCM reports this message as send_error, and such a type must give no
        // notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
