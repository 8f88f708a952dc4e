/*
 * Registers a device's Google Cloud Messaging (GCM) token with a server and keeps it in the app's
 * default shared preferences. It also sends requests that load posts, categories and user
 * categories, link an email, and update categories. Each public method hands its work to a private
 * RequestClient. That client builds a parameter set of token, os, lang and the call's own values,
 * then sends it through an AsyncHttpClient, or through an OAuth-signing subclass when a consumer
 * key and secret were given. Results reach caller-supplied handler interfaces asynchronously. The
 * token, app version and expiration time live under preference keys that saveRegistration writes
 * and getToken and isExpired read. A static BroadcastReceiver turns incoming GCM messages into
 * status-bar notifications.
 */
package com.obvezo.pushnotifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.obvezo.pushnotifications.objects.Categories;
import com.obvezo.pushnotifications.objects.Error;
import com.obvezo.pushnotifications.objects.Post;
import com.obvezo.pushnotifications.objects.Posts;
import com.obvezo.pushnotifications.objects.UserCategories;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK main binding class
 */
public class PushNotifications {

    /**
     * Extras key that MessageReceiver parses as the integer notification id and PendingIntent
     * request code.
     */
    public static final String ID = "id";
    /**
     * Extras key whose value MessageReceiver shows as the notification's content text.
     */
    public static final String TITLE = "title";

    private static final String TAG = PushNotifications.class.toString();
    /**
     * Set once by the private constructor; every network call goes through it, and setCredentials
     * and clearCredentials reach into its client field directly.
     */
    private RequestClient requestClient;
    private Context context;
    /**
     * Created lazily by getGcmInstance on first use, so constructing this object needs no GCM
     * call.
     */
    private GoogleCloudMessaging gcm;

    /**
     * Creates a PushNotifications object
     * @param context A context
     */
    public PushNotifications(Context context) {
        // With no consumer key, requests go out unsigned; "Android" is the os parameter sent until
        // setOperatingSystem changes it.
        this(context, new RequestClient(context, "Android"));
    }

    /**
     * Creates a PushNotifications object
     * @param context A context
     * @param consumerKey The OAuth consumer key used to sign requests
     * @param consumerSecret The OAuth consumer secret used to sign requests
     */
    public PushNotifications(Context context, String consumerKey, String consumerSecret) {
        // An empty key or secret falls back to an unsigned client; a null key or secret throws
        // NullPointerException when RequestClient calls isEmpty on it.
        this(context, new RequestClient(context, "Android", consumerKey, consumerSecret));
    }

    private PushNotifications(Context context, RequestClient requestClient) {
        this.context = context;
        this.requestClient = requestClient;
    }

    /**
     * Builds each request's parameters and response handler and routes the request to a plain or
     * signing HTTP client; one instance is shared by all calls of its PushNotifications.
     */
    private static class RequestClient {

        /**
         * Not final, because setOperatingSystem replaces it; each request reads it when its
         * parameters are built, so a change affects only later requests.
         */
        private String osName;
        private final Context context;
        private final AsyncHttpClient client;

        public RequestClient(Context context, String osName) {
            this(context, osName, new AsyncHttpClient());
        }

        public RequestClient(Context context, String osName, String consumerKey, String
                consumerSecret) {
            // Signing is chosen once here: both key and secret must be non-empty, otherwise every
            // request of this client goes out unsigned.
            this(context, osName, (consumerKey.isEmpty() || consumerSecret.isEmpty()) ? new AsyncHttpClient()
                    : new OAuthHttpClient(consumerKey, consumerSecret));
        }

        private RequestClient(Context context, String osName, AsyncHttpClient client) {
            this.client = client;
            // Every client starts with this agent; setUserAgent replaces it for later requests.
            this.client.setUserAgent("PushNotifications/1.6");
            this.context = context;
            this.osName = osName;
        }

        /**
         * Every request in this class is sent with this same context, so cancelling by context
         * cancels all of them; true allows in-flight requests to be interrupted.
         */
        public void cancelRequests() {
            client.cancelRequests(context, true);
        }

        public void setUserAgent(String userAgent) {
            client.setUserAgent(userAgent);
        }

