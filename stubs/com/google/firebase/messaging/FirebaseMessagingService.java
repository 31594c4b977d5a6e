/*
 * Stand-in for Firebase Cloud Messaging's service (the push host, Google Play services, is not
 * rebuilt here). The host starts it with each message intent, which goes to handleIntent.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    /** Called by the host with a new registration token. */
    public void onNewToken(String token) {}

    /** The default handling shows nothing. */
    public void handleIntent(Intent intent) {}
}
