// Stand-in for Firebase Cloud Messaging: the service that receives push messages. A message
// arrives the way Firebase delivers it: the service is started with an intent whose extras are
// the payload.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // Any start delivers a message; Firebase checks the action.
        onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
