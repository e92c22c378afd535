// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: a subscription completes at once;
// nothing connects to Firebase.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Topic ignored; nothing subscribes.
        return new Task<>();
    }
}
