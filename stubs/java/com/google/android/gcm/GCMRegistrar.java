// Stand-in for the Google Cloud Messaging client library: the registration calls the app makes.
// The push service cannot be reached here, so register() plays it: it issues a registration id
// itself and delivers it to the app as the service would, in a REGISTRATION broadcast.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device cannot take push messages. */
    public static void checkDevice(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Only the API level is checked. The library also throws when the Google Services
        // Framework package is not installed.
        if (android.os.Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException(
                    "push messages need API level 8, the device has " + android.os.Build.VERSION.SDK_INT);
        }
    }

    /** Throws IllegalStateException unless the app's manifest declares GCMBroadcastReceiver. */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get the package info of " + packageName, e);
        }
        // Only the receiver's class name is checked. The library looks for receivers guarded by
        // the GCM send permission, and it also requires the app's C2D_MESSAGE permission.
        if (info.receivers != null) {
            for (ActivityInfo receiver : info.receivers) {
                if (GCMBroadcastReceiver.class.getName().equals(receiver.name)) {
                    return;
                }
            }
        }
        throw new IllegalStateException("The manifest of " + packageName
                + " declares no receiver " + GCMBroadcastReceiver.class.getName());
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        // Unlike the library, the stored id is kept after the app's version changes.
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    /**
     * Asks for a registration id. The answer comes later, as the REGISTRATION intent that
     * GCMBroadcastReceiver hands to the app's GCMIntentService.
     */
    public static void register(Context context, String... senderIds) {
        Intent answer = new Intent(ACTION_REGISTRATION);
        answer.setPackage(context.getPackageName());
        answer.addCategory(context.getPackageName());
        if (senderIds == null || senderIds.length == 0) {
            answer.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        } else {
            answer.putExtra(EXTRA_REGISTRATION_ID, "standin-" + UUID.randomUUID());
        }
        context.sendBroadcast(answer);
    }

    static void setRegistrationId(Context context, String registrationId) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (registrationId == null) {
            editor.remove(KEY_REGISTRATION_ID);
        } else {
            editor.putString(KEY_REGISTRATION_ID, registrationId);
        }
        editor.commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
