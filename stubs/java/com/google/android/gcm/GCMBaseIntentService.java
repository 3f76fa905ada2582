// Stand-in for the Google Cloud Messaging client library: the base of the app's GCMIntentService.
// It reads the push service's REGISTRATION and RECEIVE intents (passed on by GCMBroadcastReceiver),
// keeps the registration id where GCMRegistrar.getRegistrationId finds it, and calls the app back.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
    /** senderIds: the senders the app registers against (named in the worker thread). */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = this;
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, null);
                onUnregistered(context, old);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            // Every RECEIVE intent reaches onMessage. The library sends deleted-messages notices
            // to onDeletedMessages instead.
            onMessage(context, intent);
        }
    }

    /** A registration or unregistration failed for good. */
    public abstract void onError(Context context, String errorId);

    /** A failure that may be retried; returning true lets it be retried. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /** A push message arrived; its payload is in the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
