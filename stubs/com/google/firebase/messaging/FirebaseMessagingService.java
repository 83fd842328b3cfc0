// Stands in for Firebase Cloud Messaging's FirebaseMessagingService (not served): the service that the push service hands each received message and each new token to. There is no push service here, so nothing calls it unless a test acts as one.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** A message arrived for this install. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** This install got a new push token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
