package com.obvezo.pushnotifications.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app against the back end that backend_url names (the stand-in of stubs/,
 * started first): the host's part, as Android would do it, and what the screen shows at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private static String waitForScreen(TextView screen, CharSequence before) throws InterruptedException {
        for (int i = 0; i < 500 && screen.getText().toString().equals(before.toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return screen.getText().toString();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView screen = controller.get().findViewById(R.id.screen);
        System.out.println("Started, the screen shows:\n" + waitForScreen(screen, app.getString(R.string.loading)));

        // A push of post 3 of stubs/backend-data.json, delivered as GCM delivers it.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("id", "3")
                .putExtra("title", "New opening hours");
        app.sendOrderedBroadcast(message, null);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getString(Notification.EXTRA_TEXT));

        // Opening it: the activity is on top, so it gets the intent through onNewIntent.
        CharSequence before = screen.getText();
        notification.contentIntent.send();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        System.out.println("Opened, the screen shows:\n" + waitForScreen(screen, before));
    }
}
