// Stand-in for Firebase Cloud Messaging's switch board: there is no auto-init to turn on or off here.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
    }
}
