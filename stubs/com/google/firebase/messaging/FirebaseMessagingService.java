// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (not served by
// any registry here): the service an app extends to receive cloud messages. Nothing connects to a
// messaging server here, so nothing arrives by itself: onMessageReceived and onNewToken run only
// when something calls them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