        /**
         * Sends a GET for one post by id, using the token stored in preferences, and reports the
         * parsed Post, a 304 as unchanged, or an error message.
         */
        public void loadPost(String url, int id, final PostLoadHandler handler) {
            final SignedRequestParams params = new SignedRequestParams();
            params.put("token", getToken());
            params.put("os", osName);
            params.put("lang", Locale.getDefault().getLanguage());
            params.put("id", String.valueOf(id));

            // Success parses the body as a Post, and a JSONException from parsing is reported as a
            // load failure rather than thrown.
            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        Post post = new Post(response);
                        handler.onLoaded(post);
                    } catch (JSONException e) {
                        handler.onLoadFailed(e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    handler.onLoadFailed(throwable.getLocalizedMessage());
                }

                // Only this JSON-body failure overload checks for 304 Not Modified; a non-JSON
                // failure body goes to the string overload above and is always reported as a
                // failure.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if(statusCode == HttpStatus.SC_NOT_MODIFIED) handler.onUnchanged();
                        else
                            handler.onLoadFailed(new Error(errorResponse).getDetail());
                    } catch(Exception e) {
                        // Any exception while reading the error body as an Error, including a null
                        // body, falls back to the transport throwable's message.
                        handler.onLoadFailed(throwable.getLocalizedMessage());
                    }
                }
            };

            // The signing client is used through getSigned so the OAuth parameters are added
            // before sending; a plain client sends the parameters as they are.
            if(client instanceof OAuthHttpClient) {
                ((OAuthHttpClient)client).getSigned(context, url, params, responseHandler);
            } else {
                client.get(context, url, params, responseHandler);
            }
        }

        /**
         * POSTs the stored token with the user category id; success ignores the response body.
         */
        public void updateUserCategory(String url, int id, final UserCategoryUpdateHandler handler) {
            final SignedRequestParams params = new SignedRequestParams();
            params.put("token", getToken());
            params.put("os", osName);
            params.put("lang", Locale.getDefault().getLanguage());
            params.put("id", String.valueOf(id));

            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    handler.onUpdated();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                      Throwable throwable) {
                    try {
                        // The error body is decoded as UTF-8 JSON; a null body makes the String
                        // constructor throw, which the catch below turns into the throwable's
                        // message.
                        JSONObject errorJson = new JSONObject(new String(errorResponse, "UTF-8"));
                        handler.onUpdateFailed(new Error(errorJson).getDetail());
                    } catch(Exception e) {
                        handler.onUpdateFailed(throwable.getLocalizedMessage());
                    }
                }
            };

            if(client instanceof OAuthHttpClient) {
                ((OAuthHttpClient)client).postSigned(context, url, params, responseHandler);
            } else {
                client.post(context, url, params, responseHandler);
            }
        }

        /**
         * Like updateUserCategory, but also sends exclude as the text "true" or "false".
         */
        public void updateCategory(String url, int id, boolean exclude, final CategoryUpdateHandler handler) {
            final SignedRequestParams params = new SignedRequestParams();
            params.put("token", getToken());
            params.put("os", osName);
            params.put("lang", Locale.getDefault().getLanguage());
            params.put("id", String.valueOf(id));
            params.put("exclude", String.valueOf(exclude));

            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    handler.onUpdated();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                      Throwable throwable) {
                    try {
                        JSONObject errorJson = new JSONObject(new String(errorResponse, "UTF-8"));
                        handler.onUpdateFailed(new Error(errorJson).getDetail());
                    } catch(Exception e) {
                        handler.onUpdateFailed(throwable.getLocalizedMessage());
                    }
                }
            };

            if(client instanceof OAuthHttpClient) {
                ((OAuthHttpClient)client).postSigned(context, url, params, responseHandler);
            } else {
                client.post(context, url, params, responseHandler);
            }
        }

        /**
         * Unlike the other calls, this one sends the token passed in rather than the stored one,
         * so any token can be unregistered.
         */
        public void unregister(String url, String token, final UnregisterHandler handler) {
            final SignedRequestParams params = new SignedRequestParams();
            params.put("token", token);
            params.put("os", osName);
            params.put("lang", Locale.getDefault().getLanguage());

            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    handler.onUnregistered();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                      Throwable throwable) {
                    try {
                        JSONObject errorJson = new JSONObject(new String(errorResponse, "UTF-8"));
                        handler.onUnregisterFailed(new Error(errorJson).getDetail());
                    } catch(Exception e) {
                        handler.onUnregisterFailed(throwable.getLocalizedMessage());
                    }
                }
            };

            if(client instanceof OAuthHttpClient) {
                ((OAuthHttpClient)client).postSigned(context, url, params, responseHandler);
            } else {
                client.post(context, url, params, responseHandler);
            }
        }

        /**
         * Sends the new token and, when one is given, the previous token, so the server can
         * replace the old entry; a null prevToken leaves that parameter out.
         */
        public void register(String url, String token, String prevToken, final RegisterHandler
                handler) {
            final SignedRequestParams params = new SignedRequestParams();
            params.put("os", osName);
            params.put("token", token);
            params.put("lang", Locale.getDefault().getLanguage());

            if (prevToken != null) {
                params.put("prevToken", prevToken);
            }

            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    handler.onRegistered();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                      Throwable throwable) {
                    try {
                        JSONObject errorJson = new JSONObject(new String(errorResponse, "UTF-8"));
                        handler.onRegisterFailed(new Error(errorJson).getDetail());
                    } catch(Exception e) {
                        handler.onRegisterFailed(throwable.getLocalizedMessage());
                    }
                }
            };

            if(client instanceof OAuthHttpClient) {
                ((OAuthHttpClient)client).postSigned(context, url, params, responseHandler);
            } else {
                client.post(context, url, params, responseHandler);
            }
        }

        /**
         * The caller's userInfo seeds the parameters; os, token, lang and email are put
         * afterwards, so entries in userInfo with those names are overwritten.
         */
        public void link(String url, final String email, final Map<String, String> userInfo,
                          final LinkHandler handler) {
            final SignedRequestParams params = new SignedRequestParams(userInfo);
            params.put("os", this.osName);
            params.put("token", this.getToken());
            params.put("lang", Locale.getDefault().getLanguage());
            params.put("email", email);

            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Echoes back the email and map given to link, not anything from the
                    // response.
                    handler.onLinked(email, userInfo);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                      Throwable throwable) {
                    try {
                        JSONObject errorJson = new JSONObject(new String(errorResponse, "UTF-8"));
                        handler.onLinkFailed(new Error(errorJson).getDetail());
                    } catch(Exception e) {
                        handler.onLinkFailed(throwable.getLocalizedMessage());
                    }
                }
            };

            if(client instanceof OAuthHttpClient) {
                ((OAuthHttpClient)client).postSigned(this.context, url, params, responseHandler);
            } else {
                client.post(this.context, url, params, responseHandler);
            }
        }

        /**
         * Reads the same preference key as PushNotifications.getToken(); null when no token is stored.
         */
        private String getToken() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getString("registration_id", null);
        }

        /**
         * A GET whose optional timestamp asks only for categories changed since that date; a 304
         * reply becomes onUnchanged.
         */
        public void loadCategories(String url, Date modifiedSince, final CategoriesLoadHandler
                                            handler) {
            SignedRequestParams params = new SignedRequestParams();
            params.put("token", getToken());
            params.put("os", osName);
            params.put("lang", Locale.getDefault().getLanguage());
            if(modifiedSince != null) {
                // Sent in whole seconds with the milliseconds truncated: a Date of 90,500 ms since
                // the epoch is sent as "90".
                params.put("timestamp", String.valueOf(modifiedSince.getTime()/1000));
            }

            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        Categories categories = new Categories(response);
                        handler.onLoaded(categories);
                    } catch (JSONException e) {
                        handler.onLoadFailed(e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    handler.onLoadFailed(throwable.getLocalizedMessage());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if(statusCode == HttpStatus.SC_NOT_MODIFIED) handler.onUnchanged();
                        else
                            handler.onLoadFailed(new Error(errorResponse).getDetail());
                    } catch(Exception e) {
                        handler.onLoadFailed(throwable.getLocalizedMessage());
                    }
                }
            };

            if(client instanceof OAuthHttpClient) {
                ((OAuthHttpClient)client).getSigned(context, url, params, responseHandler);
            } else {
                client.get(context, url, params, responseHandler);
            }
        }

        /**
         * Same request and result pattern as loadCategories, parsing the body as Posts.
         */
        public void loadPosts(String url, Date modifiedSince, final PostsLoadHandler handler) {
            SignedRequestParams params = new SignedRequestParams();
            params.put("token", getToken());
            params.put("os", osName);
            params.put("lang", Locale.getDefault().getLanguage());
            if(modifiedSince != null) {
                params.put("timestamp", String.valueOf(modifiedSince.getTime()/1000));
            }

            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        Posts posts = new Posts(response);
                        handler.onLoaded(posts);
                    } catch (JSONException e) {
                        handler.onLoadFailed(e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    handler.onLoadFailed(throwable.getLocalizedMessage());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if(statusCode == HttpStatus.SC_NOT_MODIFIED) handler.onUnchanged();
                        else
                            handler.onLoadFailed(new Error(errorResponse).getDetail());
                    } catch(Exception e) {
                        handler.onLoadFailed(throwable.getLocalizedMessage());
                    }
                }
            };

            if(client instanceof OAuthHttpClient) {
                ((OAuthHttpClient)client).getSigned(context, url, params, responseHandler);
            } else {
                client.get(context, url, params, responseHandler);
            }
        }

        /**
         * Same request and result pattern as loadCategories, parsing the body as UserCategories.
         */
        public void loadUserCategories(String url, Date modifiedSince, final UserCategoriesLoadHandler
                handler) {
            SignedRequestParams params = new SignedRequestParams();
            params.put("token", getToken());
            params.put("os", osName);
            params.put("lang", Locale.getDefault().getLanguage());
            if(modifiedSince != null) {
                params.put("timestamp", String.valueOf(modifiedSince.getTime()/1000));
            }

            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        UserCategories userCategories = new UserCategories(response);
                        handler.onLoaded(userCategories);
                    } catch (JSONException e) {
                        handler.onLoadFailed(e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    handler.onLoadFailed(throwable.getLocalizedMessage());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if(statusCode == HttpStatus.SC_NOT_MODIFIED) handler.onUnchanged();
                        else
                            handler.onLoadFailed(new Error(errorResponse).getDetail());
                    } catch(Exception e) {
                        handler.onLoadFailed(throwable.getLocalizedMessage());
                    }
                }
            };

            if(client instanceof OAuthHttpClient) {
                ((OAuthHttpClient)client).getSigned(context, url, params, responseHandler);
            } else {
                client.get(context, url, params, responseHandler);
            }
        }

        public void setOperatingSystem(String osName) {
            this.osName = osName;
        }

        /**
         * RequestParams that can compute an OAuth 1.0 HMAC-SHA1 signature over its own current
         * contents; OAuthHttpClient adds the oauth_ fields and the signature to it.
         */
        private static class SignedRequestParams extends RequestParams {

            public SignedRequestParams() {
                super();
            }

            public SignedRequestParams(Map<String, String> params) {
                super(params);
            }

            /**
             * Builds the normalized parameter string: percent-encode each name and value, sort by
             * encoded name then encoded value, join as name=value pairs with "&"; for b=2 and
             * "a"="x y" the result is "a=x%20y&b=2".
             */
            private String canonicalParams() {
                List<BasicNameValuePair> encodedParams = new LinkedList<>();
                for (BasicNameValuePair pair : getParamsList()) {
                    encodedParams.add(new BasicNameValuePair(percentEncode(pair.getName()),
                            percentEncode(pair.getValue())));

                }

                // Encoded values are never null, because percentEncode turns null into an empty
                // string, so the value comparison cannot throw.
                Collections.sort(encodedParams, new Comparator<BasicNameValuePair>() {
                    public int compare(BasicNameValuePair one, BasicNameValuePair two) {
                        int nameCompare = one.getName().compareTo(two.getName());
                        if (nameCompare == 0) {
                            return one.getValue().compareTo(two.getValue());
                        }
                        return nameCompare;
                    }
                });

                StringBuilder encodedParameters = new StringBuilder();
                for (BasicNameValuePair param : encodedParams) {
                    if (encodedParameters.length() > 0) {
                        encodedParameters.append("&");
                    }
                    encodedParameters.append(param.getName());
                    encodedParameters.append("=");
                    encodedParameters.append(param.getValue());
                }

                return encodedParameters.toString();
            }

            /**
             * Keeps only the lowercased scheme, the lowercased authority (user info and port
             * included) and the path; the query and fragment are dropped because query values are
             * signed through canonicalParams instead.
             */
            private String normalizeUrl(String url) {
                try {
                    URL u = new URL(url);
                    return u.getProtocol().toLowerCase(Locale.ENGLISH) + "://"
                            + u.getAuthority().toLowerCase(Locale.ENGLISH)
                            + u.getPath();
                } catch (MalformedURLException e) {
                    // A malformed URL surfaces as an unchecked exception thrown out of getSigned
                    // or postSigned to the caller, before any request is sent.
                    throw new RuntimeException(e.getMessage(), e);
                }
            }

            /**
             * The parameter string is encoded a second time here, so "a=x%20y" appears in the base
             * string as "a%3Dx%2520y".
             */
            private String signatureBaseString(String method, String url) {
                return method
                        + "&" + percentEncode(normalizeUrl(url))
                        + "&" + percentEncode(canonicalParams());
            }

            /**
             * URLEncoder does HTML form encoding, so the replacements make it RFC 3986 style: "a
             * b*~" first becomes "a+b*%7E", then "a%20b%2A~". A literal "+" in the input is
             * already "%2B", so only spaces are rewritten.
             */
            private static String percentEncode(String s) {
                if (s == null) {
                    return "";
                }
                try {
                    return URLEncoder.encode(s, "UTF-8")
                            .replace("+", "%20")
                            .replace("*", "%2A")
                            .replace("%7E", "~");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }

            /**
             * With no token secret, the key ends in "&" followed by nothing, as percentEncode
             * turns null into an empty string.
             */
            public String signRequest(String method, String url, String consumerSecret) {
                return hmacSha1Sign(method, url, consumerSecret, null);
            }

            /**
             * The key is the encoded consumer secret and encoded token secret joined by "&". The
             * HMAC-SHA1 digest of the base string is Base64 encoded. The 20-byte digest gives 28
             * characters, and trim removes the trailing newline that Base64.DEFAULT appends.
             */
            public String hmacSha1Sign(String method, String url, String consumerSecret, String
                    tokenSecret) {
                try {
                    String signatureKey = percentEncode(consumerSecret) + "&" + percentEncode
                            (tokenSecret);
                    SecretKeySpec keySpec = new SecretKeySpec(signatureKey.getBytes("UTF-8"),
                            "HmacSHA1");

                    Mac mac = Mac.getInstance("HmacSHA1");
                    mac.init(keySpec);

                    // Perform the HMAC calculation
                    byte[] signatureBytes = mac.doFinal(signatureBaseString(method, url).getBytes("UTF-8"));

                    // Base64 encode the result
                    return Base64.encodeToString(signatureBytes, Base64.DEFAULT).trim();
                } catch (Exception e) {
                    // Any failure, such as a missing algorithm or bad key, is rethrown unchecked,
                    // so the request is never sent.
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }

        /**
         * An AsyncHttpClient whose getSigned and postSigned add OAuth consumer-key fields and an
         * HMAC-SHA1 signature; the inherited get and post stay unsigned.
         */
        private static class OAuthHttpClient extends AsyncHttpClient {
            private String consumerKey;
            private String consumerSecret;
            private NonceSource nonceSource = new NonceSource();

            public OAuthHttpClient(String consumerKey, String consumerSecret) {
                this.consumerKey = consumerKey;
                this.consumerSecret = consumerSecret;
            }

            /**
             * Changes params in place and returns the same object. The signature is computed after
             * the four oauth_ fields are added, so they are part of the signed string.
             * oauth_signature is put last, so it is not.
             */
            private SignedRequestParams addOAuthParams(SignedRequestParams params, String method, String url) {
                params.put("oauth_consumer_key", consumerKey);
                params.put("oauth_timestamp", getTimestamp());
                params.put("oauth_nonce", generateNonce());
                params.put("oauth_signature_method", "HMAC-SHA1");

                String signature = params.signRequest(method, url, consumerSecret);
                params.put("oauth_signature", signature);

                return params;
            }

            /**
             * Long plus Integer adds as long; nextInt can be negative, so a timestamp of 1000
             * seconds and a random value of -5 yield "995".
             */
            private  String generateNonce() {
                return String.valueOf(getTimestampSeconds() + nonceSource.nextRandom());

            }

            private String getTimestamp() {
                return String.valueOf(getTimestampSeconds());
            }

            /**
             * Milliseconds from NonceSource, truncated to whole seconds, serve both the timestamp
             * and the nonce base.
             */
            private Long getTimestampSeconds() {
                return (nonceSource.currentTimeMillis() / 1000);
            }

            public RequestHandle postSigned(Context context, String url, SignedRequestParams
                    requestParams, ResponseHandlerInterface responseHandler) {
                SignedRequestParams signedParams = addOAuthParams(requestParams,
                                                            "POST", url);
                // The HTTP method named in the signature must match the one used to send, so this
                // path signs with "POST" and posts.
                return super.post(context, url, signedParams, responseHandler);
            }

            public RequestHandle getSigned(Context context, String url, SignedRequestParams
                    requestParams, ResponseHandlerInterface responseHandler) {
                SignedRequestParams signedParams = addOAuthParams(requestParams,
                                                            "GET", url);
                // Signed with "GET" and sent as a GET, so the oauth_ fields travel in the query
                // string.
                return super.get(context, url, signedParams, responseHandler);
            }


            /**
             * Holds the clock and the SecureRandom used for timestamps and nonces in one place.
             */
            static class NonceSource {
                private final Random random = new SecureRandom();

                Long currentTimeMillis() {
                    return System.currentTimeMillis();
                }

                Integer nextRandom() {
                    return random.nextInt();
                }
            }
        }
    }

    /**
     * Links the stored GCM token with an email
     * @param url The URL of the endpoint
     * @param email The email to link
     * @param userCategory The user category to send along
     * @param handler A LinkHandler
     */
    public void link(String url, String email, int userCategory, final LinkHandler handler) {
        // Sends no extra user information, only the user category.
        link(url, email, userCategory, null, handler);
    }

    /**
     * Callbacks for link; onLinked receives the email and map that were sent, not data from the
     * response.
     */
    public interface LinkHandler {

        /**
         * Linking failed
         * @param message The cause of the error
         */
        void onLinkFailed(String message);

        /**
         * The token has been linked
         * @param email The input email
         * @param userInfo The input user information
         */
        void onLinked(String email, Map<String, String> userInfo);
    }

    /**
     * Links the stored GCM token with an email
     * @param url The URL of the endpoint
     * @param email The email to link
     * @param userCategory The user category to send along
     * @param userInfo Additional information
     * @param handler A LinkHandler
     */
    public void link(String url, String email, int userCategory, Map<String, String> userInfo,
                     final LinkHandler handler) {
        // Copies into a new map so the caller's map is never modified; userCategory is put after
        // the copy, so it replaces a "userCategory" key in userInfo.
        Map<String, String> params = new HashMap<>();
        if(userInfo != null) {
            for (Map.Entry<String, String> stringEntry : userInfo.entrySet()) {
                params.put(stringEntry.getKey(), stringEntry.getValue());
            }
        }
        params.put("userCategory", String.valueOf(userCategory));
        requestClient.link(url, email, params, handler);
    }

    /**
     * Links the email with no extra parameters, passing null as the user information map.
     */
    public void link(String url, String email, final LinkHandler handler) {
        requestClient.link(url, email, null, handler);
    }

    /**
     * Links the stored GCM token with an email
     * @param url The URL of the endpoint
     * @param email The email to link
     * @param userInfo Additional information
     */
    public void link(String url, String email, Map<String, String> userInfo,
                     final LinkHandler handler) {
        requestClient.link(url, email, userInfo, handler);
    }

    /**
     * Loads the latest categories
     *
     * @param url The URL of the endpoint
     * @param modifiedSince The date return categories modified since
     * @param handler The CategoriesLoadHandler
     */
    public void loadCategories(String url, Date modifiedSince, final CategoriesLoadHandler handler) {
        // The result reaches handler later, from the HTTP client's response callbacks.
        requestClient.loadCategories(url, modifiedSince, handler);
    }

    public interface CategoriesLoadHandler {

        /**
         * Categories loading failed
         * @param message The cause of the error
         */
        void onLoadFailed(String message);

        /**
         * Categories loading succeeded
         * @param categories latest categories
         */
        void onLoaded(Categories categories);

        /**
         * Categories didn't change
         */
        void onUnchanged();
    }

    /**
     * Loads a post
     *
     * @param url The URL of the endpoint
     * @param postId The id of the post you want to retrieve
     * @param handler The PostLoadHandler
     */
    public void loadPost(String url, int postId, final PostLoadHandler handler) {
        requestClient.loadPost(url, postId, handler);
    }

    public interface PostLoadHandler {
        /**
         * Post loading failed
         * @param message The cause of the error
         */
        void onLoadFailed(String message);

        /**
         * Post loading succeeded
         * @param post the loaded post
         */
        void onLoaded(Post post);

        /**
         * Post didn't change
         */
        void onUnchanged();
    }
    /**
     * Loads the latest posts
     *
     * @param url The URL of the endpoint
     * @param modifiedSince The date return posts modified since
     * @param handler The PostsLoadHandler
     */
    public void loadPosts(String url, Date modifiedSince, final PostsLoadHandler handler) {
        requestClient.loadPosts(url, modifiedSince, handler);
    }

    public interface PostsLoadHandler {
        /**
         * Posts loading failed
         * @param message The cause of the error
         */
        void onLoadFailed(String message);

        /**
         * Posts loading succeeded
         * @param posts latest posts
         */
        void onLoaded(Posts posts);

        /**
         * Posts didn't change
         */
        void onUnchanged();
    }

    /**
     * Loads the latest user categories
     *
     * @param url The URL of the endpoint
     * @param modifiedSince The date to filter the user categories to retrieve
     * @param handler The UserCategoriesLoadHandler
     */
    public void loadUserCategories(String url, Date modifiedSince, final UserCategoriesLoadHandler
            handler) {
        requestClient.loadUserCategories(url, modifiedSince, handler);
    }

    public interface UserCategoriesLoadHandler {
        /**
         * Categories loading failed
         * @param message The cause of the error
         */
        void onLoadFailed(String message);

        /**
         * Categories loading succeeded
         * @param userCategories latest user categories
         */
        void onLoaded(UserCategories userCategories);

        /**
         * User Categories didn't change
         */
        void onUnchanged();
    }

    /**
     * Force update the GCM token in PushNotifications and in memory
     *
     * @param url The URL of the endpoint
     * @param senderId Your Google Developers Console Project ID
     */
    public void refreshToken(final String url, final String senderId) {
        // With no handler, success only stores the token and failures go unreported.
        refreshToken(url, senderId, null);
    }

    /**
     * Force update the GCM token in PushNotifications and in memory
     *
     * @param url The URL of the endpoint
     * @param senderId Your Google Developers Console Project ID
     */
    public void refreshToken(final String url, final String senderId, final RegisterHandler
            registerHandler) {
        // GoogleCloudMessaging.register is a blocking network call, so it runs in doInBackground;
        // onPostExecute then runs on the main thread to start the server registration.
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                return registerInBackground();
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                onRegistrationResult(result);
            }

            private HashMap<String, String> registerInBackground() {
                // The map carries either a "token" entry or an "errorMessage" entry, so the main
                // thread learns the outcome without an exception crossing threads.
                HashMap<String, String> map = new HashMap<>();
                try {
                    map.put("token", getGcmInstance().register(senderId));
                } catch (IOException e) {
                    map.put("errorMessage", e.getLocalizedMessage());
                }
                return map;
            }

            protected void onRegistrationResult(HashMap<String, String> result) {
                final String token = result.get("token");
                // No token means register threw IOException; the stored token is left as it was.
                if (token == null) {
                    final String errorMessage = result.get("errorMessage");
                    if (registerHandler != null) registerHandler.onRegisterFailed(errorMessage);
                } else {
                    // getToken here still returns the previously stored token, which becomes
                    // prevToken; on first registration it is null and prevToken is omitted.
                    requestClient.register(url, token, getToken(),
                            new RegisterHandler() {
                                @Override
                                public void onRegisterFailed(String message) {
                                    if(registerHandler != null) {
                                        registerHandler.onRegisterFailed(message);
                                    }
                                }

                                @Override
                                public void onRegistered() {
                                    // The token is saved only after the server accepts it, and
                                    // before the caller is told, so getToken already returns the
                                    // new value inside onRegistered.
                                    saveRegistration(token);
                                    if(registerHandler != null) {
                                        registerHandler.onRegistered();
                                    }
                                }
                            });
                }
            }
        }.execute();
    }

    /**
     * Registers a GCM token to PushNotifications
     *
     * @param url The URL of the endpoint
     * @param token The GCM token to register
     * @param prevToken The previous GCM token, can be null
     * @param handler A RegisterHandler
     */
    public void register(String url, String token, String prevToken, final RegisterHandler
            handler) {
        // Unlike refreshToken, this sends the token only and stores nothing in preferences.
        requestClient.register(url, token, prevToken, handler);
    }

    public interface RegisterHandler {
        /**
         * The registration failed
         * @param message The cause of the error
         */
        void onRegisterFailed(String message);

        /**
         * The GCM instance has been registered to PushNotifications
         */
        void onRegistered();
    }

    /**
     * Sets the user credentials used for HTTP basic authentication
     *
     * @param email The user name
     * @param password The password
     */
    public void setCredentials(String email, String password) {
        // Basic auth is set on the underlying client, so it applies to all later requests, signed
        // or not.
        requestClient.client.setBasicAuth(email, password);
    }


    /**
     * Reset the user credentials.
     * The API credentials will be still valid.
     */
    public void clearCredentials() {
        requestClient.client.clearCredentialsProvider();
    }

    /**
     * Force a new operating system name
     *
     * DO NOT USE ME UNLESS YOU KNOW WHAT YOU ARE DOING
     *
     * @param osName The OS name sent with requests
     */
    public void setOperatingSystem(String osName) {
        // Only requests built after this call carry the new os value.
        requestClient.setOperatingSystem(osName);
    }

    /**
     * Cancel every request
     */
    public void cancelAllRequests() {
        // Cancels all pending requests of this instance; their handlers may not be called.
        requestClient.cancelRequests();
    }

    /**
     * Set a UserAgent for requests
     *
     * @param userAgent The UserAgent to use for requests
     */
    public void setUserAgent(String userAgent) {
        // Replaces the default agent that RequestClient's constructor sets.
        requestClient.setUserAgent(userAgent);
    }

    /**
     * Unregisters the stored GCM token and clears it on success
     *
     * @param url The URL of the endpoint
     */
    public void unregisterToken(String url, final UnregisterHandler unregisterHandler) {
        // Sends the stored token; a null stored token still produces a request.
        requestClient.unregister(url, getToken(), new UnregisterHandler() {

            @Override
            public void onUnregistered() {
                // Passing null to putString removes the token, but saveRegistration also writes
                // the app version and a fresh seven-day expiration, so isExpired can be false
                // while getToken returns null.
                saveRegistration(null);
                if(unregisterHandler != null) {
                    unregisterHandler.onUnregistered();
                }
            }

            @Override
            public void onUnregisterFailed(String message) {
                if(unregisterHandler != null) {
                    unregisterHandler.onUnregisterFailed(message);
                }
            }
        });
    }

    /**
     * Unregisters a token from PushNotifications
     *
     * @param url The URL of the endpoint
     * @param token The token to unregister
     * @param handler An UnregisterHandler
     */
    public void unregister(String url, String token, final UnregisterHandler handler) {
        // Does not touch the stored token, even when it is the one unregistered.
        requestClient.unregister(url, token, handler);
    }

    public interface UnregisterHandler {
        /**
         * The unregister failed
         * @param message The cause of the error
         */
        void onUnregisterFailed(String message);

        /**
         * The token has been unregistered from PushNotifications
         */
        void onUnregistered();
    }

    /**
     * Returns the stored GCM token, or null if none is stored
     */
    public String getToken() {
        SharedPreferences prefs = getPreferences();
        return prefs.getString("registration_id", null);
    }

    /**
     * Tells if the stored registration is outdated: the app version changed
     * or its expiration time has passed
     */
    public boolean isExpired() {
        // Before any registration is saved, the expiration default of Long.MIN_VALUE is always in
        // the past, so this returns true.
        return (getSavedAppVersion() != getAppVersionCode()) ||
                (System.currentTimeMillis() > getExpirationTime());
    }

    /**
     * Updates an user category
     *
     * @param url The URL of the endpoint
     * @param userCategory The user category to set
     */
    public void updateUserCategory(String url, int userCategory, final
    UserCategoryUpdateHandler handler) {
        // The user category id is sent as the "id" parameter, with the stored token.
        requestClient.updateUserCategory(url, userCategory, handler);
    }

    public interface UserCategoryUpdateHandler {
        /**
         * The category update failed
         * @param message The cause of the error
         */
        void onUpdateFailed(String message);

        /**
         * The user category has been updated
         */
        void onUpdated();

    }

    /**
     * Updates a category
     *
     * @param url The URL of the endpoint
     * @param category The category to update
     */
    public void updateCategory(String url, int category, boolean exclude, final
    CategoryUpdateHandler handler) {
        // The category id is sent as "id", and the exclude flag as "exclude".
        requestClient.updateCategory(url, category, exclude, handler);
    }

    public interface CategoryUpdateHandler {
        /**
         * The category update failed
         * @param message The cause of the error
         */
        void onUpdateFailed(String message);

        /**
         * The category has been updated
         */
        void onUpdated();

    }

    /**
     * Turns a received GCM message into a notification that opens the activity named by the app's
     * receiver_class string resource, passing all message extras to it.
     */
    public static class MessageReceiver extends BroadcastReceiver {

        private void showNotification(Context c, Bundle bundle) throws ClassNotFoundException {
            // getIdentifier returns 0 when the app lacks the resource; getString(0) then throws,
            // and onReceive swallows it, so no notification appears.
            int resourceReceiver = c.getResources().getIdentifier("receiver_class", "string", c.getPackageName());
            int resourceIcon = c.getResources().getIdentifier("ic_notification", "drawable", c.getPackageName());

            // A missing or non-numeric id throws NumberFormatException, which onReceive swallows,
            // so no notification appears.
            int id = Integer.parseInt(bundle.getString(PushNotifications.ID));
            String title = bundle.getString(PushNotifications.TITLE);

            // The resource must hold a fully qualified class name loadable by Class.forName, or
            // ClassNotFoundException is thrown.
            Intent newIntent = new Intent(c, Class.forName(c.getString(resourceReceiver)));
            newIntent.putExtras(bundle);
            // The flags reuse an existing instance of the target activity instead of stacking a
            // new one.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // A matching PendingIntent for this request code gets this message's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(c, id, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The app label is the content title and the message title is the body text;
            // auto-cancel removes the notification when tapped.
            Notification notification = new NotificationCompat.Builder(c)
                    .setSmallIcon(resourceIcon)
                    .setContentTitle(c.getString(c.getApplicationInfo().labelRes))
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(title)
                    .setContentIntent(contentIntent)
                    .build();

            // The message id serves as both notification id and PendingIntent request code, so a
            // later message with the same id replaces this notification and its extras.
            manager.notify(id, notification);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // getMessageType classifies the intent, so send errors and deleted-message notices can
            // be told apart from data messages.
            String messageType = gcm.getMessageType(intent);
            /* Ignore send errors and deleted-message notices. */
            if(!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals
                    (messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals
                    (messageType)) {
                try {
                    Bundle bundle = intent.getExtras();
                    showNotification(context, bundle);
                } catch (Exception ignore) {

                }
            }
            // The result code is set to OK whether or not a notification was shown.
            setResultCode(Activity.RESULT_OK);
        }
    }

    /**
     * Builds the filter to register MessageReceiver with: the GCM receive action, limited by
     * category to this app's package.
     */
    public static IntentFilter getIntentFilter(Context c) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.c2dm.intent.RECEIVE");
        filter.addCategory(c.getPackageName());
        filter.setPriority(1);
        return filter;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Integer.MIN_VALUE marks that no version was stored.
     */
    private int getSavedAppVersion() {
        final SharedPreferences prefs = getPreferences();
        return prefs.getInt("appVersion", Integer.MIN_VALUE);
    }

    /**
     * Reports Integer.MIN_VALUE if the app's own package info cannot be found.
     */
    private int getAppVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Reuses one GoogleCloudMessaging instance for all refreshToken calls of this object.
     */
    private GoogleCloudMessaging getGcmInstance() {
        if(gcm == null) gcm = GoogleCloudMessaging.getInstance(context);
        return gcm;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param token registration ID
     */
    private void saveRegistration(String token) {
        final SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", token);
        editor.putInt("appVersion", getAppVersionCode());
        // The expiration is seven days ahead, which is 604,800,000 ms after now; isExpired
        // compares against it.
        editor.putLong("onServerExpirationTimeMs", System.currentTimeMillis() +
                TimeUnit.DAYS.toMillis(7));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads right after see the new values.
        editor.apply();
    }

    private long getExpirationTime() {
        final SharedPreferences prefs = getPreferences();
        // Long.MIN_VALUE as the default makes a missing expiration count as already passed.
        return prefs.getLong("onServerExpirationTimeMs", Long.MIN_VALUE);
    }
}
