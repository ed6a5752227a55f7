// Stand-in for Firebase Cloud Messaging's service, which does not start under the host (Firebase is not set up
// there) and whose push service isn't rebuilt: a message handed to the service arrives at onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
