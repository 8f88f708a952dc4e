/*
 * Tests PushNotifications end to end against StubBackend, a local HTTP server that each test
 * starts from stubs/backend-data.json and that is stopped after the test. Each call gets an
 * Answer, which implements every handler and records the callback as text. Answers are delivered
 * on the main looper, so await idles that looper until the text appears. The tests cover
 * registering, token refresh, unregistering and linking. They also cover the loads and updates,
 * OAuth signing, basic-auth credentials, request fields and cancelling.
 */
package com.obvezo.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obvezo.pushnotifications.objects.Categories;
import com.obvezo.pushnotifications.objects.Post;
import com.obvezo.pushnotifications.objects.Posts;
import com.obvezo.pushnotifications.objects.UserCategories;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import stubs.backend.StubBackend;

/**
 * Drives PushNotifications against the stand-in back end of stubs/, started on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubBackend backend;
    private String url;

    private PushNotifications start(String... options) throws Exception {
        // Builds the server's arguments: the fixed port and data options first, then any extras.
        // For example, start("--email", "e") gives --port 0 --data stubs/backend-data.json --email
        // e, and port 0 lets the system pick a free port.
        String[] args = new String[options.length + 4];
        System.arraycopy(new String[]{"--port", "0", "--data", "stubs/backend-data.json"}, 0, args, 0, 4);
        System.arraycopy(options, 0, args, 4, options.length);
        backend = StubBackend.start(args);
        // The trailing slash lets endpoint names such as "register" be appended.
        url = "http://127.0.0.1:" + backend.getPort() + "/";
        // A client with no OAuth keys; the signing test builds its own.
        return new PushNotifications(app);
    }

    @After
    public void stop() {
        // backend stays null if start failed before the server was created.
        if (backend != null) backend.stop();
    }

    /**
     * Records the first answer of any handler as text, and what was loaded.
     */
    private static class Answer implements PushNotifications.RegisterHandler,
            PushNotifications.UnregisterHandler, PushNotifications.LinkHandler,
            PushNotifications.CategoriesLoadHandler, PushNotifications.PostLoadHandler,
            PushNotifications.PostsLoadHandler, PushNotifications.UserCategoriesLoadHandler,
            PushNotifications.UserCategoryUpdateHandler, PushNotifications.CategoryUpdateHandler {
        /**
         * Null until a handler fires; await polls it.
         */
        String text;
        /**
         * The parsed object of the last onLoaded, cast by each test to the type it asked for.
         */
        Object loaded;

        public void onRegisterFailed(String message) { text = "failed: " + message; }
        public void onRegistered() { text = "registered"; }
        public void onUnregisterFailed(String message) { text = "failed: " + message; }
        public void onUnregistered() { text = "unregistered"; }
        public void onLinkFailed(String message) { text = "failed: " + message; }
        public void onLinked(String email, Map<String, String> userInfo) {
            // Copying into a TreeMap sorts the printed entries by key, so the text is stable, e.g.
            // {name=Ann, userCategory=1}.
            text = "linked " + email + " " + (userInfo == null ? null : new TreeMap<>(userInfo));
        }
        public void onLoadFailed(String message) { text = "failed: " + message; }
        public void onLoaded(Categories categories) { text = "loaded"; loaded = categories; }
        public void onLoaded(Post post) { text = "loaded"; loaded = post; }
        public void onLoaded(Posts posts) { text = "loaded"; loaded = posts; }
        public void onLoaded(UserCategories userCategories) { text = "loaded"; loaded = userCategories; }
        public void onUnchanged() { text = "unchanged"; }
        public void onUpdateFailed(String message) { text = "failed: " + message; }
        public void onUpdated() { text = "updated"; }
    }

    /**
     * Idles the main looper, where every answer arrives, until the handler has answered.
     */
    private static Answer await(Answer answer) throws InterruptedException {
        // Gives up after 500 rounds of about 10 ms, about five seconds. The text is then still
        // null, so the following assertion fails instead of hanging.
        for (int i = 0; i < 500 && answer.text == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer;
    }

    private Answer refresh(PushNotifications push, String senderId) throws InterruptedException {
        Answer answer = new Answer();
        // An empty sender id makes the stub GCM throw INVALID_SENDER, which comes back through
        // onRegisterFailed.
        push.refreshToken(url + "register", senderId, answer);
        return await(answer);
    }

    @Test
    public void registerSendsTokenAndReportsErrorDetail() throws Exception {
        PushNotifications push = start();
        Answer answer = new Answer();
        push.register(url + "register", "device-1", null, answer);
        assertEquals("registered", await(answer).text);
        // The logged form ends with the fields that the client adds, which pins lang en, os
        // Android and the given token as the last field.
        assertTrue(backend.getLastRequest().contains("lang=en, os=Android, token=device-1}"));

        answer = new Answer();
        // The back end refuses an empty token with 400, and its detail becomes the failure
        // message.
        push.register(url + "register", "", null, answer);
        assertEquals("failed: A token is required", await(answer).text);
    }

    @Test
    public void refreshTokenStoresTokenOnlyWhenAccepted() throws Exception {
        PushNotifications push = start();
        assertEquals("registered", refresh(push, "sender").text);
        String first = push.getToken();
        // Stub GCM tokens are the sender id, a colon and a random UUID.
        assertTrue(first.startsWith("sender:"));

        // The new token takes over the old one's link on the back end.
        Answer answer = new Answer();
        // Linked without user info, so onLinked receives null for it.
        push.link(url + "link", "ann@example.org", answer);
        assertEquals("linked ann@example.org null", await(answer).text);
        // The second refresh yields a new token. updateUserCategory then succeeds, which shows
        // that the link moved to the new token, because an unlinked token gets 403.
        assertEquals("registered", refresh(push, "sender").text);
        assertNotEquals(first, push.getToken());
        answer = new Answer();
        push.updateUserCategory(url + "userCategory", 2, answer);
        assertEquals("updated", await(answer).text);

        String stored = push.getToken();
        Answer refused = new Answer();
        // Neither an unknown endpoint (404) nor a GCM error may replace the stored token.
        push.refreshToken(url + "nowhere", "sender", refused);
        assertEquals("failed: No such endpoint: POST /nowhere", await(refused).text);
        assertEquals("failed: INVALID_SENDER", refresh(push, "").text);
        assertEquals(stored, push.getToken());
    }

    @Test
    public void unregisterTokenClearsItOnceConfirmed() throws Exception {
        PushNotifications push = start();
        refresh(push, "sender");
        String token = push.getToken();
        Answer answer = new Answer();
        push.unregisterToken(url + "unregister", answer);
        assertEquals("unregistered", await(answer).text);
        // The stored token is gone only once the unregister answer has arrived.
        assertNull(push.getToken());

        answer = new Answer();
        // The same token sent again is unknown to the back end, which answers 404.
        push.unregister(url + "unregister", token, answer);
        assertEquals("failed: Unknown token", await(answer).text);
    }

    @Test
    public void linkSendsEmailUserCategoryAndUserInfo() throws Exception {
        PushNotifications push = start();
        refresh(push, "sender");
        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("name", "Ann");

        Answer answer = new Answer();
        // The user category goes as its own field, but onLinked reports it inside the user info
        // map, next to name.
        push.link(url + "link", "ann@example.org", 1, userInfo, answer);
        assertEquals("linked ann@example.org {name=Ann, userCategory=1}", await(answer).text);
        // name sits among the plain form fields, before os and token.
        assertTrue(backend.getLastRequest().contains(", name=Ann, os=Android, token="));
        answer = new Answer();
        // Id 9 is not in the data file, so the back end answers 404.
        push.link(url + "link", "ann@example.org", 9, answer);
        assertEquals("failed: Unknown user category", await(answer).text);
        answer = new Answer();
        // An empty email is refused with 400 before anything is stored.
        push.link(url + "link", "", userInfo, answer);
        assertEquals("failed: An email is required", await(answer).text);
    }

    @Test
    public void loadsParseWhatTheBackEndServes() throws Exception {
        PushNotifications push = start();
        Answer answer = new Answer();
        push.loadCategories(url + "categories", null, answer);
        // get(1) is the second category of the data file; without a registered token it isn't
        // excluded.
        Categories.Category offers = ((Categories) await(answer).loaded).getCategories().get(1);
        assertEquals("Offers", offers.getName());
        assertFalse(offers.isExclude());

        answer = new Answer();
        push.loadPost(url + "post", 3, answer);
        assertEquals("New opening hours", ((Post) await(answer).loaded).getTitle());

        answer = new Answer();
        push.loadPosts(url + "posts", null, answer);
        // With no time given, all three posts of the data file come back.
        assertEquals(3, ((Posts) await(answer).loaded).getPosts().size());

        // Only what was modified since the given time: Partner, of 2026-06-01.
        answer = new Answer();
        push.loadUserCategories(url + "userCategories", new Date(1770000000000L), answer);
        UserCategories.UserCategory partner = ((UserCategories) await(answer).loaded).getUserCategories().get(0);
        assertEquals(2, partner.getId());
    }

    @Test
    public void loadsReportUnchangedAndUnknown() throws Exception {
        PushNotifications push = start();
        Answer answer = new Answer();
        // No post is modified after this time, so the back end answers 304 without a body and the
        // client reports unchanged.
        push.loadPosts(url + "posts", new Date(1800000000000L), answer);
        assertEquals("unchanged", await(answer).text);

        answer = new Answer();
        // Id 99 is not in the data file: 404 with detail Unknown post.
        push.loadPost(url + "post", 99, answer);
        assertEquals("failed: Unknown post", await(answer).text);
    }

    @Test
    public void updateUserCategoryNeedsALinkedToken() throws Exception {
        PushNotifications push = start();
        refresh(push, "sender");
        Answer answer = new Answer();
        push.updateUserCategory(url + "userCategory", 1, answer);
        // The token was registered but never linked, so the back end refuses with 403.
        assertEquals("failed: The token is not linked", await(answer).text);
    }

    @Test
    public void updateCategoryExcludesItsPosts() throws Exception {
        PushNotifications push = start();
        refresh(push, "sender");
        Answer answer = new Answer();
        // The exclusion is stored per token on the back end. The later loads carry the same token,
        // so they show the flag set and skip that category's posts, which leaves only Winter sale.
        push.updateCategory(url + "category", 1, true, answer);
        assertEquals("updated", await(answer).text);

        answer = new Answer();
        push.loadCategories(url + "categories", null, answer);
        assertTrue(((Categories) await(answer).loaded).getCategories().get(0).isExclude());
        answer = new Answer();
        push.loadPosts(url + "posts", null, answer);
        assertEquals("Winter sale", ((Posts) await(answer).loaded).getPosts().get(0).getTitle());
        assertEquals(1, ((Posts) answer.loaded).getPosts().size());
    }

    @Test
    public void signedRequestsCarryAValidSignature() throws Exception {
        // The secret contains &, so both sides must percent-encode it before appending the & that
        // ends the HMAC key.
        start("--consumer-key", "key", "--consumer-secret", "s3cret&more");
        PushNotifications push = new PushNotifications(app, "key", "s3cret&more");
        assertEquals("registered", refresh(push, "sender").text);
        Map<String, String> userInfo = new HashMap<>();
        // Space, *, +, / and é must be percent-encoded alike by client and server, while ~ stays
        // as it is; any difference breaks the signature.
        userInfo.put("name", "Ann Lee*~+/é");
        Answer answer = new Answer();
        push.link(url + "link", "ann@example.org", userInfo, answer);
        assertEquals("linked ann@example.org {name=Ann Lee*~+/é}", await(answer).text);
        answer = new Answer();
        push.loadPosts(url + "posts", null, answer);
        assertEquals("loaded", await(answer).text);

        answer = new Answer();
        // A wrong secret fails the HMAC comparison. An unsigned client fails earlier, because it
        // lacks oauth_signature.
        new PushNotifications(app, "key", "wrong").loadPosts(url + "posts", null, answer);
        assertEquals("failed: Invalid OAuth signature", await(answer).text);
        answer = new Answer();
        new PushNotifications(app).loadPosts(url + "posts", null, answer);
        assertEquals("failed: Missing OAuth signature", await(answer).text);
    }

    @Test
    public void credentialsAreSentUntilCleared() throws Exception {
        // The server demands basic auth, so this first request without credentials gets 401.
        PushNotifications push = start("--email", "ann@example.org", "--password", "pw");
        Answer answer = new Answer();
        push.loadPosts(url + "posts", null, answer);
        assertTrue(await(answer).text.startsWith("failed: "));
        assertTrue(backend.getLastRequest().endsWith(" user=null -> 401"));

        push.setCredentials("ann@example.org", "pw");
        answer = new Answer();
        push.loadPosts(url + "posts", null, answer);
        assertEquals("loaded", await(answer).text);
        assertTrue(backend.getLastRequest().endsWith(" user=ann@example.org -> 200"));

        push.clearCredentials();
        // After clearing, requests go out without the header again.
        answer = new Answer();
        push.loadPosts(url + "posts", null, answer);
        assertTrue(await(answer).text.startsWith("failed: "));
        assertTrue(backend.getLastRequest().endsWith(" user=null -> 401"));
    }

    @Test
    public void operatingSystemAndUserAgentApplyToLaterRequests() throws Exception {
        PushNotifications push = start();
        // Both settings show on the next request: os as a form field, the agent as the User-Agent
        // header.
        push.setOperatingSystem("Wear");
        push.setUserAgent("Example/2.0");
        Answer answer = new Answer();
        push.loadPosts(url + "posts", null, answer);
        await(answer);
        assertTrue(backend.getLastRequest().contains("os=Wear} agent=Example/2.0 "));
    }

    @Test
    public void cancelAllRequestsDropsTheirAnswers() throws Exception {
        PushNotifications push = start();
        Answer answer = new Answer();
        // The back end answers one request at a time: holding it keeps this one in flight.
        synchronized (backend) {
            push.loadPosts(url + "posts", null, answer);
            // The server is still blocked on the lock when this runs, so any answer that arrives
            // later must not reach the handler.
            push.cancelAllRequests();
        }
        // About half a second of idling gives a late answer time to show up.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(answer.text);
    }

    @Test
    public void registrationExpiresWithAppVersion() throws Exception {
        PushNotifications push = start();
        assertNull(push.getToken());
        // With no token held, the registration counts as expired.
        assertTrue(push.isExpired());
        refresh(push, "sender");
        assertFalse(push.isExpired());

        // Storing 0 as appVersion makes isExpired true even though a token is held.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("appVersion", 0).commit();
        assertTrue(push.isExpired());
    }
}
