/*
 * Shows in one TextView either the title of one post or the titles of all posts from the back end
 * at backend_url. Each intent that reaches the activity, whether at creation or through
 * onNewIntent, goes through show. An intent with a post id loads that post. Any other intent first
 * refreshes the push token and, once registered, loads the post list. Every failure puts its
 * message on the screen.
 */
package com.obvezo.pushnotifications.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obvezo.pushnotifications.PushNotifications;
import com.obvezo.pushnotifications.objects.Post;
import com.obvezo.pushnotifications.objects.Posts;

/**
 * The example app: registers for pushes, shows the posts' titles, and the post that an opened
 * notification names.
 */
public class MainActivity extends Activity {

    /**
     * The same instance must be passed to unregisterReceiver in onDestroy, so it is kept for the
     * activity's lifetime.
     */
    private final PushNotifications.MessageReceiver receiver = new PushNotifications.MessageReceiver();
    private PushNotifications push;
    private TextView screen;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        screen = findViewById(R.id.screen);
        // Endpoint names are appended directly, so this value must end with a slash.
        url = getString(R.string.backend_url);
        push = new PushNotifications(this);
        registerReceiver(receiver, PushNotifications.getIntentFilter(this));
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the notification just opened rather than the launching intent.
        setIntent(intent);
        show(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void show(Intent intent) {
        // The id arrives as a string; parseInt throws NumberFormatException for a non-numeric
        // value.
        String postId = intent.getStringExtra(PushNotifications.ID);
        if (postId != null) {
            push.loadPost(url + "post", Integer.parseInt(postId), new PushNotifications.PostLoadHandler() {
                public void onLoaded(Post post) { screen.setText(post.getTitle()); }
                // An unchanged answer leaves the screen as it was.
                public void onUnchanged() { }
                public void onLoadFailed(String message) { screen.setText(message); }
            });
            return;
        }
        push.refreshToken(url + "register", getString(R.string.sender_id), new PushNotifications.RegisterHandler() {
            public void onRegisterFailed(String message) { screen.setText(message); }
            // Posts load only after registration succeeds.
            public void onRegistered() { loadPosts(); }
        });
    }

    private void loadPosts() {
        push.loadPosts(url + "posts", null, new PushNotifications.PostsLoadHandler() {
            public void onLoaded(Posts posts) {
                StringBuilder titles = new StringBuilder();
                for (Post post : posts.getPosts()) titles.append(post.getTitle()).append('\n');
                // trim drops the newline after the last title.
                screen.setText(titles.toString().trim());
            }
            public void onUnchanged() { }
            public void onLoadFailed(String message) { screen.setText(message); }
        });
    }
}
