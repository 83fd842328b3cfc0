// Stands in for Firebase Cloud Messaging (not served): there is no push service, so this install never holds a token.
package com.google.firebase.messaging;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Deletes this install's push token; without a push service there is none to delete. */
    public void deleteToken() {
    }
}
