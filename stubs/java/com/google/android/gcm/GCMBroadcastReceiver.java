// Stand-in for the Google Cloud Messaging client library: the receiver the manifest names for the
// push service's RECEIVE and REGISTRATION intents. It passes each one on to the app's
// <package>.GCMIntentService, which handles it off the main thread.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent work = new Intent(intent);
        work.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        // Unlike the library, no wake lock is held while the service works.
        context.startService(work);
    }
}
