// Stand-in for the Facebook Android SDK: sign-in and the feed dialog, as ShareActivity calls them.
// It touches no network: authorize() signs in at once with a token it issues itself, and the
// "feed" dialog logs what would be posted and answers with a post id it issues.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class Facebook {
    private static final String TAG = "Facebook";
    /** How long an issued token lasts, in seconds. */
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60;

    private final String appId;
    private String accessToken;
    private long accessExpires; // milliseconds since the epoch; 0 = does not expire

    public Facebook(String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        return accessToken != null
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** Signs in on the caller's thread and calls listener.onComplete with the new token. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = "standin-" + appId + "-" + UUID.randomUUID();
        // The expiry is always 60 days here. The SDK takes it from the expires_in value that
        // Facebook returns.
        accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME * 1000;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME));
        listener.onComplete(values);
    }

    /** Shows a dialog; only "feed" is known: it logs the post and answers with its post_id. */
    public void dialog(Context context, String action, Bundle params, DialogListener listener) {
        if (!"feed".equals(action)) {
            listener.onError(new DialogError("Unknown dialog: " + action));
            return;
        }
        StringBuilder post = new StringBuilder();
        for (String key : params.keySet()) {
            post.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, "feed post by app " + appId + ":" + post);
        Bundle values = new Bundle();
        values.putString("post_id", appId + "_" + UUID.randomUUID());
        listener.onComplete(values);
    }

    /** authorize() completes at once, so no activity result is awaited here. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    /** Answers of authorize() and dialog(). */
    public static interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
